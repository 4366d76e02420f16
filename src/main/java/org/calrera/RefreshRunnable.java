/*
 * Runnable that redraws the owner's list view by invalidating its visible child views.
 */
package org.calrera;

class RefreshRunnable implements Runnable {
    final ListScrollRunnable owner;

    RefreshRunnable(ListScrollRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run(){
        owner.listView.invalidateViews();
    }
}
