/*
 * Shows a list of planned journeys and, on a second pager page, the legs of one chosen journey
 * over a map with a bottom sheet. onCreate reads the journey data from the intent or from saved
 * state, drops duplicate and surplus walk-only journeys, and wires up the results list, the
 * details list, the sheet and the map. Map work waits on two callbacks, onMapReady and
 * onGlobalLayout, and updateMapSettings only proceeds once both have set their flags, after which
 * a restored route is redrawn. drawRouteOnMap, fitSelectedRoute and animateCameraToBounds share
 * selectedRoute, sheetCollapsed and sheetPeekHeight to place markers, lines and the camera. The
 * share menu turns the rows of the details adapter into plain text.
 */
package org.calrera.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import compat.ColorCompat;

import markers.MarkerViewBuilder;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import receivers.JourneyReceiver;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.calrera.EmptyRecyclerView;
import org.calrera.IntentActions;
import org.calrera.JourneyImages;
import org.calrera.JourneyPresenter;
import org.calrera.MeansType;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.models.LocationCoords;
import org.calrera.sal.JourneyInfo;

import journey.JourneyCallbacks;
import journey.PageChangeListener;
import journey.RetainedState;
import journey.ShadowScrollListener;
import journey.ViewClickListener;

import adapters.HeaderFooterItem;
import adapters.JourneyDetailsAdapter;
import adapters.JourneyDetailsItem;
import adapters.JourneyResultsAdapter;
import adapters.JourneySummary;

import recycler.CompositeAdapter;
import recycler.SectionAdapter;

import actionbar.ActionBarHelper;

import util.AppUtils;

import base.BaseActivity;

import lifecycle.LifecycleHelper;

import sorting.Comparators;

import details.DetailsActions;

import sheet.SheetStateListener;

import checks.PermissionHelper;

/**
 * Acts as its own map-ready callback and as a one-shot layout listener on the map view, so both
 * readiness events end up in updateMapSettings.
 */
