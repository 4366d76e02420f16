/*
 * Builds fixed lookup tables, one per enum, that turn a constant's ordinal into a small case
 * number starting at 1. Each table is sized to its enum's values().length and filled once while
 * the class initializes. Readers index a table with constant.ordinal() and get the assigned
 * number, or 0 for any constant with no line below. Because lookup goes through ordinal(), the
 * numbers stay the same when enum constants are reordered. Each table's numbers have meaning only
 * for code written against that same table.
 */
package org.calrera;

import org.calrera.activities.JourneyAddressActivity;
import org.calrera.adapters.StopListAdapter;
import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.DataRetriever;

/**
 * Ordinal lookup tables used by switch statements over the app's enums.
 */
class EnumSwitchMaps {

    /**
     * Allocated in its initializer, which runs before the static block below, so the QuickMenuItem
     * writes there find the array ready. The other tables are blank finals that the block
     * allocates just before their first write, and an earlier write would throw
     * NullPointerException.
     */
    static final int[] $SwitchMap$org$calrera$MainActivity$QuickMenuItem = new int[MainActivity.QuickMenuItem.values().length];
    /**
     * Java requires this blank final to be assigned exactly once in the static block, and the same
     * holds for the fields below.
     */
    static final int[] $SwitchMap$org$calrera$RetrieverException$ErrorType;
    static final int[] $SwitchMap$org$calrera$MainActivity$StopAction;
    static final int[] $SwitchMap$org$calrera$MainActivity$StopMenuItem;
    static final int[] $SwitchMap$org$calrera$sal$AbstractStopInfoRetriever$SearchType;
    static final int[] $SwitchMap$org$calrera$sal$DataRetriever$JourneyPlannerInput$InputType;
    static final int[] $SwitchMap$org$calrera$MainActivity$ListMode;
    static final int[] $SwitchMap$org$calrera$adapters$StopListAdapter$SortType;
    static final int[] $SwitchMap$org$calrera$activities$JourneyAddressActivity$AddressType;
    /**
     * Ten tables in all, and the static block fills them in the order the fields are declared
     * here.
     */
    static final int[] $SwitchMap$org$calrera$BroadcastHelper$BroadcastType;

