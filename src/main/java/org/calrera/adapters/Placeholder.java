/*
 * Empty package-private class with no members or behaviour.
 */
package org.calrera.adapters;

class Placeholder {}