public class JourneyResultActivity extends BaseActivity implements OnMapReadyCallback, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Index into journeyInfo.items of the route shown on the details page; -1 means none is
     * chosen, and fitSelectedRoute and updateMapSettings skip route work in that case.
     */
    public int selectedRoute = -1;

    /**
     * Bottom-sheet state saved under "bottom_sheet" and reapplied on restore; it stays -1 until
     * onCreate sets or restores it.
     */
    public int sheetState = -1;
    /**
     * Camera mode last applied by animateCameraToBounds: true after the padded whole-map fit,
     * false after the fit above the sheet. Callers that must force a camera move first set it to
     * the opposite of the mode they request.
     */
    public boolean sheetCollapsed = true;

    /**
     * Set only when onCreate restores from a saved Bundle; updateMapSettings redraws the selected
     * route once and then clears it.
     */
    public boolean restoringState = false;

    public JourneyInfo journeyInfo;
    public LifecycleHelper lifecycleHelper;
    public JourneyPresenter presenter;
    /**
     * Registered in onCreate and unregistered in onDestroy with this same object.
     */
    public final JourneyReceiver journeyReceiver = new JourneyReceiver(this);
    public JourneyPagerAdapter pagerAdapter;
    public ViewPager viewPager;

    public RecyclerView detailsList;
    public JourneyDetailsAdapter detailsAdapter;
    public JourneyResultsAdapter resultsAdapter;

    public MapView mapView;
    public GoogleMap googleMap;

    public static final int LAYOUT_NONE = 0;

    /**
     * Request code checked in onRequestPermissionsResult; denials for any other code never reach
     * the denial handler.
     */
    private static final int PERMISSION_REQUEST_MAP = 10;
    /**
     * Reference value for onRequestPermissionsResult, which compares the next h_2.e() reading
     * against it and then replaces it.
     */
    public long reqtime = androidx.datastore.preferences.protobuf.h_2.e();
    public Location lastLocation;

    /**
     * Height of the bottom sheet view, read in onGlobalLayout and -1 until then;
     * animateCameraToBounds derives the visible map height from it.
     */
    public int sheetPeekHeight = -1;

    /**
     * Departure times kept in insertion order without repeats; onCreate seeds it with the request
     * date's getTime().
     */
    public final LinkedHashSet<Long> departureTimes = new LinkedHashSet<>();

    /**
     * When non-zero, a back press that moves the sheet to half-expanded also refits the camera;
     * every back press on the details page resets it to 0.
     */
    public int pendingSheetAction = 0;
    public CoordinatorLayout coordinatorLayout;
    public ExtendedFloatingActionButton myPositionButton;
    public BottomSheetBehavior bottomSheetBehavior;

    /**
     * Raw list that is emptied on each back press on the details page.
     */
    public final ArrayList routeMarkers = new ArrayList<>();


    /**
     * Converts in list order so that polylines follow the stop sequence; an empty input gives an
     * empty list.
     */
    public static ArrayList<LatLng> toLatLngList(ArrayList<LocationCoords> coordsList) {
        ArrayList<LatLng> points = new ArrayList<>();
        for (LocationCoords coords : coordsList) {
            points.add(new LatLng(coords.latitude, coords.longitude));
        }
        return points;
    }

    /**
     * True only for a journey with exactly one leg whose first means is FOOT_PATH_1. A leg with no
     * means gives false, and an empty detailsList gives false because its size is not 1.
     */
    public static boolean isWalkOnly(JourneyInfo.JourneyItem journey) {
        boolean walkOnly = journey.detailsList.size() == 1 &&
                (!journey.detailsList.get(0).means.isEmpty() &&
                        journey.detailsList.get(0).means.get(0).type == MeansType.FOOT_PATH_1);
        return walkOnly;
    }

    /**
     * Renders a labelled marker view off screen into a bitmap that serves as a map icon. Style,
     * colour, text appearance and label are all applied before measuring, so the measured size
     * fits the final label.
     */
    public static Bitmap createEndpointMarkerBitmap(Context context, boolean isStart) {
        MarkerViewBuilder markerView = new MarkerViewBuilder(context, 7);
        markerView.setStyle(3);
        markerView.setColor(ColorCompat.getColor(context, R.color.app_background));
        Context markerContext = (Context) markerView.context;
        TextView textView = (TextView) markerView.textView;
        if (textView != null) {
            textView.setTextAppearance(markerContext, R.style.journey_marker_ends);
        }
        ((View) markerView.contentView).setPadding(10, 6, 10, 6);
        String label = context.getString(isStart ? R.string.journey_start : R.string.journey_end);
        TextView labelView = (TextView) markerView.textView;
        if (labelView != null) {
            labelView.setText(label);
        }
        // makeMeasureSpec(0, 0) is UNSPECIFIED with size 0, so the container measures to fit its
        // content. Layout at that size has to happen before draw, or the views would draw with
        // zero bounds.
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
        ((ViewGroup) markerView.container).measure(measureSpec, measureSpec);
        int measuredWidth = ((ViewGroup) markerView.container).getMeasuredWidth();
        int measuredHeight = ((ViewGroup) markerView.container).getMeasuredHeight();
        ((ViewGroup) markerView.container).layout(0, 0, measuredWidth, measuredHeight);
        Bitmap bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
        // Clears the new ARGB bitmap to fully transparent, so only the drawn view shows around the
        // marker's shape.
        bitmap.eraseColor(0);
        Canvas canvas = new Canvas(bitmap);
        ((ViewGroup) markerView.container).draw(canvas);
        return bitmap;
    }

    // removes duplicates, sorts, and keeps at most one walk-only journey of up to 60 minutes
    public static void removeDuplicateJourneys(JourneyInfo journeyInfo) {
        // Duplicates are judged by JourneyItem's equals and hashCode. The HashSet loses the order,
        // so the list is re-sorted with Comparators(7) before filtering, and the first walk-only
        // journey in that sorted order is the one kept.
        HashSet<JourneyInfo.JourneyItem> uniqueItems = new HashSet<>(journeyInfo.items);
        journeyInfo.items = new ArrayList<>(uniqueItems);
        Collections.sort(journeyInfo.items, new Comparators(7));
        Iterator<JourneyInfo.JourneyItem> iterator = journeyInfo.items.iterator();
        // With zero or one journey nothing is filtered, so a lone walk-only journey survives even
        // when it is above 60 minutes.
        if (journeyInfo.items.size() > 1) {
            int walkOnlyCount = 0;
            while (iterator.hasNext()) {
                JourneyInfo.JourneyItem journey = iterator.next();
                if (isWalkOnly(journey)) {
                    int walkMinutes = 0;
                    // isWalkOnly guarantees a single leg, so this sums that leg's direction text
                    // as minutes. Text that fails to parse adds 0, so such a journey counts as 0
                    // minutes. Example: direction "75" gives 75 and the journey is removed; "45"
                    // keeps it if no walk-only journey came before it.
                    for (JourneyInfo.JourneyItem.JourneyDetails detail : journey.detailsList) {
                        if (detail.means.size() > 0
                                && detail.means.get(0).type == MeansType.FOOT_PATH_1) {
                            try {
                                walkMinutes += Integer.parseInt(detail.direction);
                            } catch (Exception ignore) {
                            }
                        }
                    }
                    // Removed long walks skip the counter, so a later short walk-only journey can
                    // still be the one that is kept.
                    if (walkMinutes > 60) {
                        iterator.remove();
                        continue;
                    }
                    if (walkOnlyCount >= 1) {
                        iterator.remove();
                    }
                    walkOnlyCount++;
                }
            }
        }
    }

    /**
     * Fills the details page header from the JourneySummary at index in resultsAdapter.items; the
     * item must be a JourneySummary or the cast fails. Start and end times are joined with a
     * box-drawing dash, and the mode icons are rebuilt from scratch so that icons from a previous
     * route do not remain.
     */
    public final void showRouteHeader(int index) {
        View journeyResultHeader = pagerAdapter.getPage(1);
        JourneySummary journey = (JourneySummary) resultsAdapter.items.get(index);
        ((TextView) journeyResultHeader.findViewById(R.id.journey_type_date)).setText(
                journey.startTime + " \u2500 " + journey.endTime);
        ((TextView) journeyResultHeader.findViewById(R.id.total_time)).setText(
                "(" + AppUtils.formatDuration(JourneyResultActivity.this, journey.durationFrom, journey.durationTo) + ")", TextView.BufferType.SPANNABLE);
        ((TextView) journeyResultHeader.findViewById(R.id.walk_time)).setText(journey.walkMinutes + " " + getString(R.string.min_short));

        ViewGroup journeyImages = journeyResultHeader.findViewById(R.id.journey_images);
        journeyImages.removeAllViews();
        // Null views from JourneyImages.createViews are skipped, because addView cannot take null.
        for (View v : JourneyImages.createViews(this, journey.modes)) {
            if (v != null) journeyImages.addView(v);
        }
    }

    /**
     * Clears the map and draws one route: start and end markers, one coloured line per leg and a
     * small marker at the start of each leg after the first, then fits the camera. Nothing is
     * drawn while googleMap is null.
     */
    public final void drawRouteOnMap(ArrayList<JourneyInfo.JourneyItem.JourneyDetails> details, boolean zoom) {

        // Walk legs use a 12dp-wide dotted line; transit legs use a 7dp darker outline under a 4dp
        // line in the leg colour.
        int itemHeight = AppUtils.dpToPx(JourneyResultActivity.this, 12f);
        int itemWidth = AppUtils.dpToPx(JourneyResultActivity.this, 7f);
        Dot dotPattern = new Dot();
        // The pattern repeats a 2dp gap and then a dot, which gives the walk line its dotted look.
        List<PatternItem> patternItemList = Arrays.asList(new Gap(AppUtils.dpToPx(JourneyResultActivity.this, 2.0f)), dotPattern);

        if (googleMap != null) {
            googleMap.clear();

            //draw from to markers
            if (details.size() > 0) {
                // The start marker sits at the first leg's fromLocation and the end marker at the
                // last leg's toLocation. Anchor (0.5, 1) puts the bottom centre of the bitmap on
                // the point.
                JourneyInfo.JourneyItem.JourneyDetails detail0 = details.get(0);
                JourneyInfo.JourneyItem.JourneyDetails detailn = details.get(details.size() - 1);
                MarkerOptions startMarkerOptions = new MarkerOptions()
                        .position(new LatLng(detail0.fromLocation.latitude, detail0.fromLocation.longitude))
                        .title(detail0.track)
                        .snippet(detail0.fromName)
                        .flat(true);
                startMarkerOptions.icon(BitmapDescriptorFactory
                        .fromBitmap(createEndpointMarkerBitmap(JourneyResultActivity.this, true)));
                startMarkerOptions.flat(false);
                startMarkerOptions.anchor(0.5f, 1f);
                googleMap.addMarker(startMarkerOptions);

                if (details.size() == 1) detailn = detail0;
                MarkerOptions endMarkerOptions = new MarkerOptions()
                        .position(new LatLng(detailn.toLocation.latitude, detailn.toLocation.longitude))
                        .title(detailn.departureTime)
                        .snippet(detailn.arrivalTime)
                        .flat(true);
                endMarkerOptions.icon(BitmapDescriptorFactory
                        .fromBitmap(createEndpointMarkerBitmap(JourneyResultActivity.this, false)));
                endMarkerOptions.flat(false);
                endMarkerOptions.anchor(0.5f, 1f);
                googleMap.addMarker(endMarkerOptions);
            }

            for (int i = 0; i < details.size(); i++) {

                JourneyInfo.JourneyItem.JourneyDetails journeyDetail = details.get(i);
                boolean isWalk = false;

                // Stays black when the leg has no means, or when the first means' ordinal matches
                // no case below.
                int lineColor = Color.BLACK;

                if (journeyDetail.means.size() > 0 &&
                        journeyDetail.means.get(0).type == MeansType.FOOT_PATH_1) {
                    lineColor = 0xFF00B2FF;
                    isWalk = true;
                } else if (journeyDetail.means.size() > 0) {
                    JourneyInfo.JourneyItem.JourneyDetails.MeansDetails means = journeyDetail.means.get(0);
                    // Switches on the enum ordinal of the first means. Some ordinals take the
                    // colour of the means category, others map to fixed ARGB values, and unmatched
                    // ordinals keep black.
                    switch (means.type.ordinal()) {
                        case 1:
                        case 2:
                        case 3:
                        case 12:
                            lineColor = means.category.getColor();
                            break;
                        case 4:
                            lineColor = 0xFF61D800;
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 11:
                            lineColor = 0xFFE53935;
                            break;
                        case 9:
                            lineColor = 0xFF1E88E5;
                            break;
                        default:
                            break;
                    }
                }

                //make stroke darker version...
                float[] hsv = new float[3];
                Color.colorToHSV(lineColor, hsv);
                hsv[2] *= 0.8f; // value component
                int strokeColor = Color.HSVToColor(hsv);

                // A leg with no stops gets no line, but its change marker below is still added.
                if (journeyDetail.stops.size() > 0) {
                    if (!isWalk) {
                        // The outline is drawn first so that the later, narrower inner line sits
                        // on top of it; round caps soften the ends of the outline.
                        Polyline polyLine = googleMap.addPolyline(new PolylineOptions()
                                .addAll(toLatLngList(journeyDetail.stops))
                                .width(itemWidth)
                                .color(strokeColor));

                        polyLine.setStartCap(new RoundCap());
                        polyLine.setEndCap(new RoundCap());

                        //draw inner line in the original colour
                        googleMap.addPolyline(new PolylineOptions()
                                .addAll(toLatLngList(journeyDetail.stops))
                                .width(AppUtils.dpToPx(JourneyResultActivity.this, 4.0f))
                                .color(lineColor));
                    } else {
                        googleMap.addPolyline(new PolylineOptions()
                                .addAll(toLatLngList(journeyDetail.stops))
                                .width(itemHeight)
                                .color(strokeColor)).setPattern(patternItemList);
                    }
                }

                // Skips the first leg because its fromLocation already carries the start marker,
                // so each later leg's start is a change point.
                if (i != 0) {
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(new LatLng(journeyDetail.fromLocation.latitude, journeyDetail.fromLocation.longitude))
                            .title(journeyDetail.track)
                            .snippet(journeyDetail.fromName)
                            .flat(true);
                    Resources resources = getResources();
                    // The bitmap matches the drawable's intrinsic size, and the drawable is
                    // bounded to the full canvas so that it fills it exactly.
                    Drawable drawable = d0.j_2.a(resources, R.drawable.journey_marker, null);
                    Bitmap smallMarker = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(smallMarker);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);

                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(smallMarker));
                    markerOptions.flat(false);
                    markerOptions.anchor(0.5f, 0.5f);
                    googleMap.addMarker(markerOptions);
                }
            }

            // Runs on every redraw, but animateCameraToBounds still skips the move when zoom
            // equals the current sheetCollapsed value.
            fitSelectedRoute(zoom);
        }
    }

    /**
     * Collects every stop of every leg of the selected route into one list for the camera bounds.
     * It does nothing when selectedRoute is -1 or out of range, or when there is no map.
     */
    public final void fitSelectedRoute(boolean zoom) {
        if (selectedRoute != -1 && selectedRoute < journeyInfo.items.size()) {
            ArrayList<JourneyInfo.JourneyItem.JourneyDetails> details = journeyInfo.items.get(selectedRoute).detailsList;
            ArrayList<LocationCoords> points = new ArrayList<>();
            for (JourneyInfo.JourneyItem.JourneyDetails detail : details) {
                points.addAll(detail.stops);
            }
            if (googleMap != null) {
                animateCameraToBounds(points, zoom);
            }
        }
    }

    /**
     * Acts only when zoom differs from sheetCollapsed, and then stores zoom there, so repeated
     * calls with the same mode do not move the camera again. Exceptions are swallowed and leave
     * the camera as it was; this includes the one LatLngBounds.Builder.build throws when no point
     * was added.
     */
    public final void animateCameraToBounds(ArrayList<LocationCoords> points, boolean zoom) {
        try {
            if (sheetCollapsed != zoom) {
                sheetCollapsed = zoom;
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                for (LocationCoords coords : points) {
                    boundsBuilder.include(new LatLng(coords.latitude, coords.longitude));
                }
                LatLngBounds bounds = boundsBuilder.build();
                if (zoom) {
                    // Padded fit of all points over the whole map, animated over 600 ms.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                            AppUtils.dpToPx(this, 32.0f)), 600, null);
                } else {
                    // fit the route into the area above the bottom sheet
                    float sheetHeight = sheetPeekHeight;
                    // Derives the height of the map band left visible above the sheet from
                    // sheetPeekHeight and the behavior's M field, then keeps 80% of it. Example: a
                    // peek height of 1000 and M of 0.5 give (1000 - 500) * 0.8 = 400, and offset =
                    // 100.
                    int visibleHeight = (int) ((int) (sheetHeight - bottomSheetBehavior.M * sheetHeight) * 0.8f);
                    int offset = visibleHeight / 4;
                    // This first move fits the bounds into a box that is 80% of the layout width
                    // by visibleHeight, only so that the zoom level of that fit can be read.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                            (int) (coordinatorLayout.getWidth() * 0.8f), visibleHeight, 0));
                    float zoomLevel = googleMap.getCameraPosition().zoom;
                    Point center = googleMap.getProjection().toScreenLocation(bounds.getCenter());
                    int centerY = center.y;
                    // Moves the bounds centre on screen by centerY - visibleHeight/2 - offset.
                    // With visibleHeight 400, offset 100 and centerY 900: shift = 900 - 400 + 200
                    // - 100 = 600, so the point moves to y 1500, and its map position becomes the
                    // new camera target.
                    int shift = centerY - visibleHeight + visibleHeight / 2 - offset;
                    center.set(center.x, centerY + shift);
                    LatLng target = googleMap.getProjection().fromScreenLocation(center);
                    // The projection reads above relied on the first camera. The camera then
                    // resets to a plain bounds fit and animates over 600 ms to the shifted target
                    // at the saved zoom.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(target, zoomLevel);
                    googleMap.animateCamera(update, 600, null);
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Writes "leaving" or "arriving" text, chosen by departAt, plus a space. Only that prefix is
     * bold, because the span is set before the date is appended. With a null date only the prefix
     * shows.
     */
    public final void setJourneyDateText(JourneyInfo journeyInfo, Date date) {
        View journeyPagerHeader = pagerAdapter.getPage(0);
        TextView journeyDateText = (TextView) journeyPagerHeader.findViewById(R.id.JourneyDate);
        boolean deptPrefix = journeyInfo.departAt;
        SpannableStringBuilder dateBuilder = new SpannableStringBuilder();
        dateBuilder.append(getString(deptPrefix ? R.string.leaving : R.string.arriving)).append(" ");
        dateBuilder.setSpan(
                new StyleSpan(Typeface.BOLD),
                0,
                dateBuilder.length(),
                0);
        if (date != null) {
            // The pattern gives the abbreviated weekday, two-digit day, abbreviated month and
            // 24-hour time in the default locale; the result then passes through
            // AppUtils.formatDateText.
            DateFormat dateFormat = new SimpleDateFormat("EEE dd MMM, HH:mm");
            dateBuilder.append(AppUtils.formatDateText(dateFormat.format(date)));
        }

        journeyDateText.setText(dateBuilder);
    }

    /**
     * On the details page, back first steps the sheet from collapsed or expanded to half-expanded.
     * Only from other sheet states does it return to the list page and clear selectedRoute. On the
     * list page the default back handling runs.
     */
    @Override
    public final void onBackPressed() {
        if (viewPager.getCurrentItem() == 1) {
            if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                detailsList.j0(0);
                if (pendingSheetAction != 0) {
                    // Setting sheetCollapsed to the opposite of the requested mode makes the guard
                    // in animateCameraToBounds pass, so the camera refits with the framing above
                    // the sheet.
                    sheetCollapsed = true;
                    fitSelectedRoute(false);
                }
            }
            else if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED){
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                detailsList.j0(0);
                if (pendingSheetAction != 0) {
                    // Same forcing as in the collapsed case, this time for the full padded fit.
                    sheetCollapsed = false;
                    fitSelectedRoute(true);
                }
            }
            else {
                viewPager.setCurrentItem(0, true);
                selectedRoute = -1;
            }
            pendingSheetAction = 0;
            routeMarkers.clear();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters here. Retained presenters are reattached and journeyInfo is loaded, then the
     * layout and pager are built. The lists and sheet are wired only when journeyInfo exists, and
     * the map is started last so that its callbacks find those views ready.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentActions.ACTION);
        k1.b_2.a(this).b(journeyReceiver, filter);

        // Non-null only when the activity is recreated by a configuration change; it pairs with
        // onRetainCustomNonConfigurationInstance.
        RetainedState previousState = (RetainedState) getLastCustomNonConfigurationInstance();

        if (previousState != null) {
            if (previousState.presenter != null) {
                presenter = previousState.presenter;
                // The retained presenter gets a weak reference to this new instance before
                // restore() runs, which replaces its link to the destroyed instance.
                presenter.activityRef = new WeakReference<>(this);
                presenter.restore();
            }
            if (previousState.presenterHolder != null) {
                presenterHolder = previousState.presenterHolder;
                presenterHolder.attach(this);
                presenterHolder.resume();
            }
        }

        // A fresh start reads the journey from the intent extras. A restore reads the keys written
        // by onSaveInstanceState and sets restoringState, so the route is redrawn once the map is
        // ready.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                journeyInfo = extras.getParcelable("org.calrera.journey_info");
            }
        } else {
            journeyInfo = savedInstanceState.getParcelable("journey_info");
            selectedRoute = savedInstanceState.getInt("current_route");
            sheetState = savedInstanceState.getInt("bottom_sheet");
            sheetCollapsed = savedInstanceState.getBoolean("sheet_collapsed");
            restoringState = true;
        }

        setContentView(R.layout.journey_pager);

        lifecycleHelper = new LifecycleHelper(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        p(toolbar);

        ActionBarHelper ab = n();
        ab.n0(true);
        ab.t0(R.string.choose_route);

        toolbar.setNavigationOnClickListener(
                new ViewClickListener(this, 0)
        );

        pagerAdapter = new JourneyPagerAdapter(this);
        viewPager = (ViewPager)findViewById(R.id.JourneyPager);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(new PageChangeListener(
                this, 0));

        ab = n();
        if (viewPager.getCurrentItem() == 1)
            ab.t0(R.string.result_details);
        else ab.t0(R.string.choose_route);

        if (journeyInfo != null) {
            View journeyPagerHeader = pagerAdapter.getPage(0);

            // The departure set starts with the request date; journeyInfo.date must be non-null
            // here or getTime fails.
            departureTimes.add(journeyInfo.date.getTime());
            setJourneyDateText(journeyInfo, journeyInfo.date);

            EmptyRecyclerView journeyResults = (EmptyRecyclerView) journeyPagerHeader.findViewById(R.id.JourneyResult);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(1);
            journeyResults.setLayoutManager(mLayoutManager);
            journeyResults.setHasFixedSize(true);

            final HeaderFooterItem findMoreEarlierButton;
            final HeaderFooterItem findMoreLaterButton;

            if (!journeyInfo.items.isEmpty()) {
                // Deduplication changes journeyInfo.items before the adapter sees it, so list
                // positions and selectedRoute refer to the filtered order.
                removeDuplicateJourneys(journeyInfo);
                // The earlier and later buttons are left out when the only result is a walk-only
                // journey or when there are no results; the composite adapter then holds only the
                // results section.
                if (journeyInfo.items.size() == 1 && isWalkOnly(journeyInfo.items.get(0))) {
                    findMoreEarlierButton = null;
                    findMoreLaterButton = null;
                } else {
                    findMoreEarlierButton = new HeaderFooterItem(R.layout.journey_results_header, new JourneyCallbacks(this, 3));
                    findMoreLaterButton = new HeaderFooterItem(R.layout.journey_results_footer, new JourneyCallbacks(this, 4));
                }
            } else {
                findMoreEarlierButton = null;
                findMoreLaterButton = null;
            }

            final View shadow = journeyPagerHeader.findViewById(R.id.shadow);
            // ShadowScrollListener receives this page's shadow view for the results list.
            journeyResults.j(new ShadowScrollListener(shadow, 1, this));
            resultsAdapter = new JourneyResultsAdapter(this, new JourneyCallbacks(this, 5));

            CompositeAdapter adapter;
            if (findMoreEarlierButton != null) {
                adapter = new CompositeAdapter(new SectionAdapter[]{findMoreEarlierButton, resultsAdapter, findMoreLaterButton});
            } else {
                adapter = new CompositeAdapter(new SectionAdapter[]{resultsAdapter});
            }

            resultsAdapter.setJourneyInfo(journeyInfo);
            journeyResults.setAdapter(adapter);

            View journeyDetailsPage = pagerAdapter.getPage(1);

            detailsList = (RecyclerView) journeyDetailsPage.findViewById(R.id.JourneyDetails);
            detailsList.setItemAnimator(null);
            detailsList.setNestedScrollingEnabled(true);
            detailsList.setLayoutManager(new LinearLayoutManager(1));
            detailsList.setHasFixedSize(false);
            detailsAdapter = new JourneyDetailsAdapter(
                    JourneyResultActivity.this, new DetailsActions(this));
            detailsList.setAdapter(detailsAdapter);

            coordinatorLayout = journeyDetailsPage.findViewById(R.id.journey_coord);
            bottomSheetBehavior = BottomSheetBehavior.from(coordinatorLayout.findViewById(R.id.bottomSheet));

            // The listener is added straight to the behavior's e0 list, and skipped when an equal
            // one is already there.
            SheetStateListener sheetStateListener = new SheetStateListener(this, 3);
            ArrayList sheetCallbacks = bottomSheetBehavior.e0;
            if (!sheetCallbacks.contains(sheetStateListener)) {
                sheetCallbacks.add(sheetStateListener);
            }

            coordinatorLayout.findViewById(R.id.header).setOnClickListener(
                    new ViewClickListener(this, 1)
            );
            coordinatorLayout.findViewById(R.id.my_position).setOnClickListener(
                    new ViewClickListener(this, 2)
            );

            // On restore with a chosen route, the sheet state, legs list and header are rebuilt
            // from the saved values; otherwise the sheet starts half-expanded and sheetState
            // records that.
            if (selectedRoute != -1 && restoringState) {
                bottomSheetBehavior.setState(sheetState);
                detailsAdapter.setDetails(journeyInfo.items.get(selectedRoute).detailsList);
                showRouteHeader(selectedRoute);
            } else {
                sheetState = BottomSheetBehavior.STATE_HALF_EXPANDED;
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
            }
        }

        mapView = pagerAdapter.getPage(1).findViewById(R.id.map);
        myPositionButton = pagerAdapter.getPage(1).findViewById(R.id.my_position);

        // When maps are unavailable, the map view is never created and the failure is logged.
        if (PermissionHelper.isMapsAvailable(this)) {
            mapView.onCreate(savedInstanceState);
            // A map view with zero size waits for the global layout pass before mapLaidOut is set;
            // otherwise it counts as laid out now. Either way, updateMapSettings needs both this
            // flag and the one set in onMapReady.
            if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            } else {
                mapLaidOut = true;
            }
            mapView.getMapAsync(this);
        } else {
            AppUtils.logEvent("NEARBY_MAP", "FAILURE");
        }
    }

    /**
     * The menu holding the share action is only inflated while the details page is current;
     * clearing it first keeps items from piling up across calls.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        if (viewPager.getCurrentItem() == 1) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.journey_menu, menu);
        }
        return true;
    }

    /**
     * Map and helper teardown are wrapped so that a failure there still lets the receiver be
     * unregistered and super.onDestroy run.
     */
    @Override
    public final void onDestroy() {
        if (presenter != null) presenter.release();
        try {
            mapView.onDestroy();
            lifecycleHelper.destroy();
        } catch (Exception ignore) {
        }
        k1.b_2.a(this).d(journeyReceiver);
        super.onDestroy();
    }

    /**
     * Runs once. It records the sheet height for animateCameraToBounds, removes itself, marks the
     * map as laid out and calls updateMapSettings, which proceeds only if onMapReady has already
     * run.
     */
    @Override
    public final void onGlobalLayout() {

        sheetPeekHeight = coordinatorLayout.findViewById(R.id.bottomSheet).getHeight();

        if (mapView != null)
            mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        mapLaidOut = true;

        updateMapSettings();

        bottomSheetBehavior.r = -1;
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        try {
            mapView.onLowMemory();
        } catch (Exception ignore) {
        }
    }

    /**
     * Stores the map and sets the second readiness flag; whichever of this and onGlobalLayout runs
     * last triggers the full setup in updateMapSettings.
     */
    @Override
    public final void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        mapReady = true;

        updateMapSettings();
    }

    /**
     * Every item returns true, but only menu_share does any work. It builds the text from the rows
     * in detailsAdapter, so it shares the route currently shown on the details page, and only when
     * journeyInfo has at least one item.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.menu_share) {
            AppUtils.logEvent("JOURNEY_RESULT_ACTIONBAR", "SHARE");
            if (journeyInfo != null && journeyInfo.items != null && journeyInfo.items.size() > 0) {

                // Uses the first from and to address names, which also form the subject "from ->
                // to".
                String fromName = journeyInfo.fromAddresses.get(0).name;
                String toName = journeyInfo.toAddresses.get(0).name;
                Date date = journeyInfo.date;
                boolean deptPrefix = journeyInfo.departAt;

                JourneyDetailsAdapter journeyDetailsAdapter = this.detailsAdapter;
                StringBuilder details = new StringBuilder();
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                String dateStr = dateFormat.format(c.getTime());
                details.append(getString(R.string.departure_from)).append(":\t").append(fromName).append("\n").
                        append(getString(R.string.arrival_to)).append(":\t").append(toName).append("\n").
                        append(deptPrefix ? getString(R.string.leaving) + " " : getString(R.string.arriving)+": ").append(dateStr).append("\n").
                        append("\n");
                for (int i = 0 ; i < journeyDetailsAdapter.getItemCount() ; i++) {
                    Object itemObj = journeyDetailsAdapter.items.get(i);
                    // Rows that are not JourneyDetailsItem add nothing. Stop rows give the line
                    // name, the track and any fromName. Leg rows are written by the enum ordinal
                    // of the first means, or -1 when there are none, which falls to default and
                    // writes only the trailing newline.
                    if (itemObj instanceof JourneyDetailsItem) {
                        JourneyDetailsItem item1 = (JourneyDetailsItem) itemObj;
                        JourneyInfo.JourneyItem.JourneyDetails journeyDetail = item1.details;
                        ArrayList<JourneyInfo.JourneyItem.JourneyDetails.MeansDetails> means = journeyDetail.means;
                        if (item1.isStop) {
                            String track = journeyDetail.track;
                            if (!TextUtils.isEmpty(journeyDetail.fromName)) {
                                track = track + " " + journeyDetail.fromName;
                            }
                            details.append(journeyDetail.lineName).append(" ").append(track);
                        } else {
                            int ordinal = means.isEmpty() ? -1 : means.get(0).type.ordinal();
                            ArrayList<String> remarks = journeyDetail.remarks;
                            // The platform text, when not empty, serves as the duration line;
                            // otherwise the adapter's walk or ride formatter builds that line from
                            // the leg's fields.
                            String duration = journeyDetail.platform;
                            switch (ordinal) {
                                case 15:
                                    details.append(getString(R.string.walk_to)).append(" ");
                                    details.append(journeyDetail.departureTime);
                                    if (TextUtils.isEmpty(duration)) duration = journeyDetailsAdapter.formatWalkInfo(
                                            journeyDetail.delay, journeyDetail.direction).toString().trim();
                                    details.append("\n").append(duration).append("\n");
                                    break;
                                case 18:
                                    details.append(getString(R.string.cycle_to)).append(" ");
                                    details.append(journeyDetail.departureTime);
                                    if (TextUtils.isEmpty(duration)) duration = journeyDetailsAdapter.formatWalkInfo(
                                            journeyDetail.delay, journeyDetail.direction).toString().trim();
                                    details.append("\n").append(duration).append("\n");
                                    break;
                                case 0:
                                case 4: {
                                    details.append(getString(R.string.take_simple));
                                    details.append(" ");
                                    for (JourneyInfo.JourneyItem.JourneyDetails.MeansDetails meansDetail : means) {
                                        details.append(meansDetail.name).append(" ");
                                        details.append(getString(R.string.towards)).append(" ");
                                        details.append(AppUtils.formatDirection(this, meansDetail.stopNames));
                                    }

                                    if (TextUtils.isEmpty(duration)) duration = journeyDetailsAdapter.formatRideInfo(remarks.size(), journeyDetail.direction).toString().trim();
                                    details.append("\n").append(duration).append("\n");
                                    // Remarks follow as "* " bullets with one blank line before
                                    // the first; with no remarks there is no blank line.
                                    for (int j = 0 ; j < remarks.size() ; j++) {
                                        if (j == 0) details.append("\n");
                                        details.append("* ").append(remarks.get(j)).append("\n");
                                    }
                                    break;
                                }
                                case 1:
                                case 2:
                                case 3:
                                case 12: {
                                    details.append(getString(R.string.take_simple));
                                    details.append(" ");
                                    int meansCount = means.size();
                                    if (meansCount > 0) {
                                        details.append(means.get(0).category.getLabel()).append(" ");
                                        details.append(getString(R.string.towards)).append(" ");
                                        details.append(AppUtils.formatDirection(this, means.get(0).stopNames));
                                    }
                                    // Any further means are each joined with the R.string.or text
                                    // and a line break, then their category label and direction.
                                    for (int j = 1; j < meansCount; j++) {
                                        details.append(" ").append(getString(R.string.or)).append("\n").append(
                                                means.get(j).category.getLabel()).append(" ");
                                        details.append(getString(R.string.towards)).append(" ");
                                        details.append(AppUtils.formatDirection(this, means.get(j).stopNames));
                                    }

                                    if (TextUtils.isEmpty(duration)) duration = journeyDetailsAdapter.formatRideInfo(remarks.size(), journeyDetail.direction).toString().trim();
                                    details.append("\n").append(duration).append("\n");
                                    for (int j = 0 ; j < remarks.size() ; j++) {
                                        if (j == 0) details.append("\n");
                                        details.append("* ").append(remarks.get(j)).append("\n");
                                    }
                                    break;
                                }
                                case 5:
                                case 6:
                                case 7: {
                                    int meansCount = means.size();
                                    if (meansCount > 0) {
                                        details.append(means.get(0).name).append(" ");
                                        details.append(getString(R.string.towards)).append(" ");
                                        details.append(AppUtils.formatDirection(this, means.get(0).stopNames));
                                    }
                                    for (int j = 1; j < meansCount; j++) {
                                        details.append(" ").append(getString(R.string.or_the)).append("\n").append(means.get(j).name).append(" ");
                                        details.append(getString(R.string.towards)).append(" ");
                                        details.append(AppUtils.formatDirection(this, means.get(j).stopNames));
                                    }

                                    if (TextUtils.isEmpty(duration)) duration = journeyDetailsAdapter.formatRideInfo(remarks.size(), journeyDetail.direction).toString().trim();
                                    details.append("\n").append(duration).append("\n");
                                    for (int j = 0 ; j < remarks.size() ; j++) {
                                        if (j == 0) details.append("\n");
                                        details.append("* ").append(remarks.get(j)).append("\n");
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        details.append("\n");
                    }
                }
                // A dashed separator and credit lines with the app name and link close the text.
                details.append("\n").append("-----------------------------------------------").append("\n");
                details.append(getString(R.string.directions_provided)).append(" ").append(getString(R.string.app_name)).
                        append("\n").append(getString(R.string.app_link));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,fromName+ " -> " +toName);
                sendIntent.putExtra(Intent.EXTRA_TEXT, details.toString());
                // Failures to launch the chooser are swallowed, so sharing then silently does
                // nothing.
                try {
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_journey)));
                } catch (Exception ignore) {}
            }
        }
        return true;
    }

    @Override
    public final void onPause() {
        try {
            lifecycleHelper.pause();
            mapView.onPause();
        } catch (Exception ignore) {
        }
        super.onPause();
    }

    /**
     * On a denial for PERMISSION_REQUEST_MAP, this calls AppUtils.handlePermissionDenied only when
     * the new h_2.e() reading exceeds reqtime by more than 0 and less than 500; reqtime is updated
     * after every result. Example: reqtime 1000 and a reading of 1300 differ by 300, so the
     * handler runs; a reading of 1700 differs by 700, so it does not. An empty grantResults takes
     * the else branch and requests the location.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        long time = androidx.datastore.preferences.protobuf.h_2.e();

        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if (requestCode == PERMISSION_REQUEST_MAP) {
                if (time - reqtime > 0 && time - reqtime < 500) {
                    AppUtils.handlePermissionDenied(this);
                }
            }
        } else {
            requestCurrentLocation();
        }
        reqtime = time;
    }

    /**
     * The position button's icon follows the current location permission, so a permission changed
     * while away shows on return.
     */
    @Override
    public final void onResume() {
        super.onResume();
        try {
            lifecycleHelper.resume();
            mapView.onResume();
            myPositionButton.setIconResource(AppUtils.hasLocationPermission(this) ?
                    R.drawable.ic_my_location_black_24dp : R.drawable.ic_baseline_location_disabled_24);
        } catch (Exception ignore) {
        }
    }

    /**
     * Hands the presenter and its holder to the next instance across a configuration change, where
     * onCreate picks them up.
     */
    @Override
    public final Object onRetainCustomNonConfigurationInstance() {

        RetainedState state = new RetainedState();
        state.presenterHolder = presenterHolder;
        state.presenter = presenter;

        return state;
    }

    /**
     * These keys must match the ones onCreate reads back. The map's own state is saved first, and
     * a failure there does not stop the rest.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        try {
            mapView.onSaveInstanceState(outState);
        } catch (Exception ignore) {
        }
        outState.putInt("current_route", selectedRoute);
        outState.putParcelable("journey_info", journeyInfo);
        outState.putInt("bottom_sheet", sheetState);
        outState.putBoolean("sheet_collapsed", sheetCollapsed);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        try {
            mapView.onStart();
        } catch (Exception ignore) {
        }
    }

    @Override
    public final void onStop() {
        try {
            mapView.onStop();
        } catch (Exception ignore) {
        }
        super.onStop();
    }

    /**
     * Needs a map. A cached lastLocation moves the camera directly. Otherwise, with location
     * permission, it requests the fused provider's last location with JourneyCallbacks(this, 0) as
     * a success listener scoped to this activity. Without permission nothing happens.
     */
    public final void requestCurrentLocation() {
        if (googleMap != null) {
            if (lastLocation == null) {
                if (AppUtils.hasLocationPermission(this)) {
                    //noinspection MissingPermission
                    LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(this, new JourneyCallbacks(this, 0));
                }
            } else {
                moveCameraToLocation(lastLocation);
            }
        }
    }

    /**
     * Two readiness flags, set by onGlobalLayout and onMapReady; updateMapSettings proceeds only
     * when both are true, and then sets mapDrawn.
     */
    public boolean mapLaidOut = false;
    public boolean mapReady = false;
    public boolean mapDrawn = false;

    /**
     * Returns at once if the activity is finishing. Once the map exists, is laid out and is ready,
     * it applies the night style when night mode is on, turns off all gestures except rotation,
     * sets padding, enables the location layer if either location permission is granted, and
     * installs click listeners.
     */
    public final void updateMapSettings() {

        if (this.isFinishing()) {
            return;
        }

        if (googleMap != null && mapLaidOut && mapReady) {

            if (googleMap != null) {

                try {
                    if (AppUtils.isNightMode(this)) {
                        googleMap.setMapStyle(
                                MapStyleOptions.loadRawResourceStyle(
                                        this, R.raw.mapstyle_night));
                    }
                } catch (Exception ignore) {}

                googleMap.setIndoorEnabled(false);

                UiSettings uiSettings = googleMap.getUiSettings();
                // All gestures are turned off first and rotation is turned back on afterwards; the
                // reverse order would leave rotation off.
                uiSettings.setAllGesturesEnabled(false);

                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setRotateGesturesEnabled(true);

                int horizontalPadding = AppUtils.dpToPx(this,8);
                // Padding is 32dp on the left and right and 8dp on the top and bottom.
                googleMap.setPadding(
                        AppUtils.dpToPx(this,32),
                        horizontalPadding,
                        AppUtils.dpToPx(this,32),
                        AppUtils.dpToPx(this,8));

                if (ColorCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED ||
                        ColorCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                }

                // The built-in location button stays off; the screen's own my_position button is
                // used instead.
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);

                googleMap.setOnMapClickListener(new JourneyCallbacks(this, 1));
            }

            // For the restore redraw, sheetCollapsed is flipped before drawing so that the guard
            // in animateCameraToBounds passes and then sets it back to the saved value. Example: a
            // saved true gives zoom true and the field becomes false; the guard sees false !=
            // true, moves the camera and stores true again.
            if (restoringState) {
                if (selectedRoute != -1) {
                    boolean zoom = sheetCollapsed;
                    sheetCollapsed = !sheetCollapsed;
                    drawRouteOnMap(journeyInfo.items.get(selectedRoute).detailsList, zoom);
                }
                restoringState = false;
            }

            googleMap.setOnMarkerClickListener(new JourneyCallbacks(this, 2));
            mapDrawn = true;
        }
    }

    /**
     * Centres on the location at zoom 15 with an animation; a null location is ignored and map
     * errors are swallowed.
     */
    public final void moveCameraToLocation(Location location) {
        if (location != null) {
            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
            try {
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(position, 15);
                googleMap.animateCamera(update);
            } catch (Exception ignore) {
            }
        }
    }
}
