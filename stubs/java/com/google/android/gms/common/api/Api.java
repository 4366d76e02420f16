// Stand-in for the Play services Api token (play-services-base) that names an API to add to a
// GoogleApiClient, such as LocationServices.API.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    /** The real constructor takes internal client builders; the stand-in needs nothing. */
    public Api() {
    }

    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }
}
