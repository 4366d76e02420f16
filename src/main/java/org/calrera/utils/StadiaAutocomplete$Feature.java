/*
 * JSON model for one autocomplete result that carries properties only.
 */
package org.calrera.utils;

import androidx.annotation.Keep;

@Keep
class StadiaAutocomplete$Feature {
    StadiaAutocomplete$Properties properties;

    public StadiaAutocomplete$Feature() {}
}
