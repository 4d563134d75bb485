/*
 * Robolectric tests run the app's registration and main screens, and its TCPClient, against a
 * CarRelay listening on a loopback port. Setup writes the relay's port into the app's preferences
 * and resets the app's static state, so each test starts unconnected. The register and connect
 * helpers bring the app to a registered or connected car. waitFor then polls a condition while
 * idling the main looper, because in PAUSED mode nothing the link's threads post to the main
 * thread runs until the looper is idled.
 */
package ru.dalrovel.ghost.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import ru.dalrovel.ghost.RegistrationActivity;
import ru.dalrovel.ghost.model.Profile;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.views.NoRegView;
import ru.tecel.fancontrol.R;
import standin.CarRelay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The link to the car over TCP: the real ServiceProvider against the relay/car stand-in
 * (stubs/standin/CarRelay) started on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TcpLinkTest {
    /**
     * The relay is built with these, so registering with CODE succeeds and any other code, such as
     * "4321", is refused.
     */
    private static final String PHONE = "+79990001122";
    private static final String CODE = "1234";

    private Application app;
    private CarRelay relay;

    @Before
    public void startRelay() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS pick a free port; relay.port() gives the real one, written to the
        // preferences before anything connects.
        relay = new CarRelay(PHONE, CODE).start(0);
        // commit writes synchronously, so the host and port are stored before ServiceProvider or a
        // screen reads them.
        app.getSharedPreferences("GhostPrefs", 0).edit()
                .putString("SERVER_HOST", "127.0.0.1").putInt("SERVER_PORT", relay.port()).commit();
        // the app keeps these in statics, which outlive a test
        MainActivity.instance = null;
        AppHelper.setDemoMode(false);
        // The provider is a singleton, so a link an earlier test left open is dropped before this
        // test's profiles are loaded.
        ServiceProvider.getInstance().disconnect();
        DBHelper.getInstance(app).close();
        ProfileMgr.loadProfiles(app);
    }

    /**
     * The provider disconnects before the relay stops, and the DB helper is closed, so the next
     * setup starts without a link or open database.
     */
    @After
    public void stopRelay() {
        ServiceProvider.getInstance().disconnect();
        relay.stop();
        DBHelper.getInstance(app).close();
    }

    @Test
    public void registrationByPhoneAndCodeSavesTheCarAndItsSecretAndOpensTheMainScreen() throws Exception {
        // the screen is left while the car answers: its answer is still taken
        register(CODE).pause().stop();

        // peek waits without consuming; getNextStartedActivity then takes the intent for the class
        // check.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Profile car = ProfileMgr.getProfileByName("My car");
        assertNotNull(car);
        assertEquals(PHONE, car.getPhoneNumber());
        assertEquals(relay.authString, car.getAuthPath());
        assertEquals(car, ProfileMgr.getCurrentProfile());
        // The secret file is named after the saved profile's id and must yield exactly 24 bytes in
        // one read, equal to the relay's secret.
        byte[] secret = new byte[24];
        try (FileInputStream in = app.openFileInput("secpath" + car.id + ".dat")) {
            assertEquals(24, in.read(secret));
        }
        assertArrayEquals(relay.secret, secret);
    }

    @Test
    public void aWrongAccessCodeIsRefusedWithTheNoRegistrationDialog() throws Exception {
        register("4321");

        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView() instanceof NoRegView);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // No activity was started and no profile was saved, so a refused code leaves nothing
        // behind.
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        assertTrue(ProfileMgr.getProfiles().isEmpty());
    }

    @Test
    public void connectFromTheMainScreenShowsTheCarsStateAndBalanceAndSyncsItsClockAndLanguage() throws Exception {
        // the car's clock was never set (flags: date and time not set); its language is ru (0)
        relay.state.put(35, new byte[]{0, 1, 1, 0, 0, 0x06});
        relay.setField(36, 2, 0, 8, 0);
        MainActivity main = connect();

        // the slide-up panel shows the car's balance (sent after its state) once it has reached it
        waitFor(() -> text(main, R.id.balanceValue).startsWith("123.45"));
        // The status text and the panel both show the balance with the currency string appended,
        // e.g. "123.45 " plus currency_roubles.
        assertEquals("123.45 " + AppHelper.getStringResource("currency_roubles"), main.getStatusText());
        assertEquals("123.45 " + AppHelper.getStringResource("currency_roubles"), text(main, R.id.balanceValue));
        assertEquals(State.formatVoltage((byte) 74), text(main, R.id.batteryValue));
        // the car's clock was not set: the phone's goes out (0xF1); its language differs: "en" (1) goes out
        waitFor(() -> (relay.state.get(35)[5] & 6) == 0 && relay.state.get(36)[2] == 1);
        // The first byte of field 35 now holds the phone's year minus 2000, which shows the
        // phone's clock went out.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2000, (int) relay.state.get(35)[0]);
    }

    @Test
    public void protectionOnGoesFromTheMainScreenToTheCarAndItsAnswerBack() throws Exception {
        MainActivity main = connect();
        View overlay = ((ViewGroup) main.findViewById(R.id.dialogLoading)).getChildAt(0);

        // what a main-screen command does: the overlay, then the provider's command
        MainActivity.setLoadingMessage("modeProtection");
        ProfileMgr.getCurrentProvider().protectionOn();
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(main.getString(R.string.MODE_PROTECTION_ON), text(main, R.id.textLoading));

        waitFor(() -> main.findViewById(R.id.progressBar2).getVisibility() == View.GONE);
        // Only the most recent frame is checked, so an earlier frame starting with 3 would not
        // pass.
        assertEquals(3, relay.received.get(relay.received.size() - 1)[0]);
        assertEquals(1, relay.getField(2, 0, 2, 2));
        assertEquals(1, (int) ProfileMgr.getCurrentProfile().getStateSystem().getByte("modeProtection"));
        assertEquals(View.GONE, main.findViewById(R.id.btnBack).getVisibility());
        waitFor(() -> overlay.getVisibility() == View.GONE);

        // a command's listener hears the answer, however fast it comes back
        int[] result = {-1};
        // result starts at -1, so the wait ends only once the listener has run with 0.
        ServiceProvider.getInstance().sendCommandWithListener(4, null, r -> { result[0] = r; return true; });
        waitFor(() -> result[0] == 0);
        assertEquals(0, relay.getField(2, 0, 2, 2));
    }

    @Test
    public void aFrameWithABadCrcIsDroppedAndALostLinkShowsConnectionLost() throws Exception {
        MainActivity main = connect();
        String balance = main.getStatusText();

        // balance 999.00 with a broken CRC8, then a good state frame
        byte[] bad = {(byte) 0xC5, 9, 20, (byte) 0x3C, (byte) 0x86, 1, 0, 2, 0};
        // The CRC8 is computed over the first 8 bytes and its lowest bit flipped, so it can never
        // match and the frame must be dropped.
        bad[8] = (byte) (CRC8.compute(bad, 8) ^ 1);
        relay.pushRaw(bad);
        relay.setField(2, 0, 2, 2, 1);
        relay.push(2);
        // Waiting on the good frame after the bad one means the bad one has already been read from
        // the same stream.
        waitFor(() -> ProfileMgr.getCurrentProfile().getStateSystem().getByte("modeProtection") == 1);
        // An unchanged status text shows the 999.00 balance in the bad frame was not applied.
        assertEquals(balance, main.getStatusText());

        // Stopping the relay cuts the open socket; the app must then show the connection-lost
        // dialog and reset the status to "-".
        relay.stop();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && main.getString(R.string.dialog_connection_lost_text).equals(
                        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        assertEquals("-", main.getStatusText());
    }

    /** A registered car (as registration leaves it), then MainActivity as the launcher opens it. */
    private MainActivity connect() throws Exception {
        Profile car = new Profile();
        car.setName("My car");
        car.setPhoneNumber(PHONE);
        car.setAccessCode(CODE);
        car.setIsDefault(true);
        car.setAuthPath(relay.authString);
        // The secret is kept both as a string on the profile and as raw bytes in secpath<id>.dat,
        // as registration stores it.
        car.setSecurePath(new String(relay.secret));
        car = ProfileMgr.saveProfile(car);
        ProfileMgr.setCurrentProfile(app, car);
        try (FileOutputStream out = app.openFileOutput("secpath" + car.id + ".dat", Context.MODE_PRIVATE)) {
            out.write(relay.secret);
        }
        // The receiver is registered before the activity is built, so message 8 sent during
        // connecting is not missed.
        boolean[] listEnded = heard(app, 8);
        // setup() runs the activity through create, start and resume, which starts the connection.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // and the end of the task list the app asks for on connecting (it closes the command overlay)
        waitFor(() -> ProfileMgr.getCurrentProfile().allSignificantInfoReceived() && listEnded[0]);
        return main;
    }

    @Test
    public void sendsToAClientWhoseConnectFailedAreDroppedAndLeaveNoThreadWaiting() throws Exception {
        int closedPort;
        // The socket is closed at once, so nothing listens on closedPort and the client's connect
        // fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TCPClient client = new TCPClient("127.0.0.1", closedPort, null);
        client.sendMessage(new byte[]{1}, null);
        waitFor(client::isStopped);
        // A send after the client has stopped must be dropped; the sleep gives any thread it might
        // start time to appear in the stacks.
        client.sendMessage(new byte[]{2}, null);
        Thread.sleep(300);
        // the failed connect's broadcast (status 0) is delivered here, not in the next test
        idle();
        // Any frame from one of TCPClient's nested or anonymous classes in any live thread means a
        // thread is still waiting.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                assertFalse(frame.getClassName(), frame.getClassName().startsWith(TCPClient.class.getName() + "$"));
            }
        }
    }

    /** Set once the app broadcasts the message: the screens' receivers hear it in the same pass of the main looper. */
    public static boolean[] heard(Context context, int message) {
        // A one-element array lets the anonymous receiver set a result the caller can read; |=
        // keeps it true after other messages arrive.
        boolean[] heard = {false};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The extra defaults to -1, so intents without a message never match a
                // non-negative message.
                heard[0] |= intent.getIntExtra(BCTags.extraMessage, -1) == message;
            }
        }, new IntentFilter(BCTags.uiIntentAction));
        return heard;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Fills the registration form, presses Connect and accepts the terms, "Init" and the notice. */
    private ActivityController<RegistrationActivity> register(String code) {
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        Activity reg = controller.get();
        ((EditText) reg.findViewById(R.id.regTextNumber)).setText(PHONE);
        ((EditText) reg.findViewById(R.id.regTextKey)).setText(code);
        ((EditText) reg.findViewById(R.id.regTextNameProfile)).setText("My car");
        reg.findViewById(R.id.buttonRegistrationConnect).performClick();
        // Each pass idles so the next dialog appears, then presses its positive button; androidx
        // and platform AlertDialog are unrelated classes, so both are handled.
        for (int i = 0; i < 3; i++) {
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof androidx.appcompat.app.AlertDialog) {
                ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        // A last idle runs what the third button posted before the controller is returned.
        idle();
        return controller;
    }

    private static void idle() {
        // In PAUSED mode this runs the main-looper tasks already due; it does not wait for work
        // still in the link's threads.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (the link's threads post to it). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 seconds; each pass sleeps 20 ms for the link's threads and then
        // idles, failing with "timed out" once the deadline passes.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }
}
