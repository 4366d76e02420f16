/*
 * Answers stop, station and route queries from the local SQLite database inherited from
 * AbstractStopInfoRetriever. Each query calls openDatabase, checks getDatabase for null, runs a
 * raw query and maps cursor columns by position into StopDetails, StopLocation or LineDirection
 * objects. Exceptions go to AppUtils.reportError, and the method returns whatever it had built, so
 * callers get null or empty results rather than exceptions. searchNearby finds stops in a bounding
 * box and then filters them by true distance. searchByLines turns the route lists of those stops
 * into RouteInfo entries, trying TflDataRetriever online first and falling back to stored
 * directions. getStopInfos closes the database itself; after the other queries the caller closes
 * it, as StopActionHandler does after getStopDetails.
 */
package org.calrera;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.location.Location;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.ServiceLocator;
import org.calrera.utils.GeoBounds;

public class DatabaseStopRetriever extends AbstractStopInfoRetriever {

    /**
     * Used for string resources in getStopTypeNames and for the current language in searchByLines.
     */
    private Context context;

    /**
     * Maps the numeric stop type stored in the database to a mode name; the static block fills
     * keys 0 to 4, and get returns null for any other key.
     */
    public static final SparseArray<String> transportModes = new SparseArray<>();

    private DatabaseStopRetriever(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The constructor is private, so instances are made only through this factory.
     */
    public static DatabaseStopRetriever create(Context context) {
        return new DatabaseStopRetriever(context);
    }

    static {
        transportModes.put(0, "bus");
        transportModes.put(1, "tube");
        transportModes.put(3, "overground");
        transportModes.put(4, "dlr");
        transportModes.put(2, "rail");
    }

    /**
     * Looks up one stop by id in stop_info. Columns are read by position: 1 code, 2 name, 3
     * indicator, 4 and 5 coordinates, 6 towards, 7 routes and 8 type. If several rows match, each
     * pass replaces stopDetails, so the last row wins. The result is null when no row matches or
     * the database is unavailable.
     */
    @Override
    public StopDetails getStopDetails(String stopId) {
        AppUtils.noOp();
        StopDetails stopDetails = null;
        try {
            this.openDatabase();
            if (this.getDatabase() != null) {
                Cursor cursor = this.getDatabase().rawQuery("select * from stop_info where id=?", new String[]{stopId});

                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        stopDetails = new StopDetails();
                        stopDetails.stopCode = cursor.getString(1);
                        stopDetails.name = cursor.getString(2);
                        stopDetails.indicator = cursor.getString(3);
                        stopDetails.latitude = cursor.getDouble(4);
                        stopDetails.longitude = cursor.getDouble(5);
                        stopDetails.routes = cursor.getString(7);
                        stopDetails.towards = cursor.getString(6);
                        // The type column is read as a string and parsed, so a non-numeric value
                        // throws into the catch below.
                        stopDetails.stopType = Integer.parseInt(cursor.getString(8));
                        // displayRoutes starts out as the same value as routes.
                        stopDetails.displayRoutes = stopDetails.routes;
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            AppUtils.reportError(e);
        }

        return stopDetails;
    }

    /**
     * Runs a two-step name search. First, the full-text table stations_info_fts yields codes for
     * names matching the prefix term. Then stations_info is queried for those codes, keeping only
     * names that also contain the input somewhere. For example, with input "bank", up to five
     * codes such as 12 and 40 build "(12,40)", and the second query adds name like "%bank%".
     */
    @Override
    public ArrayList<StopLocation> getStopsByName(String s) {
        ArrayList<StopLocation> stopLocations = new ArrayList<>();
        try {
            this.openDatabase();
            if (this.getDatabase() != null) {
                final int maxcount = 5;
                // The appended * turns the input into a full-text prefix query, so "ban" also
                // matches words that start with "ban".
                Cursor cursor = this.getDatabase().rawQuery("select code from stations_info_fts where name match ?", new String[]{s + "*"});
                StringBuilder stringBuilder = new StringBuilder();
                if (cursor.moveToFirst() && cursor.getCount()>0) {
                    stringBuilder.append("(");
                    // At most maxcount (5) codes are collected; each is followed by a comma, and
                    // the last comma is removed below.
                    for (int count=0; !cursor.isAfterLast() && count < maxcount; count++) {
                        stringBuilder.append(cursor.getInt(0));
                        stringBuilder.append(",");
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                // An empty builder means the full-text query found nothing, so the second query is
                // skipped and the list stays empty.
                if (stringBuilder.length()>0) {
                    stringBuilder.deleteCharAt(stringBuilder.length()-1);
                    stringBuilder.append(")");
                    // Only the integers read with getInt are concatenated into the SQL, while the
                    // user's text stays a bound parameter.
                    Cursor cursor2 = this.getDatabase().rawQuery("select code,name,type,lat,long from stations_info where code in " + stringBuilder.toString()+" and name like ?", new String[]{"%" + s + "%"});

                    if (cursor2.moveToFirst()) {
                        int count = 0;
                        while (!cursor2.isAfterLast()) {
                            StopLocation stopLocation = new StopLocation();

                            // As assigned here, stopName receives the numeric code and stopId
                            // receives the name column.
                            stopLocation.stopName = Integer.toString(cursor2.getInt(0));
                            stopLocation.stopId = cursor2.getString(1);
                            stopLocation.stopType = Integer.parseInt(cursor2.getString(2));
                            stopLocation.latitude = cursor2.getDouble(3);
                            stopLocation.longitude = cursor2.getDouble(4);
                            // count keeps rising after maxcount, but only the first five rows are
                            // added.
                            if (count < maxcount) {
                                stopLocations.add(stopLocation);
                            }
                            cursor2.moveToNext();
                            count++;
                        }
                    }
                    cursor2.close();
                }
            }
        } catch (Exception e) {
            AppUtils.reportError(e);
        }

        return stopLocations;
    }

    /**
     * Builds a new map on every call, from mode indices 0 to 8 to key strings.
     */
    @Override
    public SparseArray<String> getRouteNames() {
        SparseArray<String> modeNames = new SparseArray<>();
        modeNames.put(0, "journey_bus");
        modeNames.put(1, "journey_under");
        modeNames.put(2, "journey_rail");
        modeNames.put(3, "journey_over");
        modeNames.put(4, "journey_dlr");
        modeNames.put(5, "journey_cable");
        modeNames.put(6, "journey_river");
        modeNames.put(7, "journey_tfl_rail");
        modeNames.put(8, "journey_tram");
        return modeNames;
    }

    /**
     * Returns the stops within radiusMeters of latLng. A bounding box of that radius, in
     * kilometres on a sphere of 6371.01 km (the Earth's radius), limits the SQL query, and each
     * row's exact distance from Location.distanceBetween is then checked against the radius. For
     * example, with 500 m, a stop in a box corner 620 m away is dropped and one 300 m away is kept
     * with distance 300. routes is always left empty here.
     */
    @Override
    public NearbySearchResult searchNearby(LatLng latLng, int radiusMeters) {
        AppUtils.noOp();

        ArrayList<LineDirection> stopIdLines = new ArrayList<>();
        // One array is reused for every row, because distanceBetween writes its result into index
        // 0.
        float distance[] = new float[1];

        GeoBounds[] geoBounds = GeoBounds.fromDegrees(latLng.latitude,latLng.longitude).boundingCoordinates(radiusMeters / 1000.0f, 6371.01);
        // When the box crosses the 180° meridian, its west edge has a larger longitude than its
        // east edge, so the longitude test needs OR; with AND, no longitude could satisfy both
        // bounds.
        boolean crossedAntiMeridian = geoBounds[0].getLongitudeInRadians() > geoBounds[1].getLongitudeInRadians();
        final String sql = "SELECT * FROM stop_info WHERE (lat >= "
                + "?" + " AND lat <= " + "?"
                + ") AND (long >= ?" + (crossedAntiMeridian ? " OR" : " AND") + " long <= ?)";
        // The order matches the four placeholders: minimum latitude, maximum latitude, minimum
        // longitude, maximum longitude.
        String boundsString[] = new String[]{
                Double.toString(geoBounds[0].getLatitude()),
                Double.toString(geoBounds[1].getLatitude()),
                Double.toString(geoBounds[0].getLongitude()),
                Double.toString(geoBounds[1].getLongitude())
        };
        Cursor cursor = null;
        try {
            this.openDatabase();
            if (this.getDatabase() != null) {
                cursor = this.getDatabase().rawQuery(sql, boundsString);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        double latB = cursor.getDouble(4);
                        double longB = cursor.getDouble(5);
                        Location.distanceBetween(latLng.latitude, latLng.longitude, latB, longB, distance);
                        if (distance.length > 0) {
                            // The distance is truncated to whole metres, so 499.9 m becomes 499
                            // and counts inside a 500 m radius, while exactly 500 fails the strict
                            // less-than.
                            int distanceB = (int) distance[0];
                            if (distanceB < radiusMeters) {
                                LineDirection lineDirection = new LineDirection();
                                lineDirection.setDistance(distanceB);
                                // The name is lowercased and then title-cased for display.
                                lineDirection.setName(AppUtils.toTitleCase(cursor.getString(2).toLowerCase()));
                                lineDirection.setStopId(Integer.toString(cursor.getInt(0)));
                                lineDirection.setStopType(cursor.getInt(8));
                                lineDirection.setRoutes(cursor.getString(7));
                                lineDirection.setTowards(cursor.getString(6));
                                lineDirection.setIndicator(cursor.getString(3));
                                lineDirection.setLatitude(latB);
                                lineDirection.setLongitude(longB);
                                stopIdLines.add(lineDirection);
                            }
                        }
                        cursor.moveToNext();
                    }

                }
            }

        } catch (Exception e) {
            AppUtils.reportError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        NearbySearchResult nearbySearchResult = new NearbySearchResult();
        nearbySearchResult.lineDirections = stopIdLines;
        nearbySearchResult.routes = new ArrayList<>();
        return nearbySearchResult;
    }

    /**
     * Only bus stops and routes get a label; any other StopType has no entry.
     */
    @Override
    public HashMap<StopType, String> getStopTypeNames() {
        HashMap<StopType, String> stopTypeNames = new HashMap<>();
        stopTypeNames.put(StopType.BUS_STOP,context.getString(R.string.nearby_bus_stops));
        stopTypeNames.put(StopType.ROUTE,context.getString(R.string.nearby_routes));
        return stopTypeNames;
    }

    /**
     * Collects the routes that serve the bus stops (type 0) in lines, keeping for each route the
     * smallest distance among the stops that serve it. It then fetches each route's destinations.
     * For example, stop A at 120 m serving "25,86" and stop B at 80 m serving "86" give {25:120,
     * 86:80}. Each RouteInfo gets the route id, the destination names in stopIds and that distance
     * in direction, and the list is sorted with RouteInfoComparator.
     */
    @Override
    public NearbySearchResult searchByLines(ArrayList<LineDirection> lines) {
        NearbySearchResult result = new NearbySearchResult();
        result.routes = new ArrayList<>();
        HashMap<String, Integer> lineStops = new HashMap<>();
        for (int count = 0; count < lines.size(); count++) {
            LineDirection lineDirection = lines.get(count);
            switch (lineDirection.getStopType()) {
                case 0:
                    addRouteDirection(lineDirection.getRoutes(), lineDirection.getDistance(), lineStops);
                    break;
                default:
                    break;
            }
        }
        ArrayList<String> lines_list = new ArrayList<>(lineStops.keySet());
        if (lines_list.size() > 0) {
            HashMap<String, ArrayList<LineDirection>> arrivals = null;
            TflDataRetriever tflDataRetriever = (TflDataRetriever) ServiceLocator.getInstance().getDataRetriever();
            try {
                AppUtils.logMessage("getting destinations from inet");
                // 4000 is passed for both timeouts so that the online lookup cannot hold up the
                // list for long.
                tflDataRetriever.setTimeouts(4000, 4000);
                arrivals = tflDataRetriever.getLineDirections(lines_list, AppUtils.currentLanguage(context));
            } catch (RetrieverException e) {
                AppUtils.reportError(e);
            } finally {
                // release runs in finally, so it happens whether the lookup succeeds or throws.
                tflDataRetriever.release();
            }
            // A null or empty online result falls back to the directions stored in the database
            // for the same route ids.
            if (arrivals == null || arrivals.size() <= 0) {
                AppUtils.logMessage("getting destination from db");
                arrivals = tflDataRetriever.findRouteDirectionsByIds(lines_list);
            }
            Iterator iterator = arrivals.keySet().iterator();
            while (iterator.hasNext()) {
                String line = (String) iterator.next();
                ArrayList<LineDirection> lineDestinations = arrivals.get(line);
                RouteInfo routeInfo = new RouteInfo();
                routeInfo.routeId = line;
                for (LineDirection lineDestination : lineDestinations) {
                    routeInfo.stopIds.add(lineDestination.getDestinationName());
                }
                // direction receives the smallest distance recorded in lineStops, not a compass
                // heading.
                routeInfo.direction = lineStops.get(line);
                result.routes.add(routeInfo);
            }
            Collections.sort(result.routes, new RouteInfoComparator(this));
        }
        return result;
    }

    /**
     * Fetches several stops at once, keyed by id as a decimal string. One ? placeholder is built
     * per id, so ["101","205"] gives "(?,?)" with both ids as bound arguments. Rows are mapped by
     * the same column positions as in getStopDetails. The database is closed in finally.
     */
    @Override
    public HashMap<String, StopDetails> getStopInfos(Collection<String> stopIds) {
        HashMap<String, StopDetails> stopInfos = new HashMap<>();
        try {
            String stopIdsJoined = "(";
            String[] stopIdArgs = new String[stopIds.size()];
            int argIndex = 0;
            for (Iterator<String> it = stopIds.iterator(); it.hasNext();) {
                stopIdArgs[argIndex++] = it.next();
                stopIdsJoined += "?";
                if (it.hasNext()) {
                    stopIdsJoined+=",";
                }
            }
            stopIdsJoined += ")";
            this.openDatabase();
            if (this.getDatabase() != null) {
                Cursor cursor = this.getDatabase().rawQuery("select * from stop_info where id in " + stopIdsJoined, stopIdArgs);

                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        StopDetails newInfo = new StopDetails();
                        stopInfos.put(Integer.toString(cursor.getInt(0)), newInfo);
                        newInfo.stopCode = cursor.getString(1);
                        newInfo.name = cursor.getString(2);
                        newInfo.indicator = cursor.getString(3);
                        newInfo.latitude = cursor.getDouble(4);
                        newInfo.longitude = cursor.getDouble(5);
                        newInfo.routes = cursor.getString(7);
                        newInfo.towards = cursor.getString(6);
                        newInfo.stopType = Integer.parseInt(cursor.getString(8));
                        newInfo.displayRoutes = newInfo.routes;
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            AppUtils.reportError(e);
        } finally {
            this.close();
        }
        return stopInfos;
    }

    /**
     * Looks up stations_info by its naptan column. Position 2 goes to stopId, position 0 (as a
     * string) goes to stopName, and the type is read from position 5. The result is null when no
     * row matches, and the last matching row wins.
     */
    @Override
    public StopLocation getStopLocation(String stopId) {
        StopLocation stopLocation = null;
        this.openDatabase();
        if (this.getDatabase() != null) {
            try {
                Cursor cursor = this.getDatabase().rawQuery("select * from stations_info where naptan=?", new String[]{stopId});
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        stopLocation = new StopLocation();
                        stopLocation.stopId = cursor.getString(2);
                        stopLocation.latitude = cursor.getDouble(3);
                        stopLocation.longitude = cursor.getDouble(4);
                        stopLocation.stopName = Integer.toString(cursor.getInt(0));
                        stopLocation.stopType = Integer.parseInt(cursor.getString(5));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            } catch (Exception e) {
                AppUtils.reportError(e);
            }
        }
        return stopLocation;
    }

    /**
     * Returns the stop-type codes for a category: bus stops and routes use 0, and stations use 3
     * and 4 (overground and dlr in transportModes); any other StopType gives null.
     */
    @Override
    public int[] getIdsByType(StopType stopType) {
        int[] ids = null;
        switch (stopType) {
            case BUS_STOP:
                ids = new int[]{
                        0
                };
                break;
            case STATIONS: ids = new int[] {3,4};
                break;
            case ROUTE:
                ids = new int[]{
                        0
                };
                break;
            default:
                break;
        }
        return ids;
    }

    /**
     * Builds search suggestions by merging three queries into one cursor, in this order. First, up
     * to 10 routes whose name starts with the input (type 2). Second, up to 30 stops whose id, as
     * text, starts with it (type 1). Third, up to 30 stops whose name starts with it or contains a
     * word starting with it (type 3). Every row carries the input as a column, and stop rows show
     * "(indicator) name". Each query has its own try, so one failure does not drop the others, and
     * null is returned when no cursor was obtained.
     */
    @Override
    public Cursor queryRaw(String input, int limit) {
        ArrayList<Cursor> cursors = new ArrayList<>();
        MergeCursor mergeCursor = null;
        this.openDatabase();
        if (getDatabase() != null) {
            final String inputLower = input;
            try {
                Cursor cursor = getDatabase().rawQuery("select 2 as type, route as _id, stops, ? as input from route_info where route like ? " +
                        "group by _id limit 10", new String[]{inputLower, inputLower + "%"});
                cursors.add(cursor);
            } catch (Exception e) {
                AppUtils.reportError(e);
            }
            try {
                Cursor cursor = getDatabase().rawQuery("select 1 as type, id as _id,  '(' || indicator || ') ' || name," +
                        "? as input from stop_info where CAST(id as TEXT) like ? limit 30", new String[]{inputLower, inputLower + "%"});
                cursors.add(cursor);
            } catch (Exception e) {
                AppUtils.reportError(e);
            }
            try {
                Cursor cursor = getDatabase().rawQuery("select 3 as type, id as _id, '(' || indicator || ') ' || name, " +
                        "? as input from stop_info where name like ? or name like ? limit 30",
                        new String[]{inputLower, inputLower + "%", "% " + inputLower + "%"});
                cursors.add(cursor);


            } catch (Exception e) {
                AppUtils.reportError(e);
            }
        }
        if (cursors.size() > 0) {
            mergeCursor = new MergeCursor(cursors.toArray(new Cursor[cursors.size()]));
        }
        return mergeCursor;
    }

    /**
     * Splits a comma-separated route list and records each route with the smaller of its stored
     * value and direction; an equal value also overwrites. An empty string is ignored. For
     * example, "25,86" with 80 applied to {86:120} gives {25:80, 86:80}.
     */
    private void addRouteDirection(String line, int direction, HashMap<String, Integer> lineStops) {
        if (line.length() > 0) {
            try {
                String[] stops = TextUtils.split(line, ",");
                for (int count = 0; count < stops.length; count++) {
                    if (!lineStops.containsKey(stops[count])) {
                        lineStops.put(stops[count], direction);
                    } else if (direction <= lineStops.get(stops[count])) {
                        lineStops.put(stops[count], direction);
                    }
                }
            } catch (Exception e) {
                AppUtils.reportError(e);
            }
        }
    }

}
