/*
 * A bottom sheet that lets the user choose how favourite stops are sorted: by location, in custom
 * order, or by group. newInstance saves the current mode in the fragment arguments, and
 * onCreateView restores it and checks the matching radio button. Tapping a row reports the chosen
 * mode to the hosting activity only if it differs from the current one, then closes the sheet. The
 * hosting activity must implement SortListener, because it is cast to that interface. After
 * layout, the sheet is forced fully expanded with a peek height of zero.
 */
package org.calrera.favourites;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.calrera.adapters.FavouriteStopAdapter;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.utils.AppPrefs;

public class FavouriteSortSheet extends BottomSheetDialogFragment {

    public interface SortListener {
        void onSortSelected(FavouriteStopAdapter.SortMode sortMode);
    }

    /**
     * This default is overwritten from the arguments in onCreateView.
     */
    FavouriteStopAdapter.SortMode currentSort = FavouriteStopAdapter.SortMode.LOCATION_SORT;
    private RadioButton locationRadio, customRadio, groupRadio;

    public static FavouriteSortSheet newInstance(FavouriteStopAdapter.SortMode currentSort) {
        Bundle args = new Bundle();
        FavouriteSortSheet sortSheet = new FavouriteSortSheet();
        // The mode is stored as its enum ordinal and turned back with values()[ordinal].
        // Reordering the SortMode constants therefore changes what an argument saved before a
        // recreate means.
        args.putInt("selection", currentSort.ordinal());
        sortSheet.setArguments(args);
        return sortSheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The theme is chosen from the night-mode preference, so the inflated views take the dark
        // or light style.
        Context contextThemeWrapper;
        if (AppPrefs.isNightMode(getActivity())) {
            contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_Styled_Dark);
        } else {
            contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_Styled);
        }

        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        View contentView = localInflater.inflate(R.layout.favourite_bottom_sheet, container, false);
        locationRadio = (RadioButton)contentView.findViewById(R.id.sort_distance);
        customRadio = (RadioButton)contentView.findViewById(R.id.custom_sort);
        groupRadio = (RadioButton)contentView.findViewById(R.id.groups);

        // This needs the arguments set by newInstance. A sheet built without them has no
        // arguments, and this line would fail.
        currentSort = FavouriteStopAdapter.SortMode.values()[getArguments().getInt("selection")];
        updateRadioButtons(currentSort);

        View locationSort = contentView.findViewById(R.id.sort_container);
        locationSort.setOnClickListener(view -> {
            updateRadioButtons(FavouriteStopAdapter.SortMode.LOCATION_SORT);
            notifySortChanged(FavouriteStopAdapter.SortMode.LOCATION_SORT);
            dismiss();
        });

        View customSort = contentView.findViewById(R.id.custom_container);
        customSort.setOnClickListener(view -> {
            updateRadioButtons(FavouriteStopAdapter.SortMode.CUSTOM_SORT);
            notifySortChanged(FavouriteStopAdapter.SortMode.CUSTOM_SORT);
            dismiss();
        });

        View groupSort = contentView.findViewById(R.id.group_container);
        groupSort.setOnClickListener(view -> {
            updateRadioButtons(currentSort);
            notifySortChanged(FavouriteStopAdapter.SortMode.GROUP_SORT);
            dismiss();
        });

        return contentView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Expand the sheet once it has been laid out
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(() -> {
            // design_bottom_sheet is the Material library's container inside a BottomSheetDialog.
            // This listener sets its behaviour on every global layout pass, not just the first.
            Dialog dialog = getDialog();
            FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // With a peek height of 0, a collapsed sheet shows nothing, so the sheet is either
            // fully open or hidden.
            bottomSheetBehavior.setPeekHeight(0);
        });

    }


    /**
     * Example: if the current mode is LOCATION_SORT and the location row is tapped, no callback
     * fires and the sheet only dismisses. The callback is also skipped once the fragment is
     * detached and getActivity() is null.
     */
    private void notifySortChanged(FavouriteStopAdapter.SortMode newMode) {
        if(newMode != currentSort && getActivity()!= null) {
            ((SortListener)getActivity()).onSortSelected(newMode);
        }
    }

    /**
     * Checks exactly one of the three radio buttons and clears the other two, so the display
     * always shows a single selection.
     */
    private void updateRadioButtons(FavouriteStopAdapter.SortMode newMode) {
        switch (newMode) {
            case CUSTOM_SORT:
                locationRadio.setChecked(false);
                customRadio.setChecked(true);
                groupRadio.setChecked(false);
                break;
            case LOCATION_SORT:
                locationRadio.setChecked(true);
                customRadio.setChecked(false);
                groupRadio.setChecked(false);
                break;
            case GROUP_SORT:
                locationRadio.setChecked(false);
                customRadio.setChecked(false);
                groupRadio.setChecked(true);
                break;

        }
    }
}
