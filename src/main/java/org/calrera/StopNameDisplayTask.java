/*
 * Posted to the UI thread to hand a reverse-geocoded address to the loader's activity through
 * setAddress.
 */
package org.calrera;

class StopNameDisplayTask implements Runnable {
    StopNameDisplayTask(NearbyStopsLoader parent, String address) {
        this.parent = parent;
        stopName = address;
    }

    final NearbyStopsLoader parent;

    final String stopName;

    @Override
    public void run() {
        parent.activity.setAddress(stopName);
    }
}
