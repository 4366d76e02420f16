// Stand-in for the Play services ConnectionResult (play-services-basement): the outcome of a
// Play services check or connection. Here the stand-ins are always there, so checks give SUCCESS.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /** The real one returns the message given with the result; none is ever given here. */
    public String getErrorMessage() {
        return null;
    }
}
