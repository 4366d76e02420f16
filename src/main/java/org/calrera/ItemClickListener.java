package org.calrera;

import android.view.View;

/**
 * Hands a tap on a recent journey's more button, with the row index from the view's tag, to the
 * picker's listener.
 */
class ItemClickListener implements View.OnClickListener {
    final AddressPicker picker;

    ItemClickListener(AddressPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(View view) {
        // The view's tag must hold an Integer row index; a missing tag makes the unboxing throw.
        picker.listener.onItemClick(view, (Integer) view.getTag());
    }
}
