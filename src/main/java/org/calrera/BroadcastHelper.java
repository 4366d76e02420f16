/*
 * Sends in-process broadcasts through LocalBroadcastManager, all under one action string. The
 * event kind travels as the BroadcastType ordinal in the BROADCAST_CODE extra, so receivers filter
 * on broadcastToken and decode the extra with fromOrdinal.
 */
package org.calrera;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BroadcastHelper {

    /**
     * The action string is the canonical class name followed by ".BROADCAST_TOKEN".
     */
    public static final String broadcastToken = BroadcastHelper.class.getCanonicalName()+".BROADCAST_TOKEN";
    public static void send(Context context, BroadcastType type) {
        Intent intent = createIntent(type);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        return;
    }

    public static Intent createIntent(BroadcastType type) {
        Intent intent = new Intent(broadcastToken);
        intent.putExtra("BROADCAST_CODE", type.ordinal());
        return intent;
    }

    public enum BroadcastType {
        ADD_STOP,
        SHOW_STOPS_START,
        SHOW_ARRIVALS_COMPLETE,
        CURRENT_LOCATION_STARTED,
        CURRENT_LOCATION_COMPLETE,
        CURRENT_LOCATION_RESOLVED,
        CURRENT_LOCATION_STOPPED,
        NEAR_STOPS_READY,
        ROUTE_COMPLETED;
        /**
         * Codes are ordinals, so reordering or inserting constants changes every code; an ordinal
         * outside 0..8 throws ArrayIndexOutOfBoundsException.
         */
        public static BroadcastType fromOrdinal (int ordinal) {
            return values()[ordinal];
        }
    }

}
