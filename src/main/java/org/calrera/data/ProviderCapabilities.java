package org.calrera.data;

/**
 * What the data provider of this build offers; the screens ask it before showing a feature.
 */
public abstract class ProviderCapabilities {
    public abstract boolean supportsStopSearch();

    public abstract boolean supportsJourneyPlanning();

    public abstract boolean supportsAlerts();

    public abstract boolean supportsWaitingTimes();

    /**
     * News follows alerts unless a subclass overrides this, so a provider without alerts shows no
     * news.
     */
    public boolean isNewsEnabled() {
        return supportsAlerts();
    }

    /**
     * These switches default to on. A provider overrides only the ones it lacks.
     */
    public boolean isTicketsEnabled() {
        return true;
    }

    public boolean isTimetableEnabled() {
        return true;
    }

    public boolean hasRefresh() {
        return true;
    }

    public boolean isLive() {
        return true;
    }

    public boolean showUpdateStatus() {
        return true;
    }
}
