/*
 * Switches the search bar of SetTagActivity between add and clear states as its text changes; only
 * onTextChanged acts.
 */
package org.calrera.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

class SearchTextWatcher implements TextWatcher {
    final SetTagActivity activity;
    final ImageView actionIcon;
    final ImageView clearIcon;

    SearchTextWatcher(SetTagActivity activity, ImageView actionIcon, ImageView clearIcon) {
        this.activity = activity;
        this.actionIcon = actionIcon;
        this.clearIcon = clearIcon;
    }

    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    public void afterTextChanged(Editable s) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Non-empty text clears addMode and shows the close icon, the separator and the clear
        // icon. Empty text sets addMode and shows the add icon, with the other two hidden.
        if (s.length() > 0) {
            this.activity.addMode = false;
            this.actionIcon.setImageResource(R.drawable.ic_close_black_24dp);
            this.activity.findViewById(R.id.sep).setVisibility(View.VISIBLE);
            this.clearIcon.setVisibility(View.VISIBLE);
        } else {
            this.activity.addMode = true;
            this.actionIcon.setImageResource(R.drawable.ic_add_black_24dp);
            this.clearIcon.setVisibility(View.GONE);
            this.activity.findViewById(R.id.sep).setVisibility(View.GONE);
        }
    }
}
