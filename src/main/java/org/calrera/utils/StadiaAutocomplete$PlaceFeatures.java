/*
 * Response model holding a list of PlaceFeature results that include geometry.
 */
package org.calrera.utils;

import androidx.annotation.Keep;

import java.util.List;

@Keep
class StadiaAutocomplete$PlaceFeatures {
    List<StadiaAutocomplete$PlaceFeature> features;

    public StadiaAutocomplete$PlaceFeatures() {}
}
