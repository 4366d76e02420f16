/*
 * Place result model that pairs geometry with properties, unlike Feature.
 */
package org.calrera.utils;

import androidx.annotation.Keep;

@Keep
class StadiaAutocomplete$PlaceFeature {
    StadiaAutocomplete$Geometry geometry;
    StadiaAutocomplete$Properties properties;

    public StadiaAutocomplete$PlaceFeature() {}
}
