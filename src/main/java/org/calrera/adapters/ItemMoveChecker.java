/*
 * Callback that decides whether an item may move from one adapter position to another.
 */
package org.calrera.adapters;

public interface ItemMoveChecker {
    boolean canMove(int fromAdapterPos, int toAdapterPos);
}
