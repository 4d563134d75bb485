/*
 * Tests the map screen in demo mode and provides static helpers that the connected map tests in
 * this package reuse. startDemo() sets demo mode and the map kind before building MainActivity.
 * keepOffline() hooks the fragment manager so each osmdroid MapView is taken off the network as it
 * is created, and openMap() clicks the header's map button. The tests cover Dexter's permission
 * step before the osmdroid map, the car and user markers, zoom kept across reopening the map, and
 * the Yandex map, whose car is read through a private field.
 */
package ru.dalrovel.ghost.tabs.maps;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.karumi.dexter.DexterActivity;
import com.yandex.mapkit.map.PlacemarkMapObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.Prefs;
import ru.tecel.fancontrol.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The map screen in demo mode: the header's map button, the car, the user, zoom, both map kinds. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MapTest {
    // where the demo car stands (BaseMapFragment's fallback position)
    static final double DEMO_LAT = 55.808655, DEMO_LON = 37.836153;

    private final Application app = RuntimeEnvironment.getApplication();

    /** The main screen in demo mode; osmdroid maps are kept off the network. */
    static MainActivity startDemo(int selectedMap) {
        // Both are set before the activity is built, so its setup sees demo mode and the chosen
        // kind: 0 opens the Yandex map and 2 the osmdroid one in the tests below.
        AppHelper.setDemoMode(true);
        Prefs.setSelectedMap(selectedMap);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        keepOffline(main);
        // One second of looper time runs what the main screen posted during setup.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return main;
    }

    @After
    public void tearDown() {
        // Demo mode is static and would otherwise carry into the next test.
        AppHelper.setDemoMode(false);
    }

    /** No tile downloads: each osmdroid MapView is set offline as soon as its fragment has made it. */
    static void keepOffline(MainActivity main) {
        // The final true registers the callbacks recursively, so map views in nested child
        // fragments are covered too.
        main.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle state) {
                // The instanceof check skips the Yandex map, whose view under the same R.id.map is
                // not an osmdroid MapView.
                if (v.findViewById(R.id.map) instanceof MapView) {
                    ((MapView) v.findViewById(R.id.map)).setUseDataConnection(false);
                }
            }
        }, true);
    }

    /** The header's map button on the main screen. */
    static BaseMapFragment openMap(MainActivity main) {
        // Callers grant location permissions first; without them the click starts Dexter's
        // activity instead of the map, as the first test below shows.
        main.findViewById(R.id.title_header_button3).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The cast holds for both map kinds, OsmMapFragment and YaMapFragment.
        return (BaseMapFragment) main.getCurrentFragment();
    }

    @Test
    public void mapButtonAsksDexterForLocationAndTheOsmMapShowsTheDemoCarAndTheUser() {
        MainActivity main = startDemo(2);
        main.findViewById(R.id.title_header_button3).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Dexter's permission screen: the user grants what it asks for
        Activity permissions = Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        OsmMapFragment fragment = (OsmMapFragment) main.getCurrentFragment();
        MapView map = fragment.getView().findViewById(R.id.map);
        // Overlay 0 is the car, placed at the demo position.
        Marker car = (Marker) map.getOverlays().get(0);
        assertEquals(DEMO_LAT, car.getPosition().getLatitude(), 1e-6);
        assertEquals(DEMO_LON, car.getPosition().getLongitude(), 1e-6);

        // Both the wall time and the elapsed-realtime stamp are set, so the simulated GPS fix
        // carries current timestamps.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.61);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The user's position is the second overlay.
        Marker user = (Marker) map.getOverlays().get(1);
        assertEquals(55.75, user.getPosition().getLatitude(), 1e-6);

        // The user button centres the map on the user's fix, checked to 1e-3 degree.
        fragment.getView().findViewById(R.id.map_user).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(55.75, map.getMapCenter().getLatitude(), 1e-3);
        assertEquals(37.61, map.getMapCenter().getLongitude(), 1e-3);
    }

    @Test
    public void osmZoomButtonsZoomAndTheNextMapKeepsTheZoom() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = startDemo(2);
        BaseMapFragment fragment = openMap(main);
        MapView map = fragment.getView().findViewById(R.id.map);
        double zoom = map.getZoomLevelDouble();
        // Plus, plus, minus gives a net change of one level; each click gets 2 s of looper time so
        // the zoom it starts has ended before the next click.
        for (int button : new int[]{R.id.map_plus, R.id.map_plus, R.id.map_minus}) {
            fragment.getView().findViewById(button).performClick();
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        }
        assertEquals(zoom + 1, map.getZoomLevelDouble(), 1e-6);

        // Back leaves the map, and the map reopened from the header button must show the same zoom
        // + 1.
        main.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        map = openMap(main).getView().findViewById(R.id.map);
        assertEquals(zoom + 1, map.getZoomLevelDouble(), 1e-6);
    }

    @Test
    public void yandexMapShowsTheDemoCarAndZooms() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = startDemo(0);
        YaMapFragment fragment = (YaMapFragment) openMap(main);
        // carMarker is private, so it is read by reflection.
        Field carMarker = YaMapFragment.class.getDeclaredField("carMarker");
        carMarker.setAccessible(true);
        PlacemarkMapObject car = (PlacemarkMapObject) carMarker.get(fragment);
        assertEquals(DEMO_LAT, car.getGeometry().getLatitude(), 1e-6);
        assertEquals(DEMO_LON, car.getGeometry().getLongitude(), 1e-6);

        com.yandex.mapkit.map.Map map = ((com.yandex.mapkit.mapview.MapView) fragment.getView().findViewById(R.id.map)).getMap();
        float zoom = map.getCameraPosition().getZoom();
        // The Yandex camera's zoom is checked straight after the click, with no looper idling.
        fragment.getView().findViewById(R.id.map_plus).performClick();
        assertEquals(zoom + 1, map.getCameraPosition().getZoom(), 1e-6);
        assertEquals(DEMO_LAT, map.getCameraPosition().getTarget().getLatitude(), 1e-6); // it follows the car
    }
}
