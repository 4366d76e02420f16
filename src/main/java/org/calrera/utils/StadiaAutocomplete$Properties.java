/*
 * Result properties; fields keep their empty or zero defaults when the JSON omits a key.
 */
package org.calrera.utils;

import androidx.annotation.Keep;

@Keep
class StadiaAutocomplete$Properties {
    String name = "";
    String coarse_location = "";
    String gid = "";
    double distance = 0.0;

    public StadiaAutocomplete$Properties() {}
}
