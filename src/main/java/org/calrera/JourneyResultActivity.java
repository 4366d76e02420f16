/*
 * Shows planned journeys on two pages: a list of alternative journeys, and a details page where a
 * bottom sheet of legs sits over a Google map that draws the chosen route. The journey data
 * arrives as a parcelled JourneyInfo, either in the launching intent or in the saved state.
 * Picking a row sets currentRoute, fills the details adapter, draws the legs and frames the
 * camera. Buttons at the ends of the list fetch earlier or later journeys on a background task and
 * merge them in order of departure. The share action writes the shown route's legs to a PDF on
 * external storage and sends it through a chooser. The fields sheetCollapsed, selectedRoute and
 * restoringState are shared by the back handling, the sheet controls and the map camera code.
 */
package org.calrera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import crl.android.pdfwriter.PDFWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.calrera.dialogs.ConfirmDialogFragment;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.BaseSalActivity;
import org.calrera.data.DataRetriever;
import org.calrera.data.ServiceLocator;
import org.calrera.utils.AnchorBottomSheetBehavior;
import org.calrera.utils.AppPrefs;
import org.calrera.utils.MapIcons;
import org.calrera.utils.ProgressTask;

/**
 * Activity that owns the pager, the map and the journey data; it answers confirm dialogs by id (1
 * for storage, 10 for location) and receives the map through onMapReady once getMapAsync
 * completes.
 */
