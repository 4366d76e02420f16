package org.calrera;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;

/**
 * Shows the search bar's clear button while the bar holds text and hides it when empty.
 */
class SearchTextWatcher implements TextWatcher {
    final ImageButton clearButton;

    /**
     * The activity is not kept; only the clear button is needed.
     */
    SearchTextWatcher(MainActivity activity, ImageButton clearButton) {
        this.clearButton = clearButton;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs for every change, including text set from code, so the button always matches the
        // content.
        clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
