package org.calrera.data;

/**
 * First-start (or after-upgrade) import of the app's bundled data.
 */
public interface DataInitializer {
    /**
     * When this is false, initialize() has nothing to import.
     */
    boolean needsInitialization();

    void initialize();
}