public class JourneyResultActivity extends BaseSalActivity
        implements ConfirmDialogFragment.ConfirmListener,
        OnMapReadyCallback {

    /**
     * PDF layout offsets in points; marginMedium is the left edge for text and rules, and
     * marginMedium plus marginXLarge (76) is the indent for wrapped instruction lines.
     */
    final int marginLarge = 26;
    final int marginSmall = 12;
    final int marginMedium = 36;
    final int marginXLarge = 40;
    /**
     * Coordinator of the details page; its width sizes the temporary camera box in
     * animateCameraToRoute.
     */
    private CoordinatorLayout coordinatorLayout;
    private JourneyDetailsAdapter detailsAdapter = null;
    private JourneySelectionAdapter resultsAdapter = null;
    private JourneyPagerAdapter pagerAdapter = null;
    private ViewPager journeyPager = null;
    /**
     * Parcelled planning result; its journeys list grows as earlier or later fetches are merged
     * in, and it stays null when the intent carries no extras, in which case setupViews wires
     * nothing past the pager.
     */
    private TflDataRetriever.JourneyInfo journeyInfo = null;
    /**
     * Index into journeyInfo.journeys of the route on the details page, or -1 while no route is
     * shown; loadRouteBounds and setupMap act on it only when it is not -1.
     */
    private int currentRoute = -1;
    private AnchorBottomSheetBehavior bottomSheetBehavior;
    /**
     * Last sheet state known to the activity, saved across recreation and read by the header tap
     * and map click handlers; holds BottomSheetBehavior state constants.
     */
    int sheetState = BottomSheetBehavior.STATE_HALF_EXPANDED;
    /**
     * Cached device position, so later taps on the position button skip the fused provider.
     */
    private Location lastLocation = null;
    /**
     * Markers added by drawRouteOnMap; emptied together with the map on each redraw.
     */
    private ArrayList<Marker> routeMarkers = new ArrayList<>();
    /**
     * Which camera framing was last applied: true for the plain bounds fit, false for the fit
     * shifted for the half-expanded sheet. animateCameraToRoute returns early when asked for the
     * framing already recorded, so callers that want a forced re-frame first set this to the
     * opposite value.
     */
    private boolean sheetCollapsed = true;
    /**
     * True only between restoring from saved state and the first setupMap call, which redraws the
     * route and clears it.
     */
    private boolean restoringState = false;
    /**
     * 1 after fitRouteToMap zoomed to a single leg, 0 otherwise; back handling re-frames the whole
     * route only when it is not 0.
     */
    int selectedRoute = 0;
    /**
     * Copy of the points last passed to fitRouteToMap, used by animateToSelectedPoints and emptied
     * when leaving the leg view.
     */
    private ArrayList<LatLng> routePoints = new ArrayList<>();


    RecyclerView detailsRecycler;
    GoogleMap map;

    static {
        // Turns on AppCompat's support for vector drawables referenced from resources, once, when
        // the class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * On the details page, back steps the sheet toward half-expanded before leaving: a collapsed
     * or expanded sheet returns to half-expanded and the list scrolls to the top, and only a sheet
     * in any other state sends the pager back to the journey list. On the list page the default
     * back behaviour runs.
     */
    @Override
    public void onBackPressed() {
        if (journeyPager.getCurrentItem() == 1) {
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                detailsRecycler.scrollToPosition(0);
                // When a single leg was zoomed, the flag is set opposite to the framing about to
                // be requested so animateCameraToRoute passes its early-return check;
                // loadRouteBounds(false) then applies the sheet-offset framing to the whole route.
                if (this.selectedRoute != 0) {
                    sheetCollapsed = true;
                    loadRouteBounds(false);
                }
            } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                detailsRecycler.scrollToPosition(0);
                // Same forcing in reverse: sheetCollapsed false followed by loadRouteBounds(true)
                // fits the full route bounds with plain padding.
                if (this.selectedRoute != 0) {
                    sheetCollapsed = false;
                    loadRouteBounds(true);
                }
            } else {
                // currentRoute -1 marks that no route is shown, so later loadRouteBounds calls do
                // nothing.
                journeyPager.setCurrentItem(0, true);
                currentRoute = -1;
            }
            // Reset after every details-page back press whatever the sheet state, so the next back
            // press treats the route as not zoomed to a leg.
            selectedRoute = 0;
            routePoints.clear();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Holder handed across configuration changes so a running fetch task and its progress dialog
     * survive recreation.
     */
    private static class RetainedState {
        public ProgressTask utilsHelper = null;
    }


    /**
     * Hands the current ProgressTask, possibly null, to the next instance; onCreate reads it back
     * through getLastCustomNonConfigurationInstance.
     */
    @Override
    @SuppressWarnings("deprecation")
    public Object onRetainCustomNonConfigurationInstance() {
        AppUtils.noOp();
        RetainedState retainedState = new RetainedState();
        retainedState.utilsHelper = getUtilsHelper();
        return retainedState;
    }

    /**
     * Reattaches any retained task before the views are built, then loads the journeys either from
     * the launching intent on a fresh start or from the saved state, which also restores the
     * selected route and sheet state and sets restoringState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.noOp();
        super.onCreate(savedInstanceState);

        RetainedState retainedState = (RetainedState) getLastCustomNonConfigurationInstance();

        if (retainedState != null) {
            // The retained task is pointed at this new instance and its progress dialog is shown
            // again, so progress stays visible while it runs.
            if (retainedState.utilsHelper != null) {
                setUtilsHelper(retainedState.utilsHelper);
                getUtilsHelper().setActivity(this);
                getUtilsHelper().showProgressDialog();
            }
        }

        TflDataRetriever.JourneyInfo restoredState;
        // On a fresh start only the journeys come in; currentRoute, sheetState and sheetCollapsed
        // keep their field defaults of -1, half-expanded and true.
        if (savedInstanceState == null) {
            Bundle bundleRecovery = getIntent().getExtras();
            if (bundleRecovery != null) {
                restoredState = bundleRecovery.getParcelable("org.calrera.journey_info");
                journeyInfo = restoredState;
            }
        } else {
            // Keys match those written in onSaveInstanceState; restoringState tells setupViews and
            // setupMap to rebuild the details page and the route drawing.
            restoredState = savedInstanceState.getParcelable("journey_info");
            journeyInfo = restoredState;
            currentRoute = savedInstanceState.getInt("current_route");
            sheetState = savedInstanceState.getInt("bottom_sheet");
            sheetCollapsed = savedInstanceState.getBoolean("sheet_collapsed");
            restoringState = true;
        }

        setupViews();
    }

    /**
     * Inflates the two-page pager and wires the list, the details list, the bottom sheet, the
     * position button and the map. Everything past the toolbar and pager needs journeyInfo; page
     * views can be looked up before the ViewPager shows them because JourneyPagerAdapter inflates
     * both in its constructor.
     */
    private void setupViews() {
        setContentView(R.layout.journey_pager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.choose_route);
        // Toolbar up arrow: from the details page it jumps straight back to the list and resets
        // the route state, without the sheet stepping that onBackPressed does; from the list page
        // it finishes the activity.
        toolbar.setNavigationOnClickListener(view -> {
            if (journeyPager.getCurrentItem() == 1) {
                journeyPager.setCurrentItem(0, true);
                currentRoute = -1;
                selectedRoute = 0;
                routePoints.clear();
                sheetCollapsed = true;
            } else {
                JourneyResultActivity.this.finish();
            }
        });

        pagerAdapter = new JourneyPagerAdapter();
        journeyPager = (ViewPager) findViewById(R.id.JourneyPager);
        journeyPager.setAdapter(pagerAdapter);

        journeyPager.setOnPageChangeListener(new JourneyPageChangeListener(this));

        final JourneyResultActivity activity = this;
        if (journeyInfo != null) {
            View resultPage = pagerAdapter.getPageView(0);
            // The date header and the title are set only when there is at least one journey.
            if (journeyInfo.journeys.size() > 0) {
                TextView journeyDate = (TextView) resultPage.findViewById(R.id.JourneyDate);
                // arriveBy false means the stored time is a departure time, so the header reads as
                // leaving; true reads as arriving.
                CharSequence sb = buildJourneyHeader(!journeyInfo.arriveBy, journeyInfo.departureTime);
                journeyDate.setText(sb);
                updateActionBarTitle();
            }
            ListView journeyResult = (ListView) resultPage.findViewById(R.id.JourneyResult);

            // The header and footer each hold a button that fetches journeys before the first or
            // after the last one shown.
            View resultsHeader = getLayoutInflater().inflate(R.layout.journey_results_header, null);
            View loadEarlier = resultsHeader.findViewById(R.id.button);
            loadEarlier.setOnClickListener(view -> {
                loadEarlierJourneys();
            });

            // Header and footer are added as non-selectable views, so taps on them are not list
            // item clicks.
            journeyResult.addHeaderView(resultsHeader, null, false);
            View resultsFooter = getLayoutInflater().inflate(R.layout.journey_results_footer, null);
            View loadLater = resultsFooter.findViewById(R.id.button);
            loadLater.setOnClickListener(view -> {
                loadLaterJourneys();
            });
            journeyResult.addFooterView(resultsFooter, null, false);
            View listShadow = resultPage.findViewById(R.id.shadow);

            journeyResult.setOnScrollListener(new ListHeaderScrollListener(activity, listShadow));

            // Rows report their index through this callback, and selectRoute treats it as an index
            // into journeyInfo.journeys.
            resultsAdapter = new JourneySelectionAdapter(this, position -> {
                selectRoute(position);
            });

            resultsAdapter.setJourneys(journeyInfo);
            journeyResult.setAdapter(resultsAdapter);

            View detailsPage = pagerAdapter.getPageView(1);

            detailsRecycler = (RecyclerView) detailsPage.findViewById(R.id.JourneyDetails);
            // No item animator, so adapter updates redraw without change animations; nested
            // scrolling is enabled so the list inside the sheet can pass scrolls to the sheet
            // behaviour.
            detailsRecycler.setItemAnimator(null);
            detailsRecycler.setNestedScrollingEnabled(true);

            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            detailsRecycler.setLayoutManager(mLayoutManager);
            detailsRecycler.setHasFixedSize(false);

            // A leg's path points come back here; fitRouteToMap zooms to them, and the call is
            // skipped until the map is ready.
            detailsAdapter = new JourneyDetailsAdapter(this, route -> {
                if (map != null) {
                    fitRouteToMap(route);
                }
            });
            detailsRecycler.setAdapter(detailsAdapter);

            CoordinatorLayout coordinatorLayout = (CoordinatorLayout)
                    pagerAdapter.getPageView(1)
                            .findViewById(R.id.journey_coord);
            // From here on the sheet behaviour is non-null, which the back handler, route
            // selection and map listeners rely on.
            bottomSheetBehavior = AnchorBottomSheetBehavior.from(coordinatorLayout.
                    findViewById(R.id.bottomSheet));
            bottomSheetBehavior.addBottomSheetCallback(new JourneyResultSheetCallback(this));

            // Tapping the header toggles the sheet between the anchored (6) and collapsed (4) states
            coordinatorLayout.findViewById(R.id.header).setOnClickListener(v -> {
                int targetState;
                switch (sheetState) {
                    case 3:
                    case 4:
                        targetState = BottomSheetBehavior.STATE_HALF_EXPANDED;
                        break;
                    case 6:
                        targetState = BottomSheetBehavior.STATE_COLLAPSED;
                        break;
                    // 3 is STATE_EXPANDED and is handled like collapsed; any other state, such as
                    // dragging or settling, leaves the sheet alone.
                    default:
                        targetState = -1;
                }
                if (targetState != -1) {
                    bottomSheetBehavior.setState(targetState);
                }
            });

            // Kept in the field for animateCameraToRoute, which needs the page width.
            this.coordinatorLayout = coordinatorLayout;

            coordinatorLayout.findViewById(R.id.my_position).setOnClickListener(
                    v -> {

                        // Without location permission, the explanation dialog (confirm id 10) is
                        // shown when the system would not show a rationale, and otherwise the
                        // permission is requested directly; both paths use code 10. With
                        // permission, the camera moves to the device position.
                        if (!AppUtils.hasLocationPermission(this)) {
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                                String rationale = getString(R.string.give_permission_rationale_location);
                                ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.
                                        newInstance(rationale, getString(R.string.enable_location), 10);
                                dialogFragment.show(getSupportFragmentManager(), "permission_dialog");
                            } else {
                                AppUtils.requestLocationPermission(this, 10);
                            }
                        } else {
                            moveToMyLocation();
                        }
                    }
            );

            // Only a restore with a selected route rebuilds the details page here; the map drawing
            // waits for setupMap, which checks the same restoringState flag.
            if (currentRoute != -1) {
                if (restoringState) {
                    bottomSheetBehavior.setState(sheetState);
                    detailsAdapter.setJourneys(journeyInfo.journeys.get(currentRoute).legs);
                    showRouteDetails(currentRoute);
                }
            }

            // The map fragment is asked for its map only when Play services report SUCCESS;
            // otherwise map stays null and the map-dependent methods skip their work.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);
                mapFragment.getMapAsync(this);
            }
        }
    }

    /**
     * Serves two fixed pages, the journey list (0) and the details (1); both views are inflated
     * once and reused, so code can find views inside a page before it is displayed.
     */
    private class JourneyPagerAdapter extends PagerAdapter {

        private ArrayList<View> views = new ArrayList<>();

        public JourneyPagerAdapter() {
            AppUtils.noOp();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            views.add(inflater.inflate(R.layout.journey_selection, null));
            views.add(inflater.inflate(R.layout.journey_details, null));
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            AppUtils.noOp();
            // The same inflated view is added each time and doubles as the page key, which is why
            // isViewFromObject compares by identity.
            collection.addView(views.get(position), 0);
            return views.get(position);
        }

        public View getPageView(int position) {
            return views.get(position);
        }

        /**
         * Only detaches the view from the pager; the list keeps it, so getPageView still finds it.
         */
        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            AppUtils.noOp();
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    /**
     * The title follows the current page: the details title on page 1, the route choice title
     * otherwise.
     */
    void updateActionBarTitle() {
        ActionBar supportActionBar = getSupportActionBar();
        if (journeyPager.getCurrentItem() == 1) {
            supportActionBar.setTitle(R.string.result_details);
        } else {
            supportActionBar.setTitle(R.string.choose_route);
        }
    }

    /**
     * Refetches with the original planner input from the intent, moved to 15 minutes before the
     * earliest departure shown; with no journeys the original time is kept. Example: a first
     * journey at 10:00 gives a request time of 09:45.
     */
    private void loadEarlierJourneys() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            DataRetriever.JourneyPlannerInput restoredInput = bundle.getParcelable("org.calrera.journey_input");
            Date date = restoredInput.date;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            if (journeyInfo != null && journeyInfo.journeys.size() > 0) {
                calendar.setTime(journeyInfo.journeys.get(0).departureTime);
                calendar.add(Calendar.MINUTE, -15);
            }
            restoredInput.date = calendar.getTime();
            JourneyFetchTask journeyFetchTask = new JourneyFetchTask();
            journeyFetchTask.setActivity(this);
            setUtilsHelper(journeyFetchTask);
            // The task is registered as the utilsHelper so it is retained across recreation, and
            // its result is merged by onPostExecute.
            journeyFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, restoredInput);
        }
    }

    /**
     * Works like loadEarlierJourneys but starts 5 minutes after the latest departure shown: a last
     * journey at 10:40 gives a request time of 10:45.
     */
    private void loadLaterJourneys() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            DataRetriever.JourneyPlannerInput restoredInput = bundle.getParcelable("org.calrera.journey_input");
            Date date = restoredInput.date;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            if (journeyInfo != null && journeyInfo.journeys.size() > 0) {
                calendar.setTime(journeyInfo.journeys.get(journeyInfo.journeys.size() - 1).departureTime);
                calendar.add(Calendar.MINUTE, 5);
            }
            restoredInput.date = calendar.getTime();
            JourneyFetchTask journeyFetchTask = new JourneyFetchTask();
            journeyFetchTask.setActivity(this);
            setUtilsHelper(journeyFetchTask);
            journeyFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, restoredInput);
        }
    }

    /**
     * Clears and rebuilds the menu on each call, so the share item appears only while the details
     * page is showing.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.clear();
        if (journeyPager.getCurrentItem() == 1) {
            this.getMenuInflater().inflate(R.menu.journey_menu, menu);
        }
        return true;
    }

    /**
     * Share first needs storage write permission: without it, a recorded earlier denial shows the
     * explanation dialog (confirm id 1), otherwise the permission is requested with code 1; with
     * it, sharing runs at once. Every item returns true.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_share:
                AppUtils.logSelectContent("JOURNEY_RESULT_ACTIONBAR", "SHARE");
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (AppPrefs.isBackupPermissionDenied(this)) {
                        String rationale = getString(R.string.share_pdf_permission_warning);
                        ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance(rationale,
                                getString(R.string.enable_file_access), 1);
                        dialogFragment.show(getSupportFragmentManager(), "permission_dialog");
                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1);
                    }
                } else {
                    shareJourney();
                }
                break;
        }
        return true;
    }

    /**
     * Writes journey.pdf to the external storage root through buildPdf, then offers it in a share
     * chooser with the subject "origin - destination". Nothing is sent when there are no journeys,
     * and a failure to start the chooser is reported rather than thrown.
     */
    private void shareJourney() {
        Intent sendIntent = null;
        buildPdf();
        if (journeyInfo != null && journeyInfo.journeys.size() > 0) {
            String origin = journeyInfo.originAddresses.get(0).name;
            String destination = journeyInfo.destinationAddresses.get(0).name;
            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("application/pdf");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, origin + " - " + destination);

            // The same path buildPdf writes is turned into a content URI through this FileProvider
            // authority.
            Uri file = FileProvider.getUriForFile(this,
                    "org.calrera.london.tfl.bustimes.journeyplanner.provider",
                    new File(Environment.getExternalStorageDirectory() + "/journey.pdf"));

            sendIntent.putExtra(Intent.EXTRA_STREAM, file);
        }
        if (sendIntent != null) {
            try {
                startActivity(Intent.createChooser(sendIntent,
                        getString(R.string.share_journey)));
            } catch (Exception e) {
                AppUtils.reportError(e);
            }
        }
    }

    /**
     * Line colour for a leg on the map: rail lines use their own line colour, the bus family,
     * river and tram use fixed ARGB values, and national rail or any other mode is opaque black.
     */
    private static int modeColor(Context context, TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails.MeansDetails means) {
        int color;
        switch (means.mode) {
            case UNDERGROUND:
            case OVERGROUND:
            case DOCKLANDS_RAILWAY:
            case TFL_RAIL:
                color = means.tubeLine.getColor();
                break;
            case RIVER_SERVICE:
                color = 0xFF1E88E5;
                break;
            case BUS:
            case REPLACEMENT_BUS:
            case COACH:
            case REGIONAL_BUS:
            case EMIRATES_AIRLINE:
                color = 0xFFE53935;
                break;
            case TRAM:
                color = 0xFF61D800;
                break;
            case NATIONAL_RAIL:
            default:
                color = 0xff000000;
        }
        return color;
    }

    /**
     * Only request code 1, storage for sharing, is handled: a grant continues the share, and a
     * denial or an empty result array is recorded so the next share attempt shows the explanation
     * dialog instead of asking again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    shareJourney();
                } else {
                    AppPrefs.setBackupPermissionDenied(this);
                    AppUtils.logMessage("location permission denied");
                }
            }
        }
    }

    /**
     * Needs a ready map. Uses the cached position when there is one; otherwise asks the fused
     * provider for the last known location and caches it. A null result, which the provider
     * returns when no fix is known, does nothing.
     */
    @SuppressLint("MissingPermission")
    private void moveToMyLocation() {
        AppUtils.noOp();
        if (map != null) {
            Location lastKnownLocation = this.lastLocation;
            if (lastKnownLocation == null) {
                if (AppUtils.hasLocationPermission(this)) {
                    FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);
                    // The listener is registered against this activity, so it is removed when the
                    // activity stops.
                    client.getLastLocation().addOnSuccessListener(this, location -> {
                        if (location != null) {
                            lastLocation = location;
                            moveCameraTo(lastLocation);
                        }
                    });
                }
            } else {
                moveCameraTo(lastKnownLocation);
            }
        }
    }

    /**
     * Saves the four values onCreate reads back; journeyInfo includes any journeys merged in by
     * earlier or later fetches.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        AppUtils.noOp();
        savedInstanceState.putInt("current_route", currentRoute);
        savedInstanceState.putParcelable("journey_info", journeyInfo);
        savedInstanceState.putInt("bottom_sheet", sheetState);
        savedInstanceState.putBoolean("sheet_collapsed", sheetCollapsed);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Animates to the position at zoom 15; camera failures are reported rather than thrown.
     */
    private void moveCameraTo(Location lastKnownLocation) {
        if (lastKnownLocation != null) {
            LatLng myLatLng = new LatLng(lastKnownLocation.getLatitude(),
                    lastKnownLocation.getLongitude());
            try {
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(myLatLng, 15);
                map.animateCamera(cu);
            } catch (Exception e) {
                AppUtils.reportError(e);
            }
        }
    }

    /**
     * Builds the list header: a bold leaving or arriving label with a trailing space, then the
     * time as weekday, day, month and 24-hour clock, passed through AppUtils.capitalizeFirst. A
     * null time leaves only the label.
     */
    private SpannableStringBuilder buildJourneyHeader(boolean departure, Date time) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        SpannableString what = new SpannableString(getString(departure ? R.string.leaving : R.string.arriving));
        sb.append(what).append(" ");
        // The span is set before the time is appended, so only the label and its space are bold.
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), 0);
        if (time != null) {
            SimpleDateFormat format = new SimpleDateFormat("EEE dd MMM, HH:mm");
            sb.append(AppUtils.capitalizeFirst(format.format(time)));
        }
        return sb;
    }

    /**
     * id 10 requests location permission whatever the answer. id 1 acts only on a positive answer:
     * when the system would not show a rationale, the app settings screen opens; otherwise storage
     * permission is requested again with code 1.
     */
    @Override
    public void onConfirm(int id, boolean response) {
        if (id == 10) {
            AppUtils.requestLocationPermission(this, 10);
        } else if (id == 1) {
            if (response) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Opens this app's details page in the system settings as a new task.
                    Intent intent = new Intent(
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) setupMap(googleMap);
    }

    /**
     * Re-frames the camera to the leg last fitted by fitRouteToMap; collapse picks the plain or
     * the sheet-offset framing.
     */
    void animateToSelectedPoints(boolean collapse) {
        if (map != null) {
            animateCameraToRoute(collapse, routePoints);
        }
    }

    /**
     * Fits the camera to the points in one of two ways and records which one in sheetCollapsed.
     * collapse true fits the bounds with 32dp padding. collapse false uses 80% of the sheet peek
     * height as a box height and a quarter of that as an extra offset, then moves the camera so
     * the route centre sits higher on screen. Failures, including build() on an empty point list,
     * are reported rather than thrown.
     */
    private void animateCameraToRoute(boolean collapse, ArrayList<LatLng> routePoints) {
        try {
            // Skips the work when this framing is already the recorded one, so repeated calls with
            // the same flag do not re-animate.
            if (sheetCollapsed == collapse) return;
            sheetCollapsed = collapse;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng latLng : routePoints) {
                builder.include(latLng);
            }
            LatLngBounds bounds = builder.build();
            if (collapse) {
                int mapPadding = AppUtils.dpToPx(this, 32.0F);
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, mapPadding);
                map.animateCamera(cu, 600, null);
            } else {
                int mapPadding;
                int extraShift;
                try {
                    // Example: a peek height of 500px gives mapPadding 400 and extraShift 100.
                    extraShift = (int) (bottomSheetBehavior.getPeekHeight() * 0.8) / 4;
                    mapPadding = (int) (bottomSheetBehavior.getPeekHeight() * 0.8);
                } catch (Exception e) {
                    AppUtils.reportError(e);
                    return;
                }
                try {
                    // Fits the route into a box the width of the page and mapPadding tall, to
                    // measure the zoom that fits it at that height.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                            coordinatorLayout.getWidth(), mapPadding, 0));
                    float zoom = map.getCameraPosition().zoom;
                    Point point = map.getProjection().toScreenLocation(bounds.getCenter());
                    // With the route centre projected at y 800, mapPadding 400 and extraShift 100,
                    // shift is 800 - 400 + 200 - 100 = 500, so the new target lies at y 1300,
                    // below the route, placing the route higher on the screen.
                    int shift = point.y - mapPadding + mapPadding / 2 - extraShift;
                    point.set(point.x, point.y + shift);
                    LatLng position = map.getProjection().fromScreenLocation(point);
                    // The camera returns to a plain fit before the 600 ms animation to the shifted
                    // target at the measured zoom.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(position, zoom);
                    map.animateCamera(cu, 600, null);
                } catch (Exception e) {
                    AppUtils.reportError(e);
                }
            }
        } catch (Exception e) {
            AppUtils.reportError(e);
        }
    }

    /**
     * Called for one leg from the details list: its points are copied into routePoints for later
     * re-framing, the camera fits them with no padding, selectedRoute becomes 1 and the sheet
     * collapses. An empty list does nothing.
     */
    private void fitRouteToMap(ArrayList<LatLng> routePoints) {
        if (routePoints.size() > 0) {
            this.routePoints.clear();
            for (LatLng latLng : routePoints) {
                this.routePoints.add(latLng);
            }

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng latLng : routePoints) {
                builder.include(latLng);
            }
            LatLngBounds bounds = builder.build();
            int mapPadding = 0;
            selectedRoute = 1;
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, mapPadding);
            map.animateCamera(cu);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    /**
     * Clears the map and redraws the chosen journey: a start marker at the first leg's departure,
     * an end marker at the last leg's arrival, one line per leg and a marker where each later leg
     * starts. loadRouteBounds then frames the whole route, using forceAnimation as its collapse
     * flag.
     */
    private void drawRouteOnMap(ArrayList<TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails> routeDetails,
                                boolean forceAnimation) {
        int polylineWidthBig = AppUtils.dpToPx(this, 12);
        int polylineWidthSmall = AppUtils.dpToPx(this, 7);
        final Dot DOT = new Dot();
        final PatternItem PATTERN_ITEM_SPACE = new Gap(AppUtils.dpToPx(this, 2));
        List<PatternItem> pattern;
        pattern = Arrays.asList(PATTERN_ITEM_SPACE, DOT);

        final GoogleMap map = this.map;
        if (map != null) {
            // map.clear removes the old markers as well, so the list is emptied to match.
            map.clear();
            routeMarkers.clear();
            if (routeDetails.size() > 0) {
                TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails start = routeDetails.get(0);
                TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails end = routeDetails.get(routeDetails.size() - 1);

                MarkerOptions startMarker = new MarkerOptions();
                startMarker.position(start.departureLatLng)
                        .title(start.departureStop)
                        .snippet(start.departurePlatform)
                        .flat(true)
                        .icon(BitmapDescriptorFactory.fromBitmap(
                                MapIcons.applyJourneyMarker(this, true, startMarker)))
                        .flat(false);
                routeMarkers.add(map.addMarker(startMarker));

                MarkerOptions endMarker = new MarkerOptions();
                endMarker.position(routeDetails.size() == 1 ? start.arrivalLatLng : end.arrivalLatLng)
                        .title(routeDetails.size() == 1 ? start.arrivalStop : end.arrivalStop)
                        .snippet(routeDetails.size() == 1 ? start.arrivalPlatform : end.arrivalPlatform)
                        .flat(true)
                        .icon(BitmapDescriptorFactory.fromBitmap(
                                MapIcons.applyJourneyMarker(this, false, endMarker)))
                        .flat(false);
                routeMarkers.add(map.addMarker(endMarker));
            }

            boolean walk;
            for (int i = 0; i < routeDetails.size(); i++) {
                walk = false;
                int color = Color.BLACK;
                int colorDarker = 0;
                TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails details = routeDetails.get(i);
                // A leg with no means stays black; walking legs get a fixed colour and the dotted
                // style, and other legs get their mode colour.
                if (details.means.size() > 0) {
                    if (details.means.get(0).mode == TflDataRetriever.TransportMode.FOOT_PATH) {
                        color = 0xFF00B2FF;
                        walk = true;
                    } else {
                        color = modeColor(this, details.means.get(0));
                    }
                }
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                // Scaling the HSV value by 0.8 darkens the colour for outlines: a value of 1.0
                // becomes 0.8 while hue and saturation stay the same.
                hsv[2] *= 0.8f; // value component
                colorDarker = Color.HSVToColor(hsv);
                if (details.pathPoints.size() > 0) {
                    // Transit legs draw a 7dp darker line with round caps under a 4dp line in the
                    // full colour, which reads as an outlined line; legs without path points draw
                    // no line.
                    if (!walk) {
                        PolylineOptions polylineOptions = new PolylineOptions();
                        polylineOptions.addAll(details.pathPoints)
                                .width(polylineWidthSmall)
                                .color(colorDarker);
                        Polyline underPolyline = map.addPolyline(polylineOptions);
                        underPolyline.setEndCap(new RoundCap());
                        underPolyline.setStartCap(new RoundCap());

                        PolylineOptions polylineOptions2 = new PolylineOptions();
                        polylineOptions2.addAll(details.pathPoints)
                                .width(AppUtils.dpToPx(this, 4))
                                .color(color);
                        map.addPolyline(polylineOptions2);
                    } else {
                        // Walking legs are a single 12dp darker line patterned as a 2dp gap then a
                        // dot, repeating.
                        PolylineOptions polylineOptions = new PolylineOptions();
                        polylineOptions.addAll(details.pathPoints)
                                .width(polylineWidthBig)
                                .color(colorDarker);
                        Polyline polyline = map.addPolyline(polylineOptions);
                        polyline.setPattern(pattern);
                    }
                }
                // The first leg's start already carries the start marker, so only later legs add a
                // centred change marker at their departure.
                if (i != 0) {
                    MarkerOptions startMarker = new MarkerOptions();
                    startMarker.position(details.departureLatLng)
                            .title(details.departureStop)
                            .snippet(details.departurePlatform)
                            .flat(true)
                            .icon(BitmapDescriptorFactory.fromBitmap(
                                    MapIcons.createJourneyMarker(this, true)))
                            .flat(false)
                            .anchor(0.5f, 0.5f);
                    routeMarkers.add(map.addMarker(startMarker));
                }
            }
            loadRouteBounds(forceAnimation);
        }
    }

    /**
     * Joins the path points of every leg of currentRoute and passes them with the flag to
     * animateCameraToRoute; does nothing when no route is selected, the index is out of range or
     * the map is not ready.
     */
    void loadRouteBounds(boolean forceAnimation) {
        if (this.currentRoute != -1
                && this.currentRoute < journeyInfo.journeys.size()) {
            ArrayList<LatLng> routePoints = new ArrayList<>();
            ArrayList<TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails> routeDetails =
                    journeyInfo.journeys.get(this.currentRoute).legs;
            for (TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails details : routeDetails) {
                for (LatLng latLng : details.pathPoints) {
                    routePoints.add(latLng);
                }
            }
            if (map != null) {
                animateCameraToRoute(forceAnimation, routePoints);
            }
        }
    }

    /**
     * Opens a list row's route, ignoring out-of-range positions. currentRoute is set before
     * drawRouteOnMap because its framing step reads it. sheetCollapsed true together with
     * drawRouteOnMap(..., false) makes animateCameraToRoute pass its check and apply the
     * sheet-offset framing for the half-expanded sheet.
     */
    private void selectRoute(int position) {
        if (position >= 0 && position < journeyInfo.journeys.size()) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
            sheetCollapsed = true;
            this.currentRoute = position;
            detailsAdapter.setJourneys(journeyInfo.journeys.get(position).legs);
            drawRouteOnMap(journeyInfo.journeys.get(position).legs, false);
            showRouteDetails(position);
            journeyPager.setCurrentItem(1, true);
        }
    }

    /**
     * Fills the details page header from the list row at the same position: "start ─ end", the
     * total time in brackets, the walking minutes and a row of leg icons rebuilt from scratch,
     * with null views skipped. It relies on resultsAdapter rows lining up with
     * journeyInfo.journeys.
     */
    private void showRouteDetails(int position) {
        View pageView = pagerAdapter.getPageView(1);
        TextView journeyDate = (TextView) pageView.findViewById(R.id.journey_type_date);

        JourneySelectionAdapter.JourneyRow row
                = (JourneySelectionAdapter.JourneyRow) resultsAdapter.getItem(position);

        String s = row.startName + " ─ " + row.endName;
        journeyDate.setText(s);

        TextView totalTime = (TextView) pageView.findViewById(R.id.total_time);

        CharSequence duration = DirectionFormatter.formatWaitingTime(this, row.hour, row.minute);
        totalTime.setText("(" + duration + ")", TextView.BufferType.SPANNABLE);

        TextView walkTime = (TextView) pageView.findViewById(R.id.walk_time);
        walkTime.setText(row.duration + " " + getString(R.string.min_short));

        ViewGroup container = (ViewGroup) pageView.findViewById(R.id.journey_images);
        container.removeAllViews();
        for (View imageView : DirectionFormatter.createLegViews(this, row.legs)) {
            if (imageView != null) {
                container.addView(imageView);
            }
        }
    }

    /**
     * Configures the map once it exists: optional night style, fixed padding, the location layer
     * when permitted, tap and marker handlers, and the deferred route drawing after a restore.
     */
    private void setupMap(GoogleMap googleMap) {
        map = googleMap;

        try {
            if (AppPrefs.isNightMode(this)) {
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_night));
            }
        } catch (Exception e) {
            AppUtils.reportError(e);
        }

        map.setIndoorEnabled(false);
        // All gestures are turned off, then compass and rotation are turned back on.
        map.getUiSettings().setAllGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(true);

        int paddingTop = AppUtils.dpToPx(this, 8.0F);
        int paddingSide = AppUtils.dpToPx(this, 32.0F);
        int paddingBottom = AppUtils.dpToPx(this, 8.0F);
        map.setPadding(paddingSide, paddingTop, paddingSide, paddingBottom);
        // Either fine or coarse permission enables the device location layer; its built-in button
        // is hidden because the page has its own my_position button.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // Tapping the map while the sheet is half-expanded collapses the sheet.
        map.setOnMapClickListener((GoogleMap.OnMapClickListener) latLng -> {
            if (sheetState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                if (bottomSheetBehavior != null)
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        if (restoringState) {
            if (currentRoute != -1) {
                // Flipping the saved flag and passing the saved value as forceAnimation makes
                // animateCameraToRoute pass its early-return check: a saved true becomes false,
                // force is true, and the plain bounds framing is applied.
                sheetCollapsed = !sheetCollapsed;
                drawRouteOnMap(journeyInfo.journeys.get(currentRoute).legs, !sheetCollapsed);
            }
            restoringState = false;
        }

        // Returning true consumes the tap, so while the sheet is half-expanded a marker tap does
        // not open its info window or move the camera; otherwise the map's default marker handling
        // runs.
        map.setOnMarkerClickListener(marker -> {
            return bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED;
        });
    }

    /**
     * Draws text wrapped at 80 characters at x 76, one line per 12 points down from the top, and
     * returns the next free line. Example: startLine 10 with two wrapped lines draws at y 722 and
     * 710 and returns 12.
     */
    private int drawWrappedText(PDFWriter builder, String text, int startLine) {
        String[] ss = wrapText(text, 80);
        int line = startLine;
        for (String s : ss) {
            builder.addText(marginMedium + marginXLarge, 842 - line * 12, 12, s);
            line++;
        }
        return line;
    }

    /**
     * Writes the details adapter's current rows to journey.pdf: a header with app name, origin,
     * destination and time, a rule, then each leg as text followed by its own rule. Vertical
     * positions are a line counter times 12 points measured down from the top; nothing is written
     * when there are no journeys.
     */
    private void buildPdf() {
        int pageWidth = 595;
        int pageHeight = 842;
        // line serves as the 12-point spacing in the header and as the starting line counter below
        // it, so the first leg row sits at 842 - 12 * 12 = 698, under the rule at 714.
        int line = 12;
        PDFWriter builder = new PDFWriter(pageWidth, pageHeight);
        if (journeyInfo != null && journeyInfo.journeys.size() > 0) {
            String origin = journeyInfo.originAddresses.get(0).name;
            String destination = journeyInfo.destinationAddresses.get(0).name;

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(journeyInfo.departureTime);

            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            String time = format.format(calendar.getTime());

            builder.setFont("Type1", "Helvetica-Bold");
            // Raw PDF operators: RG sets the stroke colour, w the line width and rg the fill
            // colour used for text.
            builder.addRawContent("0.70 0 0.1 RG\n");
            builder.addRawContent("1 w\n");
            builder.addRawContent("0.70 0 0.1 rg\n");

            // Header rows from the top: the title at 806 in 22pt, then origin at 770, destination
            // at 758 and time at 746, all in 12pt.
            builder.addText(marginMedium, pageHeight - marginMedium, 22,
                    getString(R.string.app_name));

            builder.addRawContent("0.23 0.23 0.23 rg\n");
            builder.addText(marginMedium, pageHeight - marginMedium * 2, 12,
                    getString(R.string.departure_from) + ": " + origin);
            builder.addText(marginMedium, pageHeight - marginMedium * 2 - line, 12,
                    getString(R.string.arrival_to) + ": " + destination);
            builder.addText(marginMedium, pageHeight - marginMedium * 2 - line - line,
                    12, (!journeyInfo.arriveBy ?
                            (getString(R.string.leaving) + " ") :
                            (getString(R.string.arriving) + ": "))
                    + time);

            builder.setFont("Type1", "Helvetica");
            builder.addLine(marginMedium, 714, pageWidth - marginMedium, 714);

            StringBuilder s = new StringBuilder();

            int startY, spaceY, spaceX, textSize;
            startY = pageHeight;
            spaceY = 12;
            spaceX = marginMedium + 40;
            textSize = 12;

            // Only DetailsItem rows are printed; other row types in the adapter are skipped.
            for (int i = 0; i < detailsAdapter.getItemCount(); i++) {
                Object item = detailsAdapter.getItem(i);
                if (item instanceof JourneyDetailsAdapter.DetailsItem) {
                    JourneyDetailsAdapter.DetailsItem r =
                            (JourneyDetailsAdapter.DetailsItem) detailsAdapter.getItem(i);
                    s.setLength(0);
                    if (pageHeight - line * spaceY < 100) {
                        builder.newPage();
                        builder.setFont("Type1", "Helvetica");
                        builder.addRawContent("2 w\n");
                        builder.addRawContent("0.23 0.23 0.23 rg\n");
                        builder.addRawContent("0.70 0 0.1 RG\n");
                        line = 2;
                    }
                    TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails details = r.journeyDetails;
                    ArrayList<TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails.MeansDetails> means = details.means;
                    // Summary rows show the departure time at the margin and the stop, with its
                    // platform when present, at the indent.
                    if (r.isSummary) {
                        String start = details.departureStop;
                        if (!TextUtils.isEmpty(details.departurePlatform)) {
                            start += " (" + getString(R.string.stop) + " " +
                                    details.departurePlatform + ")";
                        }
                        builder.addText(marginMedium, startY - line * spaceY, textSize, details.departureTime);
                        builder.addText(spaceX, startY - line * spaceY,
                                textSize, start);
                        line++;
                    } else {
                        // A leg with no means is treated as UNKNOWN, which matches no case, so
                        // only its rule is drawn.
                        switch (means.isEmpty() ? TflDataRetriever.TransportMode.UNKNOWN : means.get(0).mode) {
                            case UNDERGROUND:
                                s.append(getString(R.string.take_simple)).append(" ");
                                if (means.size() > 0) {
                                    s.append(means.get(0).tubeLine.getDisplayName()).append(" ").
                                            append(getString(R.string.towards)).append(" ").
                                            append(DirectionFormatter.joinWithOr(this, means.get(0).directions));
                                    line = drawWrappedText(builder, s.toString(), line);
                                }
                                for (int mi = 1; mi < means.size(); mi++) {
                                    s.setLength(0);
                                    s.append(getString(R.string.or)).append("\n").append(details.means.get(mi).tubeLine.getDisplayName
                                            ()).append(" ").append(getString(R.string.towards) + " " + DirectionFormatter.joinWithOr(this,
                                            means.get(mi).directions));
                                    line = drawWrappedText(builder, s.toString(), line);
                                }
                                builder.addText(spaceX, startY - line * spaceY, textSize,
                                        detailsAdapter.buildStopsText(details.stopNames.size(), details.duration).toString());
                                line++;
                                break;
                            case EMIRATES_AIRLINE:
                            case COACH:
                            case RIVER_SERVICE:
                            case TRAM:
                            case TFL_RAIL:
                                s.append(getString(R.string.take_simple)).append(" ");
                                s.append(means.get(0).lineName).append(" ").
                                        append(getString(R.string.towards)).append(" ").
                                        append(DirectionFormatter.joinWithOr(this, means.get(0).directions));
                                line = drawWrappedText(builder, s.toString(), line);
                                builder.addText(spaceX, startY - line * spaceY, textSize,
                                        detailsAdapter.buildStopsText(details.stopNames.size(), details.duration).toString());
                                line++;
                                break;
                            case DOCKLANDS_RAILWAY:
                                s.append(getString(R.string.take_simple)).append(" ");
                                for (TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails.MeansDetails dt : means) {
                                    s.append(TflDataRetriever.TubeLine.DLR.getDisplayName()).
                                            append(" ").append(getString(R.string.towards)).append(" ").
                                            append(DirectionFormatter.joinWithOr(this, dt.directions));
                                }
                                line = drawWrappedText(builder, s.toString(), line);
                                builder.addText(spaceX, startY - line * spaceY, textSize,
                                        detailsAdapter.buildStopsText(details.stopNames.size(), details.duration).toString());
                                line++;
                                break;
                            case NATIONAL_RAIL:
                                s.append(getString(R.string.take_simple)).append(" ");
                                for (TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails.MeansDetails dt : means) {
                                    s.append(dt.lineName).append(" ").
                                            append(getString(R.string.towards)).append(" ").
                                            append(DirectionFormatter.joinWithOr(this, dt.directions));
                                }
                                line = drawWrappedText(builder, s.toString(), line);
                                builder.addText(spaceX, startY - line * spaceY, textSize,
                                        detailsAdapter.buildStopsText(details.stopNames.size(), details.duration).toString());
                                line++;
                                break;
                            case OVERGROUND:
                                s.append(getString(R.string.take_simple)).append(" ");
                                for (TflDataRetriever.JourneyInfo.JourneyItem.JourneyDetails.MeansDetails dt : means) {
                                    s.append(TflDataRetriever.TubeLine.OVERGROUND.getDisplayName()).
                                            append(" ").append(getString(R.string.towards)).append(" ").
                                            append(DirectionFormatter.joinWithOr(this, dt.directions));
                                }
                                line = drawWrappedText(builder, s.toString(), line);
                                builder.addText(spaceX, startY - line * spaceY, textSize,
                                        detailsAdapter.buildStopsText(details.stopNames.size(), details.duration).toString());
                                line++;
                                break;
                            case REPLACEMENT_BUS:
                            case REGIONAL_BUS:
                            case BUS:
                                String replacementString = "";
                                boolean mustMark = false;
                                // REPLACEMENT_BUS falls through to add the replacement label; the
                                // other bus modes add nothing.
                                switch (means.get(0).mode) {
                                    case REPLACEMENT_BUS:
                                        mustMark = true;
                                    case REGIONAL_BUS:
                                    case BUS:
                                        if (mustMark) {
                                            replacementString += " " + getString(R.string.replacement_bus);
                                        }
                                        break;
                                }
                                if (means.size() > 0) {
                                    s.append(means.get(0).lineName).append(replacementString).append(" ").
                                            append(getString(R.string.towards)).append(" ").append(DirectionFormatter.joinWithOr(this,
                                            means.get(0).directions));
                                    line = drawWrappedText(builder, s.toString(), line);
                                }
                                // Alternative services are drawn unwrapped, one line each, unlike
                                // the first service line.
                                for (int mi = 1; mi < means.size(); mi++) {
                                    s.setLength(0);
                                    s.append(" ").append(getString(R.string.or_the)).append("\n").
                                            append(means.get(mi).lineName).append(" ").
                                            append(getString(R.string.towards)).append(" ").
                                            append(DirectionFormatter.joinWithOr(this, means.get(mi).directions));
                                    builder.addText(spaceX, startY - line * spaceY, textSize, s.toString());
                                    line++;
                                }
                                builder.addText(spaceX, startY - line * spaceY, textSize,
                                        detailsAdapter.buildStopsText(details.stopNames.size(), details.duration).toString());
                                line++;
                                break;
                            // Walking legs print the destination stop and the distance with
                            // duration instead of a stop count.
                            case FOOT_PATH:
                                s.append(getString(R.string.walk_to)).append(" ").
                                        append(details.arrivalStop);
                                line = drawWrappedText(builder, s.toString(), line);
                                builder.addText(spaceX, startY - line * spaceY, textSize,
                                        detailsAdapter.buildDistanceText(details.distance, details.duration).toString());
                                line++;
                                break;
                        }
                    }
                    // The rule sits 4 points above the next line's baseline and spans the full
                    // text width; line then advances past it.
                    builder.addLine(marginMedium,
                            startY - line * spaceY + 4,
                            pageWidth - marginMedium,
                            startY - line * spaceY + 4);
                    line++;
                }
            }

            // The same path that shareJourney turns into a content URI.
            File file = new File(Environment.getExternalStorageDirectory() + "/journey.pdf");

            try {
                FileOutputStream fos = new FileOutputStream(file);
                // Text is encoded as ISO-8859-1, so characters outside that set are replaced in
                // the file; a write failure is reported, and shareJourney still goes on to send
                // the file.
                fos.write(builder.asString().getBytes("ISO-8859-1"));
                fos.flush();
                fos.close();
            } catch (Exception e) {
                AppUtils.reportError(e);
            }
        }
    }

    /**
     * Greedy word wrap on spaces: each word keeps its trailing space and moves to a new line when
     * the current line plus the word would exceed lineWidth. Words longer than the width stay
     * whole. A null string gives no lines, and a string already within the width, or any width of
     * zero or less, comes back as one untrimmed line.
     */
    public static String[] wrapText(String str, int lineWidth) {
        if (str == null) {
            return new String[0];
        }
        if (lineWidth <= 0) {
            return new String[]{str};
        }
        if (str.length() <= lineWidth) {
            return new String[]{str};
        }
        char[] c = str.toCharArray();
        Vector list = new Vector();
        java.lang.StringBuffer buf = new java.lang.StringBuffer();
        java.lang.StringBuffer word = new java.lang.StringBuffer();
        for (int i = 0; i < c.length; i++) {
            word.append(c[i]);
            // A word ends at its space. Example with width 10 and "aaaa bbbb cccc": "aaaa " and
            // "bbbb " fill exactly 10, which does not exceed the width, so they share a line.
            if (c[i] == ' ') {
                if (buf.length() + word.length() > lineWidth) {
                    list.add(buf.toString());
                    buf.delete(0, buf.length());
                }
                buf.append(word);
                word.delete(0, word.length());
            }
        }

        // The final word has no trailing space; in the example "cccc" would bring the line to 14,
        // so the first line is emitted and the result is "aaaa bbbb" and "cccc" after trimming.
        if (word.length() > 0) {
            if (buf.length() + word.length() > lineWidth) {
                list.add(buf.toString());
                buf.delete(0, buf.length());
            }
            buf.append(word);
        }
        if (buf.length() > 0) list.add(buf.toString());

        String[] res = new String[list.size()];
        Enumeration e = list.elements();
        int i = 0;
        while (e.hasMoreElements()) {
            // Trimming removes the trailing space that each full line carries.
            res[i] = ((String) e.nextElement()).trim();
            i++;
        }
        return res;
    }

    /**
     * Background fetch for more journeys, shown with a progress dialog; the result or the
     * RetrieverException comes back in FetchResult and is merged into the activity on the main
     * thread.
     */
    private static class JourneyFetchTask extends ActivityTask<DataRetriever.JourneyPlannerInput, Void, JourneyFetchTask.FetchResult> {
        private final DataRetriever retriever = ServiceLocator.getInstance().getDataRetriever();
        private DataRetriever.JourneyPlannerInput input = null;

        public JourneyFetchTask() {
            super(true);
            AppUtils.noOp();
        }

        /**
         * Runs off the main thread; only RetrieverException is caught, stored and reported, which
         * leaves journeyInfo null.
         */
        @Override
        protected FetchResult doInBackground(DataRetriever.JourneyPlannerInput... inputs) {
            AppUtils.noOp();
            FetchResult result = new FetchResult();
            try {
                input = inputs[0];
                result.journeyInfo = (TflDataRetriever.JourneyInfo) retriever.planJourney(input,
                        AppUtils.getRequestOptions(getActivity()));
            } catch (RetrieverException e) {
                result.error = e;
                AppUtils.reportError(e);
            }
            return result;
        }

        /**
         * Leaves the data alone when no activity is attached. It clears the activity's utilsHelper
         * so a later recreation does not retain a finished task, and it merges only when the task
         * was not cancelled and no error occurred.
         */
        @Override
        protected void onPostExecute(FetchResult result) {
            AppUtils.noOp();
            if (getActivity() != null) {
                getActivity().setUtilsHelper((ProgressTask) null);
                if (!isCancelled() && result.error == null) {
                    JourneyResultActivity activity = getActivity();
                    if (activity.journeyInfo.journeys.size() > 0) {
                        Date first = activity.journeyInfo.journeys.get(0).departureTime;
                        Date last = activity.journeyInfo.journeys.get(activity.journeyInfo.journeys.size() - 1).departureTime;
                        // Drop fetched journeys already covered by the current time range
                        Iterator<TflDataRetriever.JourneyInfo.JourneyItem> iterator = result.journeyInfo.journeys.iterator();
                        while (iterator.hasNext()) {
                            TflDataRetriever.JourneyInfo.JourneyItem item = iterator.next();
                            // Both bounds are inclusive: with journeys shown from 10:00 to 10:40,
                            // fetched journeys at 10:30 and 10:40 are dropped and one at 10:45 is
                            // kept.
                            if (item.departureTime.compareTo(last) <= 0 && item.departureTime.compareTo(first) >= 0) {
                                iterator.remove();
                            }
                        }
                    }
                    // The merged journeys are re-sorted by departure time, so the first and last
                    // entries read by the earlier and later fetches stay correct; the adapter is
                    // then given the same JourneyInfo.
                    activity.journeyInfo.journeys.addAll(result.journeyInfo.journeys);
                    Collections.sort(activity.journeyInfo.journeys, (item1, item2) -> item1.departureTime.compareTo(item2.departureTime));
                    activity.resultsAdapter.setJourneys(activity.journeyInfo);
                }
            }
            super.onPostExecute(result);
        }

        /**
         * error is set only when the fetch threw, and in that case journeyInfo stays null.
         */
        class FetchResult {
            RetrieverException error = null;
            TflDataRetriever.JourneyInfo journeyInfo = null;
        }
    }

    /**
     * Fixes ProgressTask's activity type to JourneyResultActivity, so getActivity returns this
     * activity and its fields can be used without casts.
     */
    private abstract static class ActivityTask<Params, Progress, Result>
            extends ProgressTask<JourneyResultActivity, Params, Progress, Result> {
        public ActivityTask(boolean withProgress) {
            super(withProgress);
        }
    }
}
