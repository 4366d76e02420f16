/*
 * Lookup tables that map enum ordinals to small case numbers: MenuAction TIMETABLE, MAP and
 * REFRESH go to 1, 2 and 3, and BroadcastType SHOW_ARRIVALS_COMPLETE goes to 1. Every other slot
 * stays 0.
 */
package org.calrera;

class EnumSwitchMaps2 {

    /**
     * Each table is sized from values(), so it has one slot per constant of its enum.
     */
    static final int[] $SwitchMap$org$calrera$BusRoutesActivity$MenuAction =
            new int[BusRoutesActivity.MenuAction.values().length];
    static final int[] $SwitchMap$org$calrera$BroadcastHelper$BroadcastType;
    static {
        // A NoSuchFieldError for a missing constant is ignored, which leaves that slot at 0 so it
        // matches no case.
        try {
            $SwitchMap$org$calrera$BusRoutesActivity$MenuAction[BusRoutesActivity.MenuAction.TIMETABLE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) { }
        try {
            $SwitchMap$org$calrera$BusRoutesActivity$MenuAction[BusRoutesActivity.MenuAction.MAP.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) { }
        try {
            $SwitchMap$org$calrera$BusRoutesActivity$MenuAction[BusRoutesActivity.MenuAction.REFRESH.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) { }
        $SwitchMap$org$calrera$BroadcastHelper$BroadcastType =
                new int[BroadcastHelper.BroadcastType.values().length];
        try {
            $SwitchMap$org$calrera$BroadcastHelper$BroadcastType[BroadcastHelper.BroadcastType.SHOW_ARRIVALS_COMPLETE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) { }
    }
}
