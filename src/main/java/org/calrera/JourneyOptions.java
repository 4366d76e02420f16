/*
 * Holds journey-planning settings: two integer choices and ten transport-mode flags, with every
 * mode on by default. Neither method reads this object's own fields. Each gets a JourneyOptions
 * from OptionsProvider(26) and casts it. One copies those values into a Bundle, and the other
 * counts how many of its modes are off.
 */
package org.calrera;

import android.os.Bundle;

import options.OptionsProvider;

public final class JourneyOptions {

    /**
     * routeType and stepType are plain ints, so they start at 0 until assigned.
     */
    public int routeType;
    public int stepType;
    /**
     * All ten mode flags start true, so a fresh instance allows every transport mode.
     */
    public boolean tube = true;
    public boolean bus = true;
    public boolean dlr = true;
    public boolean river = true;
    public boolean tram = true;
    public boolean airline = true;
    public boolean overground = true;
    public boolean rail = true;
    public boolean coach = true;
    public boolean elizabeth = true;

    /**
     * Keys match the field names, except elizabeth, which goes under "tflrail", the key that
     * JourneyOptionsActivity and the retriever read. Values come from the instance returned by
     * OptionsProvider(26), not from this object's own fields.
     */
    public Bundle getOptionsAsBundle() {
        Bundle b = new Bundle();
        // The cast throws ClassCastException if the provider returns anything other than a
        // JourneyOptions.
        JourneyOptions options = (JourneyOptions) new OptionsProvider(26).get();
        b.putInt("routeType", options.routeType);
        b.putInt("stepType", options.stepType);
        b.putBoolean("tube", options.tube);
        b.putBoolean("bus", options.bus);
        b.putBoolean("dlr", options.dlr);
        b.putBoolean("river", options.river);
        b.putBoolean("tram", options.tram);
        b.putBoolean("airline", options.airline);
        b.putBoolean("overground", options.overground);
        b.putBoolean("rail", options.rail);
        b.putBoolean("coach", options.coach);
        b.putBoolean("tflrail", options.elizabeth);
        return b;
    }

    public int countChangedOptions() {
        // Fields set on this instance do not affect the count, because only the provider's
        // instance is read.
        JourneyOptions originalJourneyOptions = (JourneyOptions) new OptionsProvider(26).get();
        // The result ranges from 0 to 10, and routeType and stepType are ignored. For example,
        // with bus and coach false and the rest true it returns 2.
        int activeModes = 0;
        // counts the transport modes that are switched off
        activeModes += originalJourneyOptions.tube ? 0 : 1;
        activeModes += originalJourneyOptions.bus ? 0 : 1;
        activeModes += originalJourneyOptions.dlr ? 0 : 1;
        activeModes += originalJourneyOptions.river ? 0 : 1;
        activeModes += originalJourneyOptions.tram ? 0 : 1;
        activeModes += originalJourneyOptions.airline ? 0 : 1;
        activeModes += originalJourneyOptions.overground ? 0 : 1;
        activeModes += originalJourneyOptions.rail ? 0 : 1;
        activeModes += originalJourneyOptions.coach ? 0 : 1;
        activeModes += originalJourneyOptions.elizabeth ? 0 : 1;
        return activeModes;
    }
}
