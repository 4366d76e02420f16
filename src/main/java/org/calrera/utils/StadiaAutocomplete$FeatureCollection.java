/*
 * Top-level autocomplete response model holding a list of Feature results.
 */
package org.calrera.utils;

import androidx.annotation.Keep;

import java.util.List;

@Keep
class StadiaAutocomplete$FeatureCollection {
    List<StadiaAutocomplete$Feature> features;

    public StadiaAutocomplete$FeatureCollection() {}
}
