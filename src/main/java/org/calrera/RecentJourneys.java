/*
 * Keeps recently planned journeys, newest first and capped at fourteen, persisted as a JSON array
 * string under one key in the default shared preferences. The constructor loads the list.
 * updateAddresses, clear and remove each save it back at once, and add does so when it actually
 * adds. Each entry is a pair of journey addresses, stored as normalized address text, an optional
 * alternate address and a type code. getEntries hands out a new list, but the entry objects in it
 * are the stored ones.
 */
package org.calrera;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.calrera.data.DataRetriever.JourneyPlannerInput;
import org.calrera.data.DataRetriever.JourneyPlannerInput.AddressType;

public class RecentJourneys {

    private ArrayList<Entry> entries = new ArrayList<>();
    private final int maxEntries = 14;
    private Context context = null;

    /**
     * Two journeys match only when both from and to are equal under JourneyAddress.equals.
     */
    private boolean contains(Entry entry) {
        for (Entry e : entries) {
            boolean from = e.from.equals(entry.from);
            if (!from) continue;
            boolean to = e.to.equals(entry.to);
            if (from && to) {
                return true;
            }
        }
        return false;
    }

    private void load() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as an empty array, so a first run loads no entries.
        String ans = prefs.getString("recentJourneys", "[]");

        // A malformed record ends the load at that point and is reported; entries read before it
        // stay in the list.
        try {
            JSONArray array = new JSONArray(ans);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                JourneyPlannerInput.JourneyAddress from = new JourneyPlannerInput.JourneyAddress();
                JourneyPlannerInput.JourneyAddress to = new JourneyPlannerInput.JourneyAddress();
                // from and to are required; a record missing either throws JSONException and ends
                // the load.
                from.address = (String) obj.get("from");
                to.address = (String) obj.get("to");
                if (obj.has("alt_from")) {
                    from.altAddress = (String) obj.get("alt_from");
                }
                if (obj.has("alt_to")) {
                    to.altAddress = (String) obj.get("alt_to");
                }
                if (obj.has("from_type")) {
                    AddressType type = AddressType.fromCode(obj.getInt("from_type"));
                    from.type = type;
                    // A saved current-position origin comes back as plain coordinates.
                    if (type == AddressType.MY_POS) {
                        from.type = AddressType.COORDS;
                    }
                    if (type == AddressType.LIST_ID) {
                        //we don't have the id (it's not saved)
                        from.type = AddressType.TEXT;
                    }
                }
                if (obj.has("to_type")) {
                    AddressType type = AddressType.fromCode(obj.getInt("to_type"));
                    to.type = type;
                    if (type == AddressType.MY_POS) {
                        to.type = AddressType.COORDS;
                    }
                    if (type == AddressType.LIST_ID) {
                        //we don't have the id (it's not saved)
                        to.type = AddressType.TEXT;
                    }
                }
                entries.add(new Entry(from, to));
                AppUtils.logMessage("from :" + from + " to " + to);
            }
        }
        catch (JSONException err) {
            AppUtils.reportError(err);
        }
    }

    /**
     * Addresses are normalized before writing, types are always written, and alternates only when
     * set; commit writes synchronously on the calling thread.
     */
    private void save() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            JSONArray array = new JSONArray();
            for (Entry e : entries) {
                JourneyPlannerInput.JourneyAddress from = e.from;
                JourneyPlannerInput.JourneyAddress to = e.to;
                JSONObject obj = new JSONObject();
                obj.put("from", normalizeAddress(from.address));
                obj.put("to", normalizeAddress(to.address));
                if (from.altAddress != null) {
                    obj.put("alt_from", from.altAddress);
                }
                if (to.altAddress != null) {
                    obj.put("alt_to", to.altAddress);
                }
                // Both addresses must have a non-null type here, or getCode cannot be called.
                obj.put("from_type", from.type.getCode());
                obj.put("to_type", to.type.getCode());

                array.put(obj);
            }
            prefs.edit().putString("recentJourneys", array.toString()).commit();
        }
        catch (JSONException err) {
            AppUtils.reportError(err);
        }
    }

    /**
     * Duplicates are ignored and trigger no save. Under the cap, the entry goes to the front. At
     * the cap, the oldest (last) entry is dropped first: with 14 entries the 14th is removed and
     * the new one becomes first, keeping the count at 14.
     */
    public void add(Entry entry) {
        if  (!contains(entry)) {
            if (entries.size() < maxEntries) {
                entries.add(0, entry);
            }
            else {
                ArrayList<Entry> list = new ArrayList<>();
                entries.remove(entries.size()-1);
                list.addAll(entries);
                list.add(0, entry);
                entries.clear();
                entries = list;
            }
            save();
        }
    }

    /**
     * Returns a copy, so callers cannot resize or reorder the stored list, though the entries are
     * shared.
     */
    public ArrayList<Entry> getEntries() {
        return new ArrayList<>(entries);
    }

    public RecentJourneys(Context context) {
        this.context = context;
        load();
    }

    public static class Entry {
        public Entry(JourneyPlannerInput.JourneyAddress from, JourneyPlannerInput.JourneyAddress to) {
            this.from = from;
            this.to = to;
        }
        public JourneyPlannerInput.JourneyAddress from = null;
        public JourneyPlannerInput.JourneyAddress to = null;
    }

    /**
     * Rewrites every entry whose from or to has the given type with the saved address. Coordinates
     * are stored in altAddress as "lat,lon", so 51.5 and -0.12 give "51.5,-0.12"; without
     * coordinates altAddress is cleared. When from matches, to is not checked in that entry.
     */
    public void updateAddresses(AddressType addressType, AppUtils.SavedAddress savedAddress) {
        for (Entry entry : entries) {
            if (entry.from.type == addressType) {
                entry.from.address = savedAddress.address;
                if (savedAddress.hasCoordinates()) {
                    entry.from.altAddress = Double.toString(savedAddress.latitude) + "," + Double.toString(savedAddress.longitude);
                } else {
                    entry.from.altAddress = null;
                }
            }
            else if  (entry.to.type == addressType) {
                entry.to.address = savedAddress.address;
                if (savedAddress.hasCoordinates()) {
                    entry.to.altAddress = Double.toString(savedAddress.latitude) + "," + Double.toString(savedAddress.longitude);
                } else {
                    entry.to.altAddress = null;
                }
            }
        }
        save();
    }

    public void clear() {
        entries.clear();
        save();
    }

    /**
     * position must be a valid index, or the list removal throws before anything is saved.
     */
    public void remove(int position) {
        entries.remove(position);
        save();
    }

    /**
     * Trims the text, collapses whitespace runs to one space and leaves one space after a comma
     * followed by whitespace: "  1  High St,   London " becomes "1 High St, London". A comma with
     * no following space is left as is.
     */
    private static String normalizeAddress(String s) {
        return s.trim().replaceAll("\\s+", " ").replaceAll(",\\s+", ", ");
    }

}
