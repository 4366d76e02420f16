/*
 * Declares an empty package-private class with no members or behaviour.
 */
package org.calrera;

class UnusedStationsStub {
}
