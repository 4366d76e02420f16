/*
 * Builds a table that turns each TransportMode's ordinal into a fixed number from 1 to 19, so a
 * switch can branch on these numbers rather than on ordinals. The static block fills it once, when
 * the class is first initialized. The array is sized by values().length, so every ordinal has a
 * slot, and a mode not assigned here keeps the default 0. Each write sits in its own try, so a
 * NoSuchFieldError for a constant absent at run time skips only that entry.
 */
package org.calrera;

class TransportModeSwitchMap {

    // Maps each transport mode's ordinal to its case index in switch statements.
    static final int[] $SwitchMap$org$calrera$TflDataRetriever$TransportMode = new int[TflDataRetriever.TransportMode.values().length];

    static {
        // Catching the error per entry rather than around the whole block keeps one absent
        // constant from leaving every later slot at 0.
        try {
            // If FOOT_PATH's ordinal is 0, slot 0 becomes 1, and a lookup for FOOT_PATH yields 1.
            $SwitchMap$org$calrera$TflDataRetriever$TransportMode[TflDataRetriever.TransportMode.FOOT_PATH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$org$calrera$TflDataRetriever$TransportMode[TflDataRetriever.TransportMode.REPLACEMENT_BUS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$org$calrera$TflDataRetriever$TransportMode[TflDataRetriever.TransportMode.REGIONAL_BUS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$org$calrera$TflDataRetriever$TransportMode[TflDataRetriever.TransportMode.BUS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$org$calrera$TflDataRetriever$TransportMode[TflDataRetriever.TransportMode.NATIONAL_RAIL.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$org$calrera$TflDataRetriever$TransportMode[TflDataRetriever.TransportMode.DOCKLANDS_RAILWAY.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$org$calrera$TflDataRetriever$TransportMode[TflDataRetriever.TransportMode.OVERGROUND.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            // The numbers follow the order of these statements, not the enum's declaration order,
            // so UNDERGROUND gets 8 whatever its ordinal is.
            $SwitchMap$org$calrera$TflDataRetriever$TransportMode[TflDataRetriever.TransportMode.UNDERGROUND.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$org$calrera$TflDataRetriever$TransportMode[TflDataRetriever.TransportMode.EMIRATES_AIRLINE.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$org$calrera$TflDataRetriever$TransportMode[TflDataRetriever.TransportMode.COACH.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$org$calrera$TflDataRetriever$TransportMode[TflDataRetriever.TransportMode.RIVER_SERVICE.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$org$calrera$TflDataRetriever$TransportMode[TflDataRetriever.TransportMode.TRAM.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$org$calrera$TflDataRetriever$TransportMode[TflDataRetriever.TransportMode.TFL_RAIL.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$org$calrera$TflDataRetriever$TransportMode[TflDataRetriever.TransportMode.TRANSIT_ON_DEMAND.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$org$calrera$TflDataRetriever$TransportMode[TflDataRetriever.TransportMode.KEEP_SITTING.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$org$calrera$TflDataRetriever$TransportMode[TflDataRetriever.TransportMode.SECURE_CONNECTION.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$org$calrera$TflDataRetriever$TransportMode[TflDataRetriever.TransportMode.BIKE_RIDE.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$org$calrera$TflDataRetriever$TransportMode[TflDataRetriever.TransportMode.BIKE_ALONG.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            // BIKE takes 19, the highest number; no two listed modes share a number, so each
            // nonzero value picks out exactly one mode.
            $SwitchMap$org$calrera$TflDataRetriever$TransportMode[TflDataRetriever.TransportMode.BIKE.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
    }
}
