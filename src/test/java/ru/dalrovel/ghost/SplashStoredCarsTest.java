/*
 * Runs the launcher screen with car profiles already stored and checks which screen it starts
 * next, talking to a CarRelay that listens on a local port. setUp starts the relay and writes its
 * host and port into the "GhostPrefs" preferences. It also resets state that would otherwise carry
 * over between tests: the MainActivity instance, demo mode, the ServiceProvider session, the
 * database helper and the loaded profiles. Each test stores cars with car(), may place secret
 * files with write(), then calls splash(). tearDown ends any main screen before disconnecting and
 * stopping the relay, and resets the same state.
 */
package ru.dalrovel.ghost;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import ru.dalrovel.ghost.model.Profile;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.tabs.MainButtonFragment;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.DBHelper;
import ru.dalrovel.ghost.utils.Prefs;
import ru.dalrovel.ghost.utils.ServiceProvider;
import ru.tecel.fancontrol.R;
import standin.CarRelay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's start when cars are stored. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SplashStoredCarsTest {
    private Application app;
    private CarRelay relay;
    /**
     * Set only by the test that opens the main screen and left null elsewhere, which tearDown
     * checks before winding the activity down.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The relay is started with port 0 and its real port is read back through relay.port()
        // below, so the test never depends on a fixed port.
        relay = new CarRelay("+79990001122", "1234").start(0);
        // commit() writes synchronously, so the host and port are stored before the launcher or
        // the provider read them later in the test.
        app.getSharedPreferences("GhostPrefs", 0).edit()
                .putString("SERVER_HOST", "127.0.0.1").putInt("SERVER_PORT", relay.port()).commit();
        // A static field, so without this it would still point at a MainActivity from an earlier
        // test in the same process.
        MainActivity.instance = null;
        AppHelper.setDemoMode(false);
        ServiceProvider.getInstance().disconnect();
        DBHelper.getInstance(app).close();
        ProfileMgr.loadProfiles(app);
    }

    @After
    public void tearDown() {
        // The main screen is paused, stopped and destroyed before the provider disconnects and the
        // relay stops, so the activity does not outlive the connection it used.
        if (main != null) main.pause().stop().destroy();
        ServiceProvider.getInstance().disconnect();
        relay.stop();
        AppHelper.setDemoMode(false);
        DBHelper.getInstance(app).close();
        ProfileMgr.loadProfiles(app);
    }

    /**
     * Stores a default car with the relay's phone and the access code "1234" the relay was created
     * with; a registered car also gets the relay's auth string and its secret as the secure path.
     * Returns the profile saveProfile hands back, whose id the tests use to name the per-car
     * "secpath<id>.dat" file.
     */
    private Profile car(String name, boolean registered) {
        Profile p = new Profile();
        p.setName(name);
        p.setPhoneNumber(relay.phone);
        p.setAccessCode("1234");
        p.setIsDefault(true);
        if (registered) {
            p.setAuthPath(relay.authString);
            p.setSecurePath(new String(relay.secret));
        }
        return ProfileMgr.saveProfile(p);
    }

    /**
     * MODE_PRIVATE replaces any existing file of that name, so writing "secpath.dat" a second time
     * in one test leaves only the new bytes.
     */
    private void write(String file, byte[] bytes) throws Exception {
        try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
    }

    /** Starts the launcher and returns the activity it leads to (null when none). */
    private Intent splash() {
        // setup() takes the launcher through create, start and resume; with the main looper
        // paused, its posted work runs only while idling, here for 3 seconds of looper time.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // getNextStartedActivity removes the intent it returns, so each call reports only what was
        // started since the previous one.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void theCurrentCarOpensTheMainScreenConnectedAtTheRelay() throws Exception {
        Profile car = car("Alpha", true);
        ProfileMgr.setCurrentProfile(app, car);
        // A registered car's secret lives in a file named after its profile id, here "secpath" +
        // car.id + ".dat".
        write("secpath" + car.id + ".dat", relay.secret);

        Intent next = splash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Built from the launcher's own intent, so the main screen receives whatever the launcher
        // put into it.
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Polls for up to 10 seconds of wall time because the relay answers on its own thread.
        // Each round sleeps 20 ms, then drains the paused main looper so the replies get handled;
        // the assertion fails the test once the deadline passes.
        long end = System.currentTimeMillis() + 10000;
        while (!ProfileMgr.getCurrentProfile().allSignificantInfoReceived()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(main.get().getCurrentFragment() instanceof MainButtonFragment);
        assertEquals("Alpha", ((TextView) main.get().findViewById(R.id.title_header_name)).getText().toString());
        assertTrue(ServiceProvider.getInstance().isSessionOpened());
        // (the provider checks 5 s after connecting that the car's state has come)
        Thread.sleep(5500);
    }

    @Test
    public void theOldSecpathFileMovesToTheOnlyCarOrWithSeveralCarsAllAreDropped() throws Exception {
        Profile alpha = car("Alpha", false);
        ProfileMgr.setCurrentProfile(app, alpha);
        // A secret file with no id in its name; with exactly one stored car the launcher moves it
        // to that car's file and still opens the main screen.
        write("secpath.dat", relay.secret);
        assertEquals(MainActivity.class.getName(), splash().getComponent().getClassName());
        assertFalse(app.getFileStreamPath("secpath.dat").exists());
        // The moved file must hold the 24 bytes written: the read count checks the length and
        // assertArrayEquals the content.
        byte[] moved = new byte[24];
        try (FileInputStream in = app.openFileInput("secpath" + alpha.id + ".dat")) {
            assertEquals(24, in.read(moved));
        }
        assertArrayEquals(relay.secret, moved);

        // With two cars stored and a new unnamed file, the launcher deletes every profile (count
        // 0), removes both secret files and opens registration instead.
        car("Beta", false);
        write("secpath.dat", relay.secret);
        assertEquals(RegistrationActivity.class.getName(), splash().getComponent().getClassName());
        assertEquals(0, DBHelper.getInstance(app).getProfileDao().countOf());
        assertFalse(app.getFileStreamPath("secpath.dat").exists());
        assertFalse(app.getFileStreamPath("secpath" + alpha.id + ".dat").exists());
    }

    @Test
    public void withoutNetworkTheDialogOffersSettingsAndDemoUnlessInSmsMode() {
        ProfileMgr.setCurrentProfile(app, car("Alpha", true));
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the shadowed ConnectivityManager report no connection; the
        // original info is kept in online so it can be restored.
        shadowOf(network).setActiveNetworkInfo(null);

        SplashScreenActivity offline = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Offline, the launcher starts nothing and shows the not-connected dialog instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.not_connected_to_internet), shadowOf(dialog).getMessage().toString());
        // The positive button leads to the system settings through Settings.ACTION_SETTINGS.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_SETTINGS, settings.getAction());
        // back from the settings with the network on: the start goes on to the main screen
        shadowOf(network).setActiveNetworkInfo(online);
        // Coming back from settings with RESULT_CANCELED still continues to the main screen once
        // the network is back, so the launcher goes by the network rather than the result code.
        shadowOf(offline).receiveResult(settings, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(network).setActiveNetworkInfo(null);

        // Offline again, splash() returns null because the dialog is shown instead of a new
        // screen.
        assertNull(splash());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button turns demo mode on and opens the main screen while there is still no
        // network.
        assertTrue(AppHelper.isDemoMode());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        AppHelper.setDemoMode(false);
        // The network is still null here; with SMS mode on, the launcher goes to the main screen
        // without the dialog.
        Prefs.setSmsEnabled(true);
        assertEquals(MainActivity.class.getName(), splash().getComponent().getClassName());
    }
}
