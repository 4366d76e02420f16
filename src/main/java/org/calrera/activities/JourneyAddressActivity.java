/*
 * Lets the user choose a journey origin or destination and returns the choice to the caller as a
 * Result parcel under "org.calrera.result". Typed text goes through QueryTextWatcher, which waits
 * 400 ms after the last useful change before running an AddressFilter, and rebuilds the default
 * list 50 ms after the field is emptied. AddressAdapter holds one flat list that updateItems
 * clears and refills with fixed rows, and that setStationsAndPlaces and setRecentHistory then
 * append to. A tapped row reaches the listener built in initViews, which either finishes with a
 * Result or starts PlacePickerActivity (request code 1) or PlacesAutoCompleteActivity (request
 * code 2). The replies to those requests are handled in onActivityResult.
 */
package org.calrera.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.calrera.AppUtils;
import org.calrera.LocationHelper;
import org.calrera.PlacesAutoCompleteActivity;
import org.calrera.RecentJourneys;
import org.calrera.adapters.PlacesAutoCompleteAdapter;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.DataRetriever;
import org.calrera.data.LocationSearchProvider;
import org.calrera.data.ServiceLocator;
import org.calrera.utils.AppPrefs;

/**
 * Reads three intent extras in initViews: "journey_input_is_from", "journey_input_show_pos"
 * (default true) and "journey_input_address".
 */
public class JourneyAddressActivity extends BaseActivity {

