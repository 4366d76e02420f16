/*
 * Confirms the location chosen in PlacePickerActivity by returning the address text and
 * coordinates to the caller and finishing; with no selected location, a click does nothing.
 */
package org.calrera.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.Locale;

final class ConfirmClickListener implements View.OnClickListener {
    final PlacePickerActivity activity;
    final TextView addressView;

    public final void onClick(View it) {
        LatLng point = PlacePickerActivity.getSelectedLocation(activity);
        if (point != null) {
            Intent intent = new Intent();
            intent.putExtra("address", addressView.getText().toString());
            Locale locale = Locale.UK;
            Object[] args = new Object[]{point.latitude};
            // The UK locale fixes the decimal separator as a dot, with six places: 51.5074 becomes
            // "51.507400", so "coords" reads "lat,lng".
            String latitude = String.format(locale, "%.6f", Arrays.copyOf(args, args.length));
            locale = Locale.UK;
            args = new Object[]{point.longitude};
            String longitude = String.format(locale, "%.6f", Arrays.copyOf(args, args.length));
            intent.putExtra("coords", latitude + "," + longitude);
            // -1 is Activity.RESULT_OK.
            activity.setResult(-1, intent);
            activity.finish();
        }
    }

    ConfirmClickListener(PlacePickerActivity receiver, TextView addressView) {
        this.activity = receiver;
        this.addressView = addressView;
    }
}
