/*
 * Picks the waiting-time list adapter for a result type string: "bus" gives a single-stop adapter,
 * "bus_group" a stop-group adapter and "dlr" a DLR adapter that also receives the type.
 */
package org.calrera;

import android.content.Context;

import org.calrera.adapters.WaitingTimeAdapter.WaitingTimeListener;
import org.calrera.adapters.WaitingTimeListContract;

public class AdapterFactory {
    public static WaitingTimeListContract create(String type, Context context, WaitingTimeListener listener) {
        if (type.compareTo("bus") == 0) {
            return new WaitingTimeAdapter(context, listener);
        }
        if (type.compareTo("bus_group") == 0) {
            return new StopGroupWaitingTimeAdapter(context, listener);
        }
        if (type.compareTo("dlr") == 0) {
            return new DlrWaitingTimeAdapter(type, context, listener);
        }
        // Any other type yields null, so callers must check the result; type itself must not be
        // null, since compareTo is called on it.
        return null;
    }
}
