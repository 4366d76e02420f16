/*
 * Package-private class with no members, holding no state or behaviour.
 */
package org.calrera.adapters;

class EmptyAdapterMarker {
}
