/*
 * Reports the tapped result to the picker's listener, using the view's Integer tag as the index
 * into the picker's entries.
 */
package org.calrera;

import android.view.View;

class ResultItemClickListener implements View.OnClickListener {
    final AddressPicker picker;

    ResultItemClickListener(AddressPicker picker) {
        this.picker = picker;
    }

    public void onClick(View view) {
        int i = (Integer) view.getTag();
        picker.listener.onJourneySelected(picker.entries.get(i));
    }

}
