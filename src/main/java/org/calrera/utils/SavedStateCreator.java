/*
 * Rebuilds AnchorBottomSheetBehavior saved state from a parcel, passing the class loader through,
 * and allocates typed arrays of that state for the parcelable framework.
 */
package org.calrera.utils;

import android.os.Parcel;

import androidx.core.os.ParcelableCompatCreatorCallbacks;

final class SavedStateCreator implements ParcelableCompatCreatorCallbacks<AnchorBottomSheetBehavior.SavedState> {
        @Override
        public AnchorBottomSheetBehavior.SavedState createFromParcel(Parcel in, ClassLoader loader) {
            return new AnchorBottomSheetBehavior.SavedState(in, loader);
        }

        @Override
        public AnchorBottomSheetBehavior.SavedState[] newArray(int size) {
            return new AnchorBottomSheetBehavior.SavedState[size];
        }
}
