/*
 * Starts the application under Robolectric and checks that it registers itself as the service
 * locator, exposes its managers, and uses the TfL data retriever. It then checks that the bundled
 * data needs importing before initialize() and no longer after it. The stop lookups and the route
 * fetch come after initialize(), because they read the imported data.
 */
package org.calrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.DataInitializer;
import org.calrera.data.ServiceLocator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Application starts with its managers, and the data initializer imports the bundled stops,
 * routes and stations once.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void applicationStartsAndImportsTheBundledDataOnce() throws Exception {
        ProbusApp app = (ProbusApp) RuntimeEnvironment.getApplication();
        // Identity, not equals: the locator must return the very Application object the runner
        // created.
        assertTrue(ServiceLocator.getInstance() == app);
        assertNotNull(app.getStopListManager());
        assertNotNull(app.getLocationHelper());
        assertNotNull(app.getRecentJourneys());
        assertTrue(app.getDataRetriever() instanceof TflDataRetriever);

        DataInitializer initializer = app.getDataInitializer();
        assertTrue(initializer.needsInitialization());
        // The lookups below read the imported tables, so they must run after this call.
        initializer.initialize();
        // A second start of the app finds the data already imported.
        assertFalse(app.getDataInitializer().needsInitialization());

        AbstractStopInfoRetriever stops = app.getStopInfoRetriever();
        // 55514;4900010901E;Piccadilly Circus;S;... in res/raw/bus_stop
        AbstractStopInfoRetriever.StopDetails stop = stops.getStopDetails("55514");
        assertEquals("Piccadilly Circus", stop.name);
        assertEquals("S", stop.indicator);
        assertTrue(stop.routes.contains("14"));

        ArrayList<AbstractStopInfoRetriever.StopLocation> stations = stops.getStopsByName("Oxford");
        // Only the first match is checked, so this depends on the order in which getStopsByName
        // returns its results.
        assertEquals("Oxford Circus Underground Station", stations.get(0).stopId);
        stops.close();

        LineDirection outbound = new LineDirection();
        outbound.setId("1");
        // The cast relies on the instanceof check made above on the same retriever.
        BusLineParams route = ((TflDataRetriever) app.getDataRetriever()).fetchRouteParams("14", outbound);
        assertEquals(10, route.lines.size());
        assertEquals("Knightsbridge Station", route.lines.get(0).getName());
    }
}
