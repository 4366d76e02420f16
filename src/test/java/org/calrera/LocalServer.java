package org.calrera;

import org.calrera.data.DataRetriever;
import org.calrera.stubserver.StubServer;
import org.junit.rules.ExternalResource;

/**
 * Starts the local server on a free port for one test and points the app's requests at it.
 */
public class LocalServer extends ExternalResource {
    private StubServer server;

    @Override
    protected void before() throws Throwable {
        server = new StubServer();
        // Port 0 lets the server pick a free port; the property points the app's requests at it
        // for this test only.
        System.setProperty(DataRetriever.SERVER_PROPERTY, server.start(0));
    }

    @Override
    protected void after() {
        server.stop();
        // Cleared so the next test cannot reach a stopped server.
        System.clearProperty(DataRetriever.SERVER_PROPERTY);
    }

    public StubServer server() {
        return server;
    }

    /** Imports the bundled stops, routes and stations as the first start does. */
    public static ProbusApp importData() {
        ProbusApp app = (ProbusApp) org.robolectric.RuntimeEnvironment.getApplication();
        if (app.getDataInitializer().needsInitialization())
            app.getDataInitializer().initialize();
        return app;
    }
}
