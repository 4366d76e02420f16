package org.calrera.activities;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Checks the group name as it is typed, so the empty-name error shows and clears while editing.
 */
class GroupNameWatcher implements TextWatcher {
    final EditGroupActivity activity;

    GroupNameWatcher(EditGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * afterTextChanged gets the text after each edit, including when it becomes empty, so the
     * error both shows and clears here.
     */
    @Override
    public void afterTextChanged(Editable s) {
        activity.validateName(s);
    }
}
