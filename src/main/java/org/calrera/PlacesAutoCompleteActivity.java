/*
 * Lets the user search for a place by text and returns it to the calling activity. Typed text is
 * normalized and, after a 300 ms pause, filtered through a PlacesFilter into the
 * PlacesAutoCompleteAdapter. Picking a row, or the current-position row shown while the list is
 * empty, finishes with RESULT_OK and the extras coords (a LatLng) and address. Coordinates come
 * straight from the item when it has them, otherwise from the LocationSearchProvider created at
 * the end of onCreate. savedPlaces is written to and read back from the instance state under the
 * key places.
 */
package org.calrera;

import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.calrera.activities.BaseActivity;
import org.calrera.adapters.PlacesAutoCompleteAdapter;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.LocationSearchProvider;
import org.calrera.data.ServiceLocator;

public class PlacesAutoCompleteActivity extends BaseActivity {

    private RecyclerView resultsList = null;
    PlacesAutoCompleteAdapter adapter = null;
    boolean isOnline;
    ArrayList<PlacesAutoCompleteAdapter.PlaceAutocomplete> savedPlaces = null;
    boolean showEmptyView = false;

    static {
        // Runs once when the class loads and lets AppCompat handle vector drawables referenced
        // from resources on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * A new PlacesFilter is created for every delayed search.
     */
    private Filter createFilter() {
        return new PlacesFilter(this);
    }

    LocationSearchProvider placeProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.noOp();

        isOnline = AppUtils.isFirebaseTestLab(this);

        setContentView(R.layout.search_address);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);

        // Leaving through the up arrow sets no result, so the caller receives RESULT_CANCELED.
        toolbar.setNavigationOnClickListener(v -> finish());


        String titleHint = getIntent().getStringExtra("title_hint");
        String searchText = getIntent().getStringExtra("search_text");
        final EditText autocompleteView = (EditText) findViewById(R.id.autocomplete_places);
        if (!TextUtils.isEmpty(titleHint))
            autocompleteView.setHint(titleHint);

        // Prefilled text is set before the text watcher is attached, so it does not start a search
        // by itself. The cursor is placed at the end of that text.
        if (!TextUtils.isEmpty(searchText)) {
            autocompleteView.setText(searchText);
            autocompleteView.setSelection(searchText.length());
            if (searchText.length() > 0 && !TextUtils.isDigitsOnly(searchText)) {
                showEmptyView = false;
            }
        }

        ImageView cross = findViewById(R.id.cross);
        // Clearing the field also empties the adapter, and focus returns to the field for new
        // input.
        cross.setOnClickListener(view -> {
            autocompleteView.setText("");
            adapter.clear();
            autocompleteView.requestFocus();
        });
        // The row's adapter position selects the place. Any exception, such as an invalid
        // position, is reported and the activity stays open.
        adapter = new PlacesAutoCompleteAdapter(this, view -> {
            if (view != null) {
                try {
                    int pos = resultsList.getChildAdapterPosition(view);
                    PlacesAutoCompleteAdapter.PlaceAutocomplete place = adapter.getItem(pos);
                    if (place != null) {
                        if (place.latLng != null) {
                            LatLng latLng = place.latLng;
                            Intent intent = new Intent();
                            intent.putExtra("coords", latLng);
                            // The address extra joins the primary and secondary text with a comma,
                            // so "Soho" and "London" give "Soho,London".
                            intent.putExtra("address", adapter.getItem(pos).primaryText.toString() + "," + adapter.getItem(pos).secondaryText.toString());
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            // Without stored coordinates, the provider resolves placeId. The
                            // observer is tied to this activity's lifecycle and finishes the
                            // activity when a value is delivered.
                            placeProvider.getLocationLatLng(place.placeId).observe(
                                    this,
                                    latLng -> {
                                        Intent intent = new Intent();
                                        intent.putExtra("coords", latLng);
                                        intent.putExtra("address", adapter.getItem(pos).primaryText.toString() + "," + adapter.getItem(pos).secondaryText.toString());
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    });
                        }
                    }
                } catch (Exception e) {
                    AppUtils.reportError(e);
                }
            }
        });

        resultsList = (RecyclerView) findViewById(R.id.recyclerView);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        resultsList.setLayoutManager(llm);

        View myPos = findViewById(R.id.my_pos);