    static {
        // Runs once when the class loads, before any instance inflates a layout, so that vector
        // drawables referenced from resources can be used by AppCompat on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    boolean isMapAvailable;
    private View resetButton;

    private RecyclerView resultsList = null;
    View resultsCard = null;
    AddressAdapter adapter = null;
    /**
     * True when the origin is being chosen. It picks the input hint and is copied into the
     * fromInput of every Result this activity returns.
     */
    private boolean isFromInput = false;
    /**
     * When false, the CURRENT_POS row is left out of the default list that updateItems builds for
     * an empty query.
     */
    private boolean showPosition = false;
    private EditText addressInput = null;
    /**
     * Never null once initViews has run. finishWithAddress compares the typed text against it to
     * decide between OK and CANCELED.
     */
    private String initialAddress = null;
    /**
     * Must not be null, because updateSuggestions calls length() on it. An empty string means no
     * home address is saved.
     */
    private String homeAddress = null;
    private String workAddress = null;
    /**
     * Set by launchPlacePicker before request code 2 starts. onActivityResult reads it to decide
     * whether the reply updates the home slot or the work slot.
     */
    private boolean pickingHome = false;
    /**
     * Created in initViews. It is only used when a PLACE row arrives without coordinates and its
     * location must be fetched by place id.
     */
    LocationSearchProvider placeDetails;

    /**
     * Obtained in onCreate and closed in onDestroy.
     */
    AbstractStopInfoRetriever stopInfoRetriever;

    /**
     * Ordinals are written into Result parcels and also serve as adapter view types. Reordering or
     * inserting constants therefore changes how existing parcels are read.
     */
    public enum PlaceType {
        CURRENT_POS,
        HOME,
        WORK,
        ADDRESS,
        STATION,
        COORDS,
        PLACE,
        ACTION_MAP,
        HEADER,
        ATTRIBUTION,
        NOT_SET
    }

    /**
     * Parcelable result returned to the caller under the extra key "org.calrera.result".
     * resultType says how the caller should read address and coords: COORDS carries a "lat,lng"
     * string in coords, while ADDRESS carries only free text.
     */
    public static class Result implements Parcelable {
        public String address = "";
        public String coords = "";
        public PlaceType resultType = PlaceType.NOT_SET;
        /**
         * Defaults to true, but every path in this activity overwrites it with isFromInput before
         * returning a Result.
         */
        public boolean fromInput = true;

        /**
         * Leaves address and coords as empty strings; callers fill in only what the chosen type
         * needs.
         */
        public Result(PlaceType resultType) {
            this.resultType = resultType;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here (address, coords, type ordinal, flag byte) must match the read
            // order in the Parcel constructor below.
            dest.writeString(this.address);
            dest.writeString(this.coords);
            // A null type is written as -1 so it can be told apart from ordinal 0, which is
            // CURRENT_POS.
            dest.writeInt(this.resultType == null ? -1 : this.resultType.ordinal());
            dest.writeByte(this.fromInput ? (byte) 1 : (byte) 0);
        }

        protected Result(Parcel in) {
            this.address = in.readString();
            this.coords = in.readString();
            int tmpResultType = in.readInt();
            // Maps -1 back to null. Any other value indexes values(), so the enum order must be
            // the same when writing and reading.
            this.resultType = tmpResultType == -1 ? null : PlaceType.values()[tmpResultType];
            this.fromInput = in.readByte() != 0;
        }

        /**
         * Required by Parcelable so the platform can rebuild a Result from a parcel; the instance
         * comes from ResultCreator.
         */
        public static final Creator<Result> CREATOR = new ResultCreator();
    }


    /**
     * Called when the keyboard's Done action fires. It returns OK with an ADDRESS result only if
     * the trimmed text is non-empty and differs from initialAddress ignoring case. For example, an
     * initial "Bank" with typed " bank " trims to "bank", compares as equal, and the activity is
     * cancelled.
     */
    private void finishWithAddress() {
        Result result = new Result(PlaceType.ADDRESS);
        result.fromInput = this.isFromInput;
        Intent intent = new Intent();

        String address = addressInput.getText().toString().trim();
        if (address.length() > 0 && address.compareToIgnoreCase(initialAddress) != 0) {
            result.address = address;
            intent.putExtra("org.calrera.result", result);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED, intent);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        AppUtils.logMessage("request code " + requestCode);
        if (intent != null) {
            // The map reply does not check resultCode; it returns a COORDS result only when both
            // the address and coords extras are non-empty. Otherwise the activity stays open.
            if (requestCode == 1) {
                String address = intent.getStringExtra("address");
                String coords = intent.getStringExtra("coords");
                if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(coords)) {

                    Result result = new Result(PlaceType.COORDS);
                    result.address = address;
                    result.coords = coords;
                    result.fromInput = this.isFromInput;

                    Intent intent2 = new Intent();
                    intent2.putExtra("org.calrera.result", result);
                    setResult(RESULT_OK, intent2);
                    finish();
                }
            } else if (requestCode == 2 && resultCode == RESULT_OK) {
                LatLng coords = intent.getParcelableExtra("coords");
                String address = intent.getStringExtra("address");
                if (address != null) {
                    RecentJourneys recentJourneys = ServiceLocator.getInstance().getRecentJourneys();
                    AppUtils.SavedAddress savedAddress = new AppUtils.SavedAddress(address, coords);

                    // The address is persisted first, then recent journeys are updated, then the
                    // in-memory copy changes. The next updateSuggestions call reads that in-memory
                    // copy.
                    AppUtils.saveAddress(savedAddress, pickingHome);
                    if (pickingHome) {
                        homeAddress = address;
                        recentJourneys.updateAddresses(DataRetriever.JourneyPlannerInput.AddressType.HOME, savedAddress);
                    } else {
                        workAddress = address;
                        recentJourneys.updateAddresses(DataRetriever.JourneyPlannerInput.AddressType.WORK, savedAddress);
                    }

                    // Refreshes the subtitles of HOME and WORK rows already in the list without
                    // rebuilding it. A row that is not currently listed is not added.
                    adapter.setHomeWorkAddresses(homeAddress, workAddress);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.noOp();

        super.onCreate(savedInstanceState);

        stopInfoRetriever = ServiceLocator.getInstance().getStopInfoRetriever();

        workAddress = AppUtils.loadAddress(false).address;
        homeAddress = AppUtils.loadAddress(true).address;

        initViews();
        this.isMapAvailable = AppUtils.isFirebaseTestLab(this);
    }

    @Override
    public void onDestroy() {
        AppUtils.noOp();
        stopInfoRetriever.close();
        super.onDestroy();
    }

    /**
     * Builds a fresh AddressFilter bound to this activity on each call, so every debounced query
     * gets its own filter instance.
     */
    private Filter createFilter() {
        return new AddressFilter(this);
    }

    /**
     * Debounces typing on a Handler created in initViews, so both tasks run on that thread. At
     * most one filter task and one clear task are pending at a time, and each new event replaces
     * the matching pending task.
     */
    private class QueryTextWatcher implements TextWatcher {

        private Runnable filterTask;
        private Runnable clearTask;
        private String lastQuery = "";
        private Handler handler;

        QueryTextWatcher() {
            handler = new Handler();
        }

        /**
         * Replaces the listed punctuation with spaces, collapses runs of whitespace and trims. For
         * example, "Kings Cross, N1" becomes "Kings Cross N1", and "a--b" becomes "a  b" and then
         * "a b".
         */
        private String normalize(CharSequence query) {
            String str = query.toString();
            return str.replaceAll("[,;/:\\(\\(#\\+\\-]", " ").replaceAll("\\s+", " ").trim();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Saves the normalized text from before the edit, so onTextChanged can skip edits that
            // only change punctuation or spacing. For example, "Bank" to "Bank," normalizes to
            // "Bank" both times and no filter is scheduled.
            this.lastQuery = normalize(s);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            String trimmed = normalize(s);

            // Tests the raw length, so text made only of punctuation still shows the reset button,
            // even though its normalized form is empty and no filter runs.
            if (s.length() > 0) {

                resetButton.setVisibility(View.VISIBLE);

                // Any non-empty text cancels a pending list reset, so quickly clearing and
                // retyping does not wipe the list afterwards.
                if (this.clearTask != null) {
                    this.handler.removeCallbacks(this.clearTask);
                }
                this.clearTask = null;

                // Empty, digits-only or unchanged normalized text returns early. A filter task
                // scheduled earlier is left in place.
                if (TextUtils.isEmpty(trimmed) || TextUtils.isDigitsOnly(trimmed) || trimmed.equals(this.lastQuery)) {
                    return;
                }
                if (this.filterTask != null) {
                    this.handler.removeCallbacks(this.filterTask);
                }
                // The filter receives the raw CharSequence, not the normalized string.
                this.filterTask = new FilterRunnable(s);
                // Each qualifying keystroke within 400 ms removes the previous task, so only the
                // last query in a burst is filtered.
                this.handler.postDelayed(this.filterTask, 400);
            } else {

                // Cancels any pending search so that its results cannot replace the default list
                // after the field is cleared.
                if (this.filterTask != null) {
                    this.handler.removeCallbacks(this.filterTask);
                    this.filterTask = null;
                }

                resetButton.setVisibility(View.GONE);

                this.clearTask = new ResetResultsRunnable();
                this.handler.postDelayed(this.clearTask, 50);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        private class FilterRunnable implements Runnable {
            private CharSequence query;

            public FilterRunnable(CharSequence query) {
                this.query = query;
            }

            public void run() {
                JourneyAddressActivity.this.createFilter().filter(this.query);
            }
        }

        private class ResetResultsRunnable implements Runnable {
            private ResetResultsRunnable() {
            }

            public void run() {
                // updateSuggestions("") clears the adapter and adds the default rows, and
                // updateRecentResults then appends history. The card's visibility is decided only
                // after both have run, so it reflects the final count.
                JourneyAddressActivity.this.updateSuggestions("");
                JourneyAddressActivity.this.updateRecentResults("");
                JourneyAddressActivity.this.resultsCard.setVisibility(JourneyAddressActivity.this.adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
                JourneyAddressActivity.this.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the text before attaching the watcher, so the initial address does not schedule a
     * search. The first list is built from the initial text through the same two calls the reset
     * task uses.
     */
    void initViews() {
        setContentView(R.layout.journey_address);

        Intent intent = getIntent();
        isFromInput = intent.getBooleanExtra("journey_input_is_from", false);
        showPosition = getIntent().getBooleanExtra("journey_input_show_pos", true);

        addressInput = findViewById(R.id.input_address);
        addressInput.setHint(getString(isFromInput ? R.string.route_planner_choose_origin : R.string.route_planner_choose_dest));
        addressInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                finishWithAddress();
                return true;
            }
            return false;
        });

        resetButton = findViewById(R.id.input_address_reset);
        resetButton.setOnClickListener(v -> addressInput.setText(""));

        findViewById(R.id.input_address_back).setOnClickListener(v -> finish());

        resultsCard = findViewById(R.id.search_result_card);

        // Turns a tapped row into a Result by type. HOME or WORK rows with no saved address,
        // ACTION_MAP, and PLACE rows take their own paths and return early. Every other type falls
        // through to the common finish at the end.
        adapter = new AddressAdapter(JourneyAddressActivity.this, (item) -> {

            Result addressResult = new Result(item.type);

            switch (item.type) {
                // Returns a CURRENT_POS result with empty address and coords; the caller resolves
                // the position.
                case CURRENT_POS:
                    break;
                case HOME:
                case WORK:
                    // An empty subtitle means no address is saved, so the picker opens instead of
                    // returning an empty result.
                    if (item.subtitle.length() == 0) {
                        launchPlacePicker(item.type == PlaceType.WORK);
                        return;
                    }
                    addressResult.address = item.subtitle;
                    break;
                case ADDRESS:
                    addressResult.address = item.title;
                    break;
                case COORDS:
                    // Joins the title with the subtitle as cleaned by AppUtils.cleanAddressPart,
                    // in the form "title, rest".
                    addressResult.address = item.title + ", " + AppUtils.cleanAddressPart(item.title, item.subtitle);
                    addressResult.coords = item.coords;
                    break;
                case PLACE:
                    addressResult.address = item.title + ", " + AppUtils.cleanAddressPart(item.title, item.subtitle);
                    addressResult.coords = item.coords;
                    // A place is reported to the caller as COORDS, so the caller reads coords as a
                    // "lat,lng" string.
                    addressResult.resultType = PlaceType.COORDS;

                    if (!TextUtils.isEmpty(addressResult.coords)) {
                        addressResult.fromInput = isFromInput;

                        Intent data = new Intent();
                        data.putExtra("org.calrera.result", addressResult);
                        setResult(RESULT_OK, data);
                        finish();
                    } else { //wait for data

                        // When the suggestion carries no coordinates, the activity stays open
                        // until the location looked up by placeId is delivered. It then formats
                        // the location as "lat,lng" and finishes.
                        placeDetails.getLocationLatLng(item.placeId).observe(this, (latLng) -> {
                            addressResult.fromInput = JourneyAddressActivity.this.isFromInput;
                            addressResult.coords = latLng.latitude + "," + latLng.longitude;

                            Intent data = new Intent();
                            data.putExtra("org.calrera.result", addressResult);
                            setResult(RESULT_OK, data);
                            finish();
                        });
                    }
                    return;
                case ACTION_MAP:
                    // If starting the map picker throws, the error is reported and the activity
                    // stays open.
                    try {
                        Intent intent1 = new Intent(JourneyAddressActivity.this, PlacePickerActivity.class);
                        startActivityForResult(intent1, 1);
                    } catch (Exception e) {
                        AppUtils.reportError(e);
                    }
                    return;
                case STATION:
                    // For stations, coords holds the station code that setStationsAndPlaces copied
                    // from stopName, not a latitude and longitude.
                    addressResult.address = item.title;
                    addressResult.coords = item.coords;
                    break;
            }

            addressResult.fromInput = isFromInput;

            Intent data = new Intent();
            data.putExtra("org.calrera.result", addressResult);
            setResult(RESULT_OK, data);
            finish();
        });

        resultsList = findViewById(R.id.search_result);

        resultsList.setLayoutManager(new LinearLayoutManager(JourneyAddressActivity.this));
        resultsList.setHasFixedSize(true);
        resultsList.setAdapter(adapter);

        initialAddress = getIntent().getStringExtra("journey_input_address");
        // A missing extra becomes an empty string, so later compareToIgnoreCase and length() calls
        // never see null.
        if (initialAddress == null)
            initialAddress = "";

        addressInput.setText(initialAddress);
        // Puts the cursor after the prefilled text so typing continues at the end.
        addressInput.setSelection(addressInput.length());
        addressInput.addTextChangedListener(new QueryTextWatcher());
        placeDetails = AppUtils.createAddressSearch(this);
        updateSuggestions(initialAddress);
        updateRecentResults(initialAddress);

        resetButton.setVisibility(initialAddress.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void launchPlacePicker(boolean work) {
        // Stored for onActivityResult. The current address is sent as "search_text" so the picker
        // opens prefilled, and its reply arrives under request code 2.
        this.pickingHome = !work;

        String title;
        String address;
        if (work) {
            title = getString(R.string.set_work);
            address = workAddress;
        } else {
            title = getString(R.string.set_home);
            address = homeAddress;
        }

        Intent intent = new Intent(this, PlacesAutoCompleteActivity.class);
        intent.putExtra("title_hint", title);
        intent.putExtra("search_text", address);
        startActivityForResult(intent, 2);
    }

    /**
     * Appends to the adapter's list rather than replacing it, so it must run after
     * updateSuggestions, which clears the list.
     */
    void updateRecentResults(CharSequence query) {
        RecentJourneys recentJourneys = ServiceLocator.getInstance().getRecentJourneys();
        ArrayList<RecentJourneys.Entry> entries = recentJourneys.getEntries();

        adapter.setRecentHistory(query, entries);
    }

    /**
     * Checks only the first occurrence of needle. It is a match when that occurrence starts the
     * string or follows a space, '/', '-' or '('. For example, "st" in "10 downing st" is found at
     * index 11, after a space, and matches. In "east st" the first "st" follows 'a', so the result
     * is false even though a later "st" follows a space.
     */
    private static boolean containsWord(String haystack, String needle) {
        int index = haystack.indexOf(needle);
        if (index == 0) {
            return true;
        }
        if (index > 0) {
            char ch = haystack.charAt(index - 1);
            if (ch == ' ' || ch == '/' || ch == '-' || ch == '(') {
                return true;
            }
        }
        return false;
    }

    void updateSuggestions(CharSequence query) {
        // Matching uses the trimmed, lowercased query, while updateItems receives the query
        // unchanged for highlighting.
        String q = query.toString().trim().toLowerCase();

        String home = "";
        String work = "";

        // With a query, each saved address is offered only if the query starts a word of its label
        // or of the address itself. With no query, both addresses are passed, including empty
        // ones.
        if (q.length() > 0) {
            String homeWord = getString(R.string.home);
            String workWord = getString(R.string.work);

            if (homeAddress.length() > 0) {
                if (containsWord(homeWord.toLowerCase(), q)) {
                    home = homeAddress;
                } else if (containsWord(homeAddress.toLowerCase(), q)) {
                    home = homeAddress;
                }
            }
            if (workAddress.length() > 0) {
                if (containsWord(workWord.toLowerCase(), q)) {
                    work = workAddress;
                } else if (containsWord(workAddress.toLowerCase(), q)) {
                    work = workAddress;
                }
            }
        } else {
            home = homeAddress;
            work = workAddress;
        }
        // updateItems treats an empty query as the default view, so it alone decides whether the
        // map, current position and unset rows appear.
        adapter.updateItems(query, showPosition, home, work);
    }

    /**
     * A flat list of rows. HEADER rows use their own layout, and every other type shares the item
     * layout. Sections are appended in call order: fixed rows from updateItems, then the stations
     * and places of a search, then recent history.
     */
    static class AddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Fields are read differently by type. coords is "lat,lng" for places, the station code
         * for stations, and altAddress for history. stationIndex stays -1 except on station rows.
         */
        private static class AddressItem {
            public String title = "";
            public String subtitle = "";
            public String distance = "";
            public String coords = "";
            public Drawable icon = null;
            public PlaceType type = PlaceType.NOT_SET;
            public String placeId = null;
            public int stationIndex = -1;
            public AddressItem(String title, String subtitle, String coords, Drawable icon, PlaceType type) {
                this.title = title;
                this.subtitle = subtitle;
                this.coords = coords;
                this.icon = icon;
                this.type = type;
            }
        }

        private static class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.header);
            }
        }

        private static class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView subtitleView;
            ImageView iconView;
            public ImageView editIconView;
            public ImageView attributionView;
            public TextView distanceView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.recent_title);
                subtitleView = itemView.findViewById(R.id.recent_subtitle);
                iconView = itemView.findViewById(R.id.recent_image);
                editIconView = itemView.findViewById(R.id.edit_address);
                attributionView = itemView.findViewById(R.id.attribution);
                distanceView = itemView.findViewById(R.id.recent_distance);
            }
        }

        private LayoutInflater inflater = null;
        private Context context = null;
        private ArrayList<AddressItem> items = new ArrayList<>();
        private ResultListener resultListener;
        private String currentQuery = null;
        private String homeLabel = null;
        private String workLabel = null;
        private Drawable historyIcon = null;
        private Drawable editIcon = null;
        private Drawable goToIcon = null;
        private Drawable homeIcon = null;
        private Drawable workIcon = null;
        private Drawable myLocationIcon = null;
        private Drawable placeIcon = null;
        private Drawable poweredByGoogleIcon = null;
        private Drawable mapIcon = null;
        /**
         * Keyed by the index of the route name from getRouteNames, which is matched against
         * StopLocation.stopType when station rows are built.
         */
        private SparseArray<Drawable> stationIcons = new SparseArray<>();

        /**
         * Read once in the constructor, so a theme change takes effect only with a new adapter.
         */
        private boolean isDarkTheme = false;

        public AddressAdapter(Context context, ResultListener listener) {
            this.context = context;

            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.resultListener = listener;

            loadDrawables();

            homeLabel = context.getString(R.string.home);
            workLabel = context.getString(R.string.work);

            isDarkTheme = AppPrefs.isNightMode(context);
        }

        /**
         * Updates subtitles in place and stops scanning once one HOME and one WORK row have been
         * seen.
         */
        private void setHomeWorkAddresses(String homeAddress, String workAddress) {

            int count = 0;
            for (AddressItem item : items) {
                if (item.type == PlaceType.HOME) {
                    item.subtitle = homeAddress;
                    ++count;
                }
                if (item.type == PlaceType.WORK) {
                    item.subtitle = workAddress;
                    ++count;
                }
                if (count == 2) {
                    break;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Looks up each route name as a drawable resource name. A name with no matching resource
         * is logged and leaves its index without an icon, so those station rows hide their icon
         * view. The retriever obtained here is closed once the names are read.
         */
        private void loadDrawables() {
            String resName;
            int resId;

            Drawable drawable;

            AbstractStopInfoRetriever stopInfoRetriever1 = ServiceLocator.getInstance().getStopInfoRetriever();
            SparseArray<String> names = stopInfoRetriever1.getRouteNames();
            for (int i = 0; i < names.size(); ++i) {
                resName = names.get(i);
                resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
                if (resId > 0) {
                    drawable = context.getResources().getDrawable(resId);
                    drawable = AppUtils.scaleDrawable(context, drawable, 0.9f);
                    stationIcons.put(i, drawable);
                } else {
                    AppUtils.logMessage("no resource found id:" + i);
                }
            }
            stopInfoRetriever1.close();

            historyIcon = context.getResources().getDrawable(R.drawable.ic_history_black_24dp);
            DrawableCompat.setTint(historyIcon, context.getResources().getColor(R.color.icon_orange));

            editIcon = context.getResources().getDrawable(R.drawable.ic_edit_black_24dp);
            DrawableCompat.setTint(editIcon, AppUtils.resolveThemeColor(context, R.attr.secondary_text_black));

            goToIcon = context.getResources().getDrawable(R.drawable.goto_text_selector);

            homeIcon = context.getResources().getDrawable(R.drawable.ic_outline_home_24px);
            DrawableCompat.setTint(homeIcon, context.getResources().getColor(R.color.icon_orange));

            workIcon = context.getResources().getDrawable(R.drawable.ic_outline_work_outline_24px);
            DrawableCompat.setTint(workIcon, context.getResources().getColor(R.color.icon_orange));

            myLocationIcon = context.getResources().getDrawable(R.drawable.ic_my_location_black_20dp);
            DrawableCompat.setTint(myLocationIcon, AppUtils.resolveThemeColor(context, R.attr.accent_color));

            poweredByGoogleIcon = AppUtils.resolveThemeDrawable(context, R.attr.powered_by_google);

            mapIcon = context.getResources().getDrawable(R.drawable.ic_map_black_24dp);
            DrawableCompat.setTint(mapIcon, AppUtils.resolveThemeColor(context, R.attr.accent_color));

            placeIcon = context.getResources().getDrawable(R.drawable.ic_location_on_black_24dp);
            DrawableCompat.setTint(placeIcon, context.getResources().getColor(R.color.icon_orange));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The ordinal is used as the view type, but onCreateViewHolder only separates HEADER
            // from every other type.
            return items.get(position).type.ordinal();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            AddressItem item = items.get(position);

            if (item.type == PlaceType.HEADER) {
                ((HeaderViewHolder) holder).titleView.setText(item.title);
            } else {
                // Holders are recycled, so every visibility and colour a previous row may have
                // changed is reset here before this row's values are applied.
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                itemViewHolder.titleView.setTextColor(AppUtils.resolveThemeColor(context, R.attr.primary_text_black));

                itemViewHolder.editIconView.setVisibility(View.VISIBLE);
                itemViewHolder.titleView.setVisibility(View.VISIBLE);
                itemViewHolder.iconView.setVisibility(View.VISIBLE);
                itemViewHolder.attributionView.setVisibility(View.GONE);
                itemViewHolder.distanceView.setVisibility(View.GONE);

                // Bolds the whole title and greys the first case-insensitive match of the current
                // query.
                itemViewHolder.titleView.setText(highlightMatch(item.title, currentQuery), TextView.BufferType.SPANNABLE);
                if (!TextUtils.isEmpty(item.subtitle)) {
                    itemViewHolder.subtitleView.setVisibility(View.VISIBLE);
                    itemViewHolder.subtitleView.setText(item.subtitle);
                } else {
                    itemViewHolder.subtitleView.setVisibility(View.GONE);
                }

                if (item.icon != null) {
                    itemViewHolder.iconView.setVisibility(View.VISIBLE);
                    if (isDarkTheme) {
                        itemViewHolder.iconView.setBackgroundColor(0xffffff);
                        if (item.type == PlaceType.STATION && item.stationIndex != -1) {
                            itemViewHolder.iconView.setBackground(context.getResources().getDrawable(R.drawable.stations_background_drawable));
                        }
                    }
                    itemViewHolder.iconView.setImageDrawable(item.icon);
                } else {
                    itemViewHolder.iconView.setVisibility(View.GONE);
                }

                switch (items.get(position).type) {
                    case CURRENT_POS:
                        // Hides the subtitle when no current address could be formatted.
                        itemViewHolder.subtitleView.setVisibility(itemViewHolder.subtitleView.getText().length() > 0 ? View.VISIBLE : View.GONE);
                        itemViewHolder.editIconView.setVisibility(View.GONE);
                        break;

                    case HOME:
                    case WORK:
                        itemViewHolder.subtitleView.setVisibility(View.VISIBLE);
                        // For an unset HOME or WORK row, a prompt replaces the empty subtitle and
                        // the edit icon is hidden.
                        if (TextUtils.isEmpty(item.subtitle)) {
                            itemViewHolder.editIconView.setVisibility(View.GONE);
                            itemViewHolder.subtitleView.setText(R.string.tap_to_set_address);
                        } else {
                            itemViewHolder.editIconView.setVisibility(View.VISIBLE);
                            itemViewHolder.editIconView.setImageDrawable(editIcon);
                        }
                        break;
                    case ADDRESS:
                        itemViewHolder.editIconView.setImageDrawable(goToIcon);
                        break;
                    case COORDS:
                        itemViewHolder.editIconView.setImageDrawable(goToIcon);
                        break;
                    case PLACE:
                        itemViewHolder.editIconView.setVisibility(View.GONE);
                        if (!TextUtils.isEmpty(item.distance)) {
                            itemViewHolder.distanceView.setText(item.distance);
                            itemViewHolder.distanceView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case ACTION_MAP:
                        itemViewHolder.editIconView.setVisibility(View.GONE);
                        itemViewHolder.subtitleView.setVisibility(View.GONE);
                        itemViewHolder.titleView.setTextColor(AppUtils.resolveThemeColor(context, R.attr.accent_color));
                        break;
                    case STATION:
                        itemViewHolder.editIconView.setVisibility(View.GONE);
                        itemViewHolder.subtitleView.setVisibility(View.GONE);
                        if (!TextUtils.isEmpty(item.distance)) {
                            itemViewHolder.distanceView.setText(item.distance);
                            itemViewHolder.distanceView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case HEADER:
                        itemViewHolder.editIconView.setVisibility(View.GONE);
                        itemViewHolder.subtitleView.setVisibility(View.GONE);
                        itemViewHolder.titleView.setVisibility(View.GONE);
                        itemViewHolder.iconView.setVisibility(View.GONE);
                        itemViewHolder.attributionView.setVisibility(View.GONE);
                        break;
                    case ATTRIBUTION:
                        itemViewHolder.editIconView.setVisibility(View.GONE);
                        itemViewHolder.subtitleView.setVisibility(View.GONE);
                        itemViewHolder.titleView.setVisibility(View.GONE);
                        itemViewHolder.iconView.setVisibility(View.GONE);
                        itemViewHolder.attributionView.setVisibility(View.VISIBLE);
                        itemViewHolder.attributionView.setImageDrawable(poweredByGoogleIcon);
                        break;
                    default:
                        itemViewHolder.editIconView.setVisibility(View.VISIBLE);
                        itemViewHolder.editIconView.setImageDrawable(goToIcon);
                        itemViewHolder.subtitleView.setVisibility(View.GONE);
                        break;
                }

                // The position is stored on the view and read back at click time to find the row's
                // type.
                itemViewHolder.editIconView.setTag(position);
                itemViewHolder.editIconView.setOnClickListener((v) -> {
                    int index = (int) v.getTag();
                    PlaceType type = items.get(index).type;

                    JourneyAddressActivity activity = (JourneyAddressActivity) context;
                    switch (type) {
                        case HOME:
                            activity.launchPlacePicker(false);
                            break;
                        case WORK:
                            activity.launchPlacePicker(true);
                            break;
                        // Copies the row's title into the input field. The text watcher then
                        // treats this like typing and schedules a new search.
                        case ADDRESS:
                        case COORDS:
                            activity.addressInput.setText(items.get(index).title);
                            activity.addressInput.setSelection(activity.addressInput.getText().length());
                            break;
                    }
                });

                // HEADER and ATTRIBUTION rows get no row click. Each view type has its own holder
                // pool, so those holders never carry a listener from a selectable row.
                if (item.type != PlaceType.HEADER && item.type != PlaceType.ATTRIBUTION) {
                    itemViewHolder.itemView.setOnClickListener((v) -> {
                        resultListener.onResultSelected(item);
                    });
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            // Every type except HEADER uses the shared item layout.
            if (viewType != PlaceType.HEADER.ordinal()) {
                View view = inflater.inflate(R.layout.journey_address_item, parent, false);
                viewHolder = new ItemViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.journey_address_item_header, parent, false);
                viewHolder = new HeaderViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Example: "Victoria Station" with query "vic" is bold throughout, and characters 0 to 3
         * are greyed. With no match or an empty query, the title is returned without styling.
         */
        private Spannable highlightMatch(String original, String query) {
            SpannableStringBuilder sb = new SpannableStringBuilder(original);
            if (query != null && query.length() > 0) {
                int startPos = original.toLowerCase().indexOf(query.toLowerCase());
                if (startPos != -1) {
                    sb.setSpan(new StyleSpan(Typeface.BOLD), 0, original.length(), 0);
                    sb.setSpan(new ForegroundColorSpan(0xff999999), startPos, query.length() + startPos, 0);
                }
            }
            return sb;
        }

        /**
         * Appends to the current list: a stations section, then a places section, each headed only
         * when non-empty. An attribution row follows the places only when the flag is set and at
         * least one place was added.
         */
        public void setStationsAndPlaces(ArrayList<PlacesAutoCompleteAdapter.PlaceAutocomplete> placeItems, ArrayList<AbstractStopInfoRetriever.StopLocation> stations, boolean poweredByGoogle) {

            LocationHelper locationHelper = ServiceLocator.getInstance().getLocationHelper();

            if (stations != null) {
                if (stations.size() > 0) {
                    AddressItem header = new AddressItem(context.getString(R.string.stations), "", "", null, PlaceType.HEADER);
                    items.add(header);
                }
                Drawable drawable;
                for (AbstractStopInfoRetriever.StopLocation value : stations) {

                    drawable = stationIcons.get(value.stopType);
                    // Station rows keep the display text in stopId and the station code taken
                    // from stopName in coords, which the planner sends as the station's id.
                    AddressItem stationItem = new AddressItem(AppUtils.toTitleCase(value.stopId), "", "", drawable, PlaceType.STATION);
                    stationItem.coords = value.stopName;

                    stationItem.stationIndex = value.stopType;

                    // A station whose latitude is not positive, or any station when no location
                    // fix is known, gets no distance text.
                    if (value.latitude > 0 && locationHelper.hasLocation()) {
                        int distance = locationHelper.distanceTo(value.latitude, value.longitude);
                        stationItem.distance = AppUtils.formatDistance(context, distance);
                    }

                    items.add(stationItem);
                }
            }
            if (placeItems != null) {
                if (placeItems.size() > 0) {
                    AddressItem header = new AddressItem(context.getString(R.string.places), "", "", null, PlaceType.HEADER);
                    items.add(header);
                }
                for (PlacesAutoCompleteAdapter.PlaceAutocomplete placeItem : placeItems) {
                    AddressItem item = new AddressItem(placeItem.primaryText.toString(), placeItem.secondaryText.toString(),
                            "", placeIcon, PlaceType.PLACE);
                    item.placeId = placeItem.placeId;
                    // Places without a LatLng keep empty coords. On selection these are resolved
                    // through placeDetails using placeId.
                    if (placeItem.latLng != null) {
                        item.coords = AppUtils.formatLatLng(placeItem.latLng);
                        if (locationHelper.hasLocation()) {
                            int distance = locationHelper.distanceTo(placeItem.latLng.latitude, placeItem.latLng.longitude);
                            item.distance = AppUtils.formatDistance(context, distance);
                        }
                    }
                    items.add(item);
                }
                if (placeItems.size() > 0 && poweredByGoogle) {
                    AddressItem attributionItem = new AddressItem("", "", "", poweredByGoogleIcon, PlaceType.ATTRIBUTION);
                    items.add(attributionItem);
                }
            }
        }

        /**
         * Only the COORDS-type endpoints of each entry are used, the origin before the
         * destination. With a query, a title must contain the trimmed, lowercased query anywhere,
         * which is looser than containsWord.
         */
        public void setRecentHistory(CharSequence query, ArrayList<RecentJourneys.Entry> recentHistory) {
            AddressItem item;
            query = query.toString().trim().toLowerCase();

            ArrayList<AddressItem> recentItems = new ArrayList<>();

            if (recentHistory != null) {
                for (RecentJourneys.Entry entry : recentHistory) {
                    if (entry.from.type == DataRetriever.JourneyPlannerInput.AddressType.COORDS) {
                        item = new AddressItem(AppUtils.toTitleCase(entry.from.address), "", "", historyIcon, PlaceType.COORDS);
                        item.coords = entry.from.altAddress;

                        if (TextUtils.isEmpty(query)) {
                            // containsItem checks rows already in items, so a history row whose
                            // title and coords equal a fixed row or a search result is dropped.
                            if (!containsItem(item)) { //avoid duplicates
                                recentItems.add(item);
                            }
                        } else {
                            if (item.title.toLowerCase().contains(query) && !containsItem(item)) { //avoid duplicates
                                recentItems.add(item);
                            }
                        }
                    }
                    if (entry.to.type == DataRetriever.JourneyPlannerInput.AddressType.COORDS) {
                        item = new AddressItem(AppUtils.toTitleCase(entry.to.address), "", "", historyIcon, PlaceType.COORDS);
                        item.coords = entry.to.altAddress;
                        if (TextUtils.isEmpty(query)) {
                            if (!containsItem(item)) { //avoid duplicates
                                recentItems.add(item);
                            }
                        } else {
                            if (item.title.toLowerCase().contains(query) && !containsItem(item)) { //avoid duplicates
                                recentItems.add(item);
                            }
                        }
                    }
                }
            }
            // The history header is added only when at least one row survived filtering.
            if (recentItems.size() > 0) {
                AddressItem header = new AddressItem(context.getString(R.string.recent_history), "", "", null, PlaceType.HEADER);
                items.add(header);
                items.addAll(recentItems);
            }
        }

        /**
         * Clears every row and stores the query used by highlightMatch. An empty or null query
         * gives the map action, the optional current position, and HOME and WORK rows even when
         * their address is empty. Otherwise only HOME and WORK rows with a non-empty address are
         * added.
         */
        public void updateItems(CharSequence query, boolean showCurrentPos, String homeAddress, String workAddress) {
            items.clear();

            if (query != null) {
                currentQuery = query.toString();
            } else {
                currentQuery = null;
            }
            if (TextUtils.isEmpty(currentQuery)) {

                AddressItem actionItem = new AddressItem(context.getString(R.string.search_on_map), "", "", mapIcon, PlaceType.ACTION_MAP);
                items.add(actionItem);

                if (showCurrentPos) {

                    Address addr = ServiceLocator.getInstance().getLocationHelper().getAddress();
                    String addressFormat = (addr != null) ? AppUtils.formatAddress(addr) : "";

                    AddressItem currentItem = new AddressItem(context.getString(R.string.route_planner_point_current), addressFormat, "", myLocationIcon, PlaceType.CURRENT_POS);
                    items.add(currentItem);
                }
                AddressItem homeItem = new AddressItem(homeLabel, homeAddress, "", homeIcon, PlaceType.HOME);
                items.add(homeItem);
                AddressItem workItem = new AddressItem(workLabel, workAddress, "", workIcon, PlaceType.WORK);
                items.add(workItem);
            } else {


                if (homeAddress.length() > 0) {
                    AddressItem homeItem = new AddressItem(homeLabel, homeAddress, "", homeIcon, PlaceType.HOME);
                    items.add(homeItem);
                }
                if (workAddress.length() > 0) {
                    AddressItem workItem = new AddressItem(workLabel, workAddress, "", workIcon, PlaceType.WORK);
                    items.add(workItem);
                }
            }
        }

        /**
         * Requires an exact, case-sensitive match on both title and coords.
         */
        boolean containsItem(AddressItem itemToCheck) {
            for (AddressItem item : items) {
                if (item.title.compareTo(itemToCheck.title) == 0 && item.coords.compareTo(itemToCheck.coords) == 0) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Called from a row click with the item that was bound to that row.
     */
    interface ResultListener {
        void onResultSelected(AddressAdapter.AddressItem resultItem);
    }
}
