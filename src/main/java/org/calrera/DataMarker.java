/*
 * Empty marker interface: implementers supply no methods.
 */
package org.calrera;

public interface DataMarker
{
}
