/*
 * Empty class with no members or behavior.
 */
package org.calrera;

class Placeholder {
}
