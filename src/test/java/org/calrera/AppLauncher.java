package org.calrera;

import org.calrera.data.DataRetriever;
import org.calrera.data.ServiceLocator;
import org.calrera.stubserver.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric with the local server standing in for the remote services.
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StubServer server = new StubServer();
        System.setProperty(DataRetriever.SERVER_PROPERTY, server.start(0));
        try {
            ServiceLocator app = (ServiceLocator) RuntimeEnvironment.getApplication();
            if (app.getDataInitializer().needsInitialization())
                app.getDataInitializer().initialize();
            System.out.println("Started " + app.getClass().getName() + " with "
                    + app.getDataRetriever().getClass().getSimpleName() + ", server "
                    + System.getProperty(DataRetriever.SERVER_PROPERTY));
        } finally {
            server.stop();
            System.clearProperty(DataRetriever.SERVER_PROPERTY);
        }
    }
}