    static {
        // Each entry sits in its own try. A constant missing from the enum class loaded at run
        // time then raises NoSuchFieldError for that line alone, the error is swallowed and no
        // slot is written, and the remaining entries and tables are still filled instead of class
        // initialization failing.
        try {
            // Example: whatever ordinal QUICKMENU_ADD has, say 0, slot 0 receives 1, while a
            // constant with no line here keeps the default 0.
            $SwitchMap$org$calrera$MainActivity$QuickMenuItem[MainActivity.QuickMenuItem.QUICKMENU_ADD.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }

        try {
            // Numbers follow the order of these lines, not the ordinals, so QUICKMENU_SEARCH is
            // second here and gets 2.
            $SwitchMap$org$calrera$MainActivity$QuickMenuItem[MainActivity.QuickMenuItem.QUICKMENU_SEARCH.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$MainActivity$QuickMenuItem[MainActivity.QuickMenuItem.QUICKMENU_FAVOURITE.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$MainActivity$QuickMenuItem[MainActivity.QuickMenuItem.QUICKMENU_TICKETS.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$MainActivity$QuickMenuItem[MainActivity.QuickMenuItem.QUICKMENU_NEARBY.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$MainActivity$QuickMenuItem[MainActivity.QuickMenuItem.QUICKMENU_JOURNEY.ordinal()] = 6;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$MainActivity$QuickMenuItem[MainActivity.QuickMenuItem.QUICKMENU_SETTINGS.ordinal()] = 7;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$MainActivity$QuickMenuItem[MainActivity.QuickMenuItem.QUICKMENU_FAQ.ordinal()] = 8;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$MainActivity$QuickMenuItem[MainActivity.QuickMenuItem.QUICKMENU_SHARE.ordinal()] = 9;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$MainActivity$QuickMenuItem[MainActivity.QuickMenuItem.QUICKMENU_RATE.ordinal()] = 10;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$MainActivity$QuickMenuItem[MainActivity.QuickMenuItem.QUICKMENU_MORE_APPS.ordinal()] = 11;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$MainActivity$QuickMenuItem[MainActivity.QuickMenuItem.QUICKMENU_EMAIL_PROBUS.ordinal()] = 12;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$MainActivity$QuickMenuItem[MainActivity.QuickMenuItem.QUICKMENU_NIGHTMODE.ordinal()] = 13;
        } catch (NoSuchFieldError ex) {
        }

        // Last of fourteen QuickMenuItem entries. If the enum has more constants, their slots stay
        // 0.
        try {
            $SwitchMap$org$calrera$MainActivity$QuickMenuItem[MainActivity.QuickMenuItem.QUICKMENU_NEW_VERSION.ordinal()] = 14;
        } catch (NoSuchFieldError ex) {
        }

        // Allocated here, immediately before its first write, with the same values().length
        // sizing, so every ordinal is an in-range index.
        $SwitchMap$org$calrera$RetrieverException$ErrorType = new int[RetrieverException.ErrorType.values().length];

        try {
            // This table numbers UNREACHABLE_OR_TIMEOUT, GET_PAGE_ERROR, MALFORMED_PAGE and
            // NO_RESULT as 1 to 4 in that order, while ErrorTypeSwitchMap gives NO_RESULT 2 and
            // MALFORMED_PAGE 4. A case number taken from one table must not be matched against the
            // other.
            $SwitchMap$org$calrera$RetrieverException$ErrorType[RetrieverException.ErrorType.UNREACHABLE_OR_TIMEOUT.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$RetrieverException$ErrorType[RetrieverException.ErrorType.GET_PAGE_ERROR.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$RetrieverException$ErrorType[RetrieverException.ErrorType.MALFORMED_PAGE.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$RetrieverException$ErrorType[RetrieverException.ErrorType.NO_RESULT.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }

        // StopAction gets four cases: ADD_FAVOURITES 1, ADD_GROUPS 2, SHOW_ON_MAP 3 and
        // SHOW_STREET_VIEW 4.
        $SwitchMap$org$calrera$MainActivity$StopAction = new int[MainActivity.StopAction.values().length];

        try {
            $SwitchMap$org$calrera$MainActivity$StopAction[MainActivity.StopAction.ADD_FAVOURITES.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$MainActivity$StopAction[MainActivity.StopAction.ADD_GROUPS.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$MainActivity$StopAction[MainActivity.StopAction.SHOW_ON_MAP.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$MainActivity$StopAction[MainActivity.StopAction.SHOW_STREET_VIEW.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }

        // Five StopMenuItem cases, numbered in the order the entries appear below, from
        // MENU_ADD_REMARK as 1 to MENU_SET_TAG as 5.
        $SwitchMap$org$calrera$MainActivity$StopMenuItem = new int[MainActivity.StopMenuItem.values().length];

        try {
            $SwitchMap$org$calrera$MainActivity$StopMenuItem[MainActivity.StopMenuItem.MENU_ADD_REMARK.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$MainActivity$StopMenuItem[MainActivity.StopMenuItem.MENU_SET_POS.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$MainActivity$StopMenuItem[MainActivity.StopMenuItem.MENU_REMOVE.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$MainActivity$StopMenuItem[MainActivity.StopMenuItem.MENU_SHOW_POS.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$MainActivity$StopMenuItem[MainActivity.StopMenuItem.MENU_SET_TAG.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {
        }

        // The field name mentions a "sal" package while the enum is imported from
        // org.calrera.data; the name is only a label and does not affect lookup.
        $SwitchMap$org$calrera$sal$AbstractStopInfoRetriever$SearchType = new int[AbstractStopInfoRetriever.SearchType.values().length];

        // Three SearchType cases: BUS_STOP 1, STATIONS 2 and ROUTE 3.
        try {
            $SwitchMap$org$calrera$sal$AbstractStopInfoRetriever$SearchType[AbstractStopInfoRetriever.SearchType.BUS_STOP.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$sal$AbstractStopInfoRetriever$SearchType[AbstractStopInfoRetriever.SearchType.STATIONS.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$sal$AbstractStopInfoRetriever$SearchType[AbstractStopInfoRetriever.SearchType.ROUTE.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }

        // Table for the nested InputType enum inside DataRetriever.JourneyPlannerInput; the six
        // listed constants, from TEXT to COORDS, get 1 to 6.
        $SwitchMap$org$calrera$sal$DataRetriever$JourneyPlannerInput$InputType = new int[DataRetriever.JourneyPlannerInput.InputType.values().length];

        try {
            $SwitchMap$org$calrera$sal$DataRetriever$JourneyPlannerInput$InputType[DataRetriever.JourneyPlannerInput.InputType.TEXT.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$sal$DataRetriever$JourneyPlannerInput$InputType[DataRetriever.JourneyPlannerInput.InputType.MY_POS.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$sal$DataRetriever$JourneyPlannerInput$InputType[DataRetriever.JourneyPlannerInput.InputType.HOME.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$sal$DataRetriever$JourneyPlannerInput$InputType[DataRetriever.JourneyPlannerInput.InputType.WORK.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$sal$DataRetriever$JourneyPlannerInput$InputType[DataRetriever.JourneyPlannerInput.InputType.ID.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$sal$DataRetriever$JourneyPlannerInput$InputType[DataRetriever.JourneyPlannerInput.InputType.COORDS.ordinal()] = 6;
        } catch (NoSuchFieldError ex) {
        }

        // Only two ListMode cases: SEARCH maps to 1 and ORDINARY to 2.
        $SwitchMap$org$calrera$MainActivity$ListMode = new int[MainActivity.ListMode.values().length];

        try {
            $SwitchMap$org$calrera$MainActivity$ListMode[MainActivity.ListMode.SEARCH.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$MainActivity$ListMode[MainActivity.ListMode.ORDINARY.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }

        // SortType cases: LOCATION_SORT 1, CUSTOM_SORT 2 and GROUP_SORT 3.
        $SwitchMap$org$calrera$adapters$StopListAdapter$SortType = new int[StopListAdapter.SortType.values().length];

        try {
            $SwitchMap$org$calrera$adapters$StopListAdapter$SortType[StopListAdapter.SortType.LOCATION_SORT.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$adapters$StopListAdapter$SortType[StopListAdapter.SortType.CUSTOM_SORT.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$adapters$StopListAdapter$SortType[StopListAdapter.SortType.GROUP_SORT.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }

        // AddressType uses seven cases. NOT_SET is numbered 7 like any other constant, so it reads
        // differently from an unlisted constant, which reads 0.
        $SwitchMap$org$calrera$activities$JourneyAddressActivity$AddressType = new int[JourneyAddressActivity.AddressType.values().length];

        try {
            $SwitchMap$org$calrera$activities$JourneyAddressActivity$AddressType[JourneyAddressActivity.AddressType.ADDRESS.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$activities$JourneyAddressActivity$AddressType[JourneyAddressActivity.AddressType.CURRENT_POS.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$activities$JourneyAddressActivity$AddressType[JourneyAddressActivity.AddressType.HOME.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$activities$JourneyAddressActivity$AddressType[JourneyAddressActivity.AddressType.WORK.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$activities$JourneyAddressActivity$AddressType[JourneyAddressActivity.AddressType.STATION.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {
        }

        try {
            // COORDS is 6 here and also 6 in the InputType table, and HOME and WORK likewise share
            // 3 and 4. These matches come only from position, and the two tables are independent.
            $SwitchMap$org$calrera$activities$JourneyAddressActivity$AddressType[JourneyAddressActivity.AddressType.COORDS.ordinal()] = 6;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$activities$JourneyAddressActivity$AddressType[JourneyAddressActivity.AddressType.NOT_SET.ordinal()] = 7;
        } catch (NoSuchFieldError ex) {
        }

        // BroadcastType table, where ADD_STOP, the type AddStopController broadcasts, is case 1.
        $SwitchMap$org$calrera$BroadcastHelper$BroadcastType = new int[BroadcastHelper.BroadcastType.values().length];

        try {
            $SwitchMap$org$calrera$BroadcastHelper$BroadcastType[BroadcastHelper.BroadcastType.ADD_STOP.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$BroadcastHelper$BroadcastType[BroadcastHelper.BroadcastType.SHOW_ARRIVALS_COMPLETE.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }

        try {
            // CURRENT_LOCATION_STARTED, COMPLETE, RESOLVED and STOPPED take 3, 4, 5 and 6. That is
            // the order of these lines, which need not be the order of the enum.
            $SwitchMap$org$calrera$BroadcastHelper$BroadcastType[BroadcastHelper.BroadcastType.CURRENT_LOCATION_STARTED.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$BroadcastHelper$BroadcastType[BroadcastHelper.BroadcastType.CURRENT_LOCATION_COMPLETE.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$BroadcastHelper$BroadcastType[BroadcastHelper.BroadcastType.CURRENT_LOCATION_RESOLVED.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {
        }

        try {
            $SwitchMap$org$calrera$BroadcastHelper$BroadcastType[BroadcastHelper.BroadcastType.CURRENT_LOCATION_STOPPED.ordinal()] = 6;
        } catch (NoSuchFieldError ex) {
        }
    }
}
