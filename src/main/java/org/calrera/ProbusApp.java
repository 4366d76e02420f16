/*
 * Application-level service locator that wires this app's concrete services: database-backed stop
 * data and stop-info retrieval, a TflDataRetriever created in onCreate, and fixed feature flags.
 * getDataRetriever returns null until onCreate has run. getStopInfoRetriever builds a new
 * retriever on every call, so each caller owns and closes its own.
 */
package org.calrera;

import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.DataRetriever;
import org.calrera.data.ProviderCapabilities;
import org.calrera.data.ServiceLocator;
import org.calrera.data.StopsCache;

public class ProbusApp extends ServiceLocator {

    private TflDataRetriever dataRetriever = null;

    @Override
    public ProviderCapabilities createFeatureFlags() {
        return new DefaultFeatureFlags();
    }

    @Override
    public StopsCache createDataSource() {
        return new StaticDataImporter(getApplicationContext(), new ProbusDatabaseHelper(getApplicationContext()));
    }

    @Override
    public DataRetriever getDataRetriever() {
        return dataRetriever;
    }


    @Override
    public AbstractStopInfoRetriever getStopInfoRetriever() {
        return DatabaseStopRetriever.create(getApplicationContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        dataRetriever = new TflDataRetriever(this);
    }

    /**
     * Journey planning and alerts are switched on; stop search and waiting times are switched off.
     */
    private static class DefaultFeatureFlags extends ProviderCapabilities {

        @Override
        public boolean supportsStopSearch() {
            return false;
        }

        @Override
        public boolean supportsJourneyPlanning() {
            return true;
        }

        @Override
        public boolean supportsAlerts() {
            return true;
        }

        @Override
        public boolean supportsWaitingTimes() {
            return false;
        }
    }



}
