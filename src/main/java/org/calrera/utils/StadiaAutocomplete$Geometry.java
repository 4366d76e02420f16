/*
 * Geometry model whose coordinates arrive as a plain list of doubles.
 */
package org.calrera.utils;

import androidx.annotation.Keep;

import java.util.List;

@Keep
class StadiaAutocomplete$Geometry {
    List<Double> coordinates;

    public StadiaAutocomplete$Geometry() {}
}
