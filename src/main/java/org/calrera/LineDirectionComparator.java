/*
 * Orders line directions by ascending stop index by subtracting the two indexes; it is used to
 * sort adapter rows.
 */
package org.calrera;

import java.util.Comparator;

final class LineDirectionComparator implements Comparator
{
    public int compare(Object arg1, Object arg2)
    {
        LineDirection lineDirection1 = (LineDirection) arg1;
        LineDirection lineDirection2 = (LineDirection) arg2;


        // Example: indexes 40 and 120 give -80, so the 40 entry sorts first.
        return lineDirection1.getStopIndex() - lineDirection2.getStopIndex();
    }

}
