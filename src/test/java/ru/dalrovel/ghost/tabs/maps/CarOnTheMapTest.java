/*
 * Drives the app against a CarRelay and an LbsServer on loopback to check the car's marker on the
 * osmdroid map, the GPS and LBS indicators, and the LBS fix round trip: base stations from the car
 * go to the JSON-RPC location service and the answer goes back to the car. One LbsServer serves
 * the whole class, while each test gets its own relay. startStandIns writes the relay's port and
 * the service URL into the prefs before any activity is built. connect() then registers a matching
 * profile and launches MainActivity, openMap() waits for the header's map button and opens the
 * map, and waitFor() pumps the paused main looper while the link's threads work.
 */
package ru.dalrovel.ghost.tabs.maps;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import ru.dalrovel.ghost.model.Profile;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.DBHelper;
import ru.dalrovel.ghost.utils.Prefs;
import ru.dalrovel.ghost.utils.ServiceProvider;
import ru.tecel.fancontrol.R;
import standin.CarRelay;
import ru.dalrovel.ghost.utils.jsonrpc.LocationServiceDataSource;
import ru.dalrovel.ghost.utils.jsonrpc.TECLocationServiceDataSource;
import ru.dalrovel.ghost.utils.jsonrpc.entity.response.GetLocationResponse;
import standin.LbsServer;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A connected car on the OSM map: its reported position (HLP 19), the GPS/LBS indicators, and the
 * LBS fix: base stations from the car (HLP 47) -> the JSON-RPC location service -> the car (0x84).
 * The relay/car stand-in (stubs/standin/CarRelay) and the location service stand-in
 * (stubs/standin/LbsServer) run on free loopback ports.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CarOnTheMapTest {
    private Application app;
    private CarRelay relay;
    // one for the class: the provider, a singleton, keeps the service's URL it read first
    private static LbsServer lbs;

    @BeforeClass
    public static void startLocationService() throws Exception {
        // Port 0 lets the system pick a free port, and getUrl() hands the chosen address to the
        // prefs in each setUp.
        lbs = new LbsServer(0);
    }

    @AfterClass
    public static void stopLocationService() {
        lbs.stop();
    }

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The phone and access code must match what connect() puts in the profile; start(0) binds
        // a free port, which is read back through port().
        relay = new CarRelay("+79990001122", "1234").start(0);
        // commit() writes synchronously, so the host, port and service URL are in place before
        // MainActivity reads them.
        app.getSharedPreferences("GhostPrefs", 0).edit().putString("SERVER_HOST", "127.0.0.1")
                .putInt("SERVER_PORT", relay.port()).putString("LBS_SERVICE_URL", lbs.getUrl()).commit();
        // Location permissions are granted up front so the map button opens the map directly
        // instead of starting Dexter's permission activity, as the first MapTest test shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // These statics outlive a test, so the activity instance, demo mode, the link, the
        // database and the loaded profiles are reset and the previous test's car does not leak in.
        MainActivity.instance = null;
        AppHelper.setDemoMode(false);
        ServiceProvider.getInstance().disconnect();
        DBHelper.getInstance(app).close();
        ProfileMgr.loadProfiles(app);
    }

    @After
    public void stopStandIns() {
        // The app's link is dropped before the relay it talks to is stopped.
        ServiceProvider.getInstance().disconnect();
        relay.stop();
    }

    @Test
    public void theCarIsWhereItReportsWithTheGpsIndicatorAndTheMapFollowsItsNewPosition() throws Exception {
        BaseMapFragment map = openMap(connect());
        // The default relay reports a GPS fix, so the marker starts at the relay's position and
        // only the GPS indicator is visible.
        assertCarAt(map, relay.position());
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.gps_mode).getVisibility());
        assertEquals(View.GONE, map.getView().findViewById(R.id.lps_mode).getVisibility());

        // Moving the relay and pushing an unsolicited HLP 19 makes the app move the marker; the
        // loop below polls until its latitude is within 1e-4 of 55.77.
        relay.locate(55.7700, 37.6400);
        relay.push(19);
        waitFor(() -> Math.abs(car(map).getPosition().getLatitude() - 55.77) < 1e-4);
        assertCarAt(map, relay.position());
        // The map centre must follow the car too, checked to a looser 1e-3 degree.
        assertEquals(55.77, ((MapView) map.getView().findViewById(R.id.map)).getMapCenter().getLatitude(), 1e-3);
    }

    @Test
    public void anLbsCarWithoutAFixIsAskedWhenTheMapOpensAndGetsTheLocationServicesPosition() throws Exception {
        // lbsCar() and the fix byte are set before connect(), so the first car state the app
        // receives already describes an LBS car without a fix.
        lbsCar();
        relay.state.get(19)[10] = 0; // no current fix
        MainActivity main = connect();
        BaseMapFragment map = openMap(main);
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.lps_mode).getVisibility());
        assertEquals(View.GONE, map.getView().findViewById(R.id.gps_mode).getVisibility());

        // "manual_get_map_coord_title": OK sends the location request (19), the car answers with its
        // base stations, the app asks the location service and sends its answer back to the car
        double[] before = relay.position();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The relay's latitude changing marks the service's answer reaching the car; the marker
        // must also exist before car(map) is read below.
        waitFor(() -> relay.position()[0] != before[0] && car(map) != null);
        // The newest command the car received is HLP 19 with argument 0, the request sent from the
        // dialog shown on opening; the manual button in the next test sends 1 instead.
        assertEquals(19, relay.received.get(relay.received.size() - 1)[0]);
        assertEquals(0, relay.received.get(relay.received.size() - 1)[1]);
        // The expected point is the signal-weighted centroid recomputed from the relay's base
        // stations and the LbsServer table, checked to 1e-5 degree.
        double[] expected = centroid();
        assertEquals(expected[0], relay.position()[0], 1e-5);
        assertEquals(expected[1], relay.position()[1], 1e-5);
        // the marker stands where the car reported before, until the car's new report (HLP 19) arrives
        waitFor(() -> Math.abs(car(map).getPosition().getLatitude() - expected[0]) < 1e-4);
        assertCarAt(map, relay.position());
    }

    @Test
    public void theMapsManualUpdateButtonAsksTheCarForAnLbsFix() throws Exception {
        lbsCar();
        BaseMapFragment map = openMap(connect());
        // Two cells with the same signal of -70 get equal weights, so the expected fix is the
        // plain midpoint of their two table positions asserted below.
        relay.baseStations.clear();
        relay.baseStations.add(new int[]{250, 2, 9001, 30301, -70});
        relay.baseStations.add(new int[]{250, 2, 9001, 30302, -70});

        // The manual update button brings up a confirmation dialog, and its OK sends the request.
        map.getView().findViewById(R.id.map_manual_update_coords).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This waits until the marker has moved to a latitude above 59, where both cells lie.
        waitFor(() -> car(map) != null && car(map).getPosition().getLatitude() > 59);
        assertEquals(1, relay.received.get(relay.received.size() - 1)[1]);
        // Worked: (59.9343 + 59.9400) / 2 = 59.93715 and (30.3351 + 30.3150) / 2 = 30.32505.
        assertCarAt(map, new double[]{(59.9343 + 59.9400) / 2, (30.3351 + 30.3150) / 2});
    }

    @Test
    public void aLocationServiceResultThatIsNoLocationIsReportedAsAnError() throws Exception {
        // A one-off HTTP server on a free loopback port, whose every reply carries an array as its
        // result instead of a location.
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/", exchange -> {
            byte[] answer = "{\"jsonrpc\":\"2.0\",\"result\":[1,2],\"id\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        service.start();
        // A one-element array lets the anonymous callback write the code that the lambda below
        // reads.
        int[] error = {0};
        try {
            // The data source is called directly, without the app; a call to onSuccess would leave
            // error at 0, and the test would then end in the 10 s timeout.
            new TECLocationServiceDataSource("http://127.0.0.1:" + service.getAddress().getPort() + "/")
                    .getLocation(false, new ArrayList<>(), new LocationServiceDataSource.GetLocationCallback() {
                        @Override
                        public void onSuccess(GetLocationResponse data) {
                        }

                        @Override
                        public void onError(int code) {
                            error[0] = code;
                        }
                    });
            waitFor(() -> error[0] != 0);
        } finally {
            // The server is stopped with no delay even when waitFor fails.
            service.stop(0);
        }
    }

    /** A car without GPS (HLP 32), LBS working mode on and manual requests (HLP 25). */
    private void lbsCar() {
        relay.setField(32, 0, 7, 1, 0);
        relay.state.put(25, new byte[]{0, 0, 0, 0x01, 0});
        // add(0, 25) puts HLP 25 at the head of the relay's on-connect list; all three lines must
        // run before connect().
        relay.onConnect.add(0, 25);
    }

    /** The weighted centroid of the car's base stations as the location service's table places them. */
    private double[] centroid() {
        // Each base station c is matched to table rows s by index 3 and weighted by 10^(c[4] /
        // 10), the linear power of its decibel signal, which is 1e-7 for -70. Table indices 4 and
        // 5 give latitude and longitude. With no match, w stays 0 and the result is NaN.
        double w = 0, lat = 0, lon = 0;
        for (int[] c : relay.baseStations) {
            for (double[] s : LbsServer.STATIONS) {
                if (s[3] == c[3]) {
                    double p = Math.pow(10, c[4] / 10.0);
                    w += p;
                    lat += p * s[4];
                    lon += p * s[5];
                }
            }
        }
        return new double[]{lat / w, lon / w};
    }

    /**
     * The first overlay is taken as the car; before the map adds any overlay this returns null,
     * which the waitFor conditions test for.
     */
    private static Marker car(BaseMapFragment map) {
        MapView view = map.getView().findViewById(R.id.map);
        return view.getOverlays().isEmpty() ? null : (Marker) view.getOverlays().get(0);
    }

    private static void assertCarAt(BaseMapFragment map, double[] position) {
        assertEquals(position[0], car(map).getPosition().getLatitude(), 1e-4);
        assertEquals(position[1], car(map).getPosition().getLongitude(), 1e-4);
    }

    /** A registered car (as registration leaves it), then MainActivity as the launcher opens it. */
    private MainActivity connect() throws Exception {
        // Phone, access code, auth path and secure path all take the relay's values.
        Profile car = new Profile();
        car.setName("My car");
        car.setPhoneNumber(relay.phone);
        car.setAccessCode("1234");
        car.setIsDefault(true);
        car.setAuthPath(relay.authString);
        car.setSecurePath(new String(relay.secret));
        car = ProfileMgr.saveProfile(car);
        ProfileMgr.setCurrentProfile(app, car);
        // The file name carries the id that saveProfile returned, so the secret can only be
        // written after the save.
        try (FileOutputStream out = app.openFileOutput("secpath" + car.id + ".dat", Context.MODE_PRIVATE)) {
            out.write(relay.secret);
        }
        // Map kind 2 selects the OsmMapFragment, whose osmdroid MapView car() reads.
        Prefs.setSelectedMap(2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This is registered right after setup, so the map fragment created later gets its MapView
        // taken offline.
        MapTest.keepOffline(main);
        waitFor(() -> ProfileMgr.getCurrentProfile().allSignificantInfoReceived());
        return main;
    }

    private static BaseMapFragment openMap(MainActivity main) throws Exception {
        // The header's map button is waited for because MapTest.openMap clicks it without
        // checking.
        waitFor(() -> main.findViewById(R.id.title_header_button3).getVisibility() == View.VISIBLE);
        return MapTest.openMap(main);
    }

    /** Runs the main looper until the condition holds (the link's threads post to it). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 10 s deadline is wall-clock time. Each pass sleeps 20 ms for the link's threads,
        // then runs the main-looper tasks already due without moving the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