        // The layout's recyclerView must be an EmptyRecyclerView, or this cast throws
        // ClassCastException.
        View emptyView = findViewById(R.id.EmptyView);
        ((EmptyRecyclerView) resultsList).setEmptyView(
                emptyView,
                show -> {
                    // When the empty view appears, the current-position row shows the first
                    // address line if both the location and the address are known. Otherwise the
                    // row is hidden, and nothing here makes it visible again.
                    if (show) {
                        Location loc = ServiceLocator.getInstance().getLocationHelper().getLocation();
                        TextView addressText = (TextView) findViewById(R.id.address);
                        Address address = ServiceLocator.getInstance().getLocationHelper().getAddress();

                        if (loc != null && address != null)
                            addressText.setText(address.getAddressLine(0));
                        else myPos.setVisibility(View.GONE);
                    }
                });

        // Returns the current location; when no location is known, the tap does nothing.
        myPos.setOnClickListener(v -> {
            Location loc = ServiceLocator.getInstance().getLocationHelper().getLocation();
            if (loc != null) {
                Intent intent = new Intent();
                intent.putExtra("coords", new LatLng(loc.getLatitude(), loc.getLongitude()));
                // getAddress is not checked for null here, unlike in the empty-view callback
                // above, so a known location without an address throws.
                intent.putExtra("address", ServiceLocator.getInstance().getLocationHelper().getAddress().getAddressLine(0));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // After the activity is recreated, the saved suggestions are shown again without running a
        // new search.
        if (savedInstanceState != null) {
            savedPlaces = savedInstanceState.getParcelableArrayList("places");
            if (savedPlaces != null)
                adapter.setItems(savedPlaces);
        }

        resultsList.setAdapter(adapter);

        autocompleteView.addTextChangedListener(new SearchTextWatcher());
        // Returns true only for Enter key events, consuming them. IME actions arrive with a null
        // event and are not consumed.
        autocompleteView.setOnEditorActionListener(
                (v, actionId, event) -> (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER));

        // This is created last; the click handler reads placeProvider only after onCreate has
        // returned.
        placeProvider = AppUtils.createAddressSearch(this);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        AppUtils.noOp();
        super.onSaveInstanceState(savedInstanceState);
        // savedPlaces may be null, in which case restoration skips setItems.
        savedInstanceState.putParcelableArrayList("places", savedPlaces);
    }

    /**
     * Debounces searches: each meaningful text change cancels the pending search and schedules a
     * new one, so only text left unchanged for 300 ms is filtered.
     */
    private class SearchTextWatcher implements TextWatcher {

        /**
         * Private class for delayed searching to avoid searching for every single letter.
         */
        private class DelayedSearch implements Runnable {

            /**
             * Text to search for.
             */
            private CharSequence s;

            /**
             * Constructor.
             *
             * @param s
             */
            public DelayedSearch(CharSequence s) {
                this.s = s;
            }

            @Override
            public void run() {
                // Filter.filter does its filtering on a worker thread and publishes the results
                // back on the thread that called it.
                createFilter().filter(s);
            }
        }

        /**
         * Pending search task scheduled on the handler.
         */
        private Runnable delayedSearch;

        /**
         * handler that schedules the search task.
         */
        private android.os.Handler handler = new android.os.Handler();

        /**
         * What the text was before is was changed.
         */
        private String previousText = "";

        /**
         * Turns , ; / : ( # + and - into spaces, collapses runs of whitespace and trims the
         * result. Example: "12-14, High St" becomes "12 14 High St".
         */
        private String normalize(CharSequence cs) {
            return cs.toString().replaceAll("[,;/:\\(\\(#\\+\\-]"," ").replaceAll("\\s+"," ").trim();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Keeps the normalized text from before the edit so onTextChanged can ignore edits
            // that change only punctuation or spacing.
            previousText = normalize(s);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = normalize(s);
            // Normalized text that is empty or digits only shows the empty view and clears the
            // results instead of searching. "123" is not searched, but "12 14" is, because the
            // space means it is not digits only.
            if (!TextUtils.isEmpty(text) && !TextUtils.isDigitsOnly(text)) {
                if (!text.equals(previousText)) {
                    showEmptyView = false;
                    if (delayedSearch != null) {
                        handler.removeCallbacks(delayedSearch);
                    }
                    // The raw text, not its normalized form, is what gets filtered.
                    delayedSearch = new DelayedSearch(s);
                    handler.postDelayed(delayedSearch, 300);
                }
            } else {
                showEmptyView = true;
                adapter.clear();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
