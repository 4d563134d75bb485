/*
 * Drives the main screen under Robolectric with a paused main looper and checks what each user
 * action sends and shows, for the demo car, for the SMS path and for a TCP link to a CarRelay on
 * the local host. Each test resets static app state in setUp, builds MainActivity, and then
 * alternates touch or click input with idle or waitFor, because work done on the providers'
 * threads reaches the screen only when the main looper is run. The TCP tests go through connect,
 * which starts the relay, points the app's stored server host and port at it, saves a registered
 * default car and waits for the car's state and task list; tearDown disconnects and stops that
 * relay.
 */
package ru.dalrovel.ghost.tabs;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import ru.dalrovel.ghost.model.Profile;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.DBHelper;
import ru.dalrovel.ghost.utils.Prefs;
import ru.dalrovel.ghost.utils.ServiceProvider;
import ru.dalrovel.ghost.utils.TcpLinkTest;
import ru.tecel.fancontrol.R;
import standin.CarRelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Commands from the main screen through each provider Profile.getProvider picks. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainCommandsTest {
    private Application app;
    private MainActivity main;
    /**
     * Null unless a test called connect; tearDown checks it to decide whether there is a link and
     * a relay to shut down.
     */
    private CarRelay relay;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static state can carry over from an earlier test in the same run, so the activity
        // instance, demo mode and the database helper are reset before the profiles are loaded
        // again.
        MainActivity.instance = null;
        AppHelper.setDemoMode(false);
        DBHelper.getInstance(app).close();
        ProfileMgr.loadProfiles(app);
    }

    @After
    public void tearDown() {
        AppHelper.setDemoMode(false);
        // SMS mode is a stored preference, so it is switched off here even when a test that turned
        // it on failed midway.
        Prefs.setSmsEnabled(false);
        if (relay != null) {
            ServiceProvider.getInstance().disconnect();
            relay.stop();
        }
    }

    @Test
    public void demoHeaterHeldOnTheMainScreenStartsOnTheDemoCarAndItsClockTicks() throws Exception {
        AppHelper.setDemoMode(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        // The heater starts when its button is held for over a second.
        View heater = main.findViewById(R.id.mainHeater);
        long t = SystemClock.uptimeMillis();
        heater.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The finger stays down until the command overlay appears, so the release always comes
        // after the hold has been recognised.
        waitFor(() -> overlay().getVisibility() == View.VISIBLE);
        heater.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        // Right after the release the overlay names the heater command, before the demo car has
        // answered.
        assertEquals(main.getString(R.string.HEATER_ON), text(R.id.textLoading));

        // The demo car answers: the button now offers to stop the heater and the overlay reports
        // success, then closes.
        waitFor(() -> text(R.id.textLoading).equals(main.getString(R.string.COMMAND_EXECUTION_SUCCESS)));
        assertEquals(main.getString(R.string.main_button_heater_off), text(R.id.mainHeaterSensorsText));
        assertEquals(View.VISIBLE, main.findViewById(R.id.heaterTimerSection).getVisibility());
        // The engine temperature is read while the success message is still up, so the later
        // comparison proves the value moved on after the command finished.
        String engineTemp = text(R.id.engineTempValue);
        waitFor(() -> overlay().getVisibility() == View.GONE);
        // The demo clock keeps warming the engine, shown on the slide-up panel.
        waitFor(() -> !engineTemp.equals(text(R.id.engineTempValue)));
    }

    @Test
    public void demoServiceModeErrorFromTheSearchTimersThreadIsShownOnTheUiThread() throws Exception {
        AppHelper.setDemoMode(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // With the service mode flag set to 1, ending the demo search is expected to produce the
        // demo_service_on_error message.
        ProfileMgr.getCurrentProfile().getStateSystem().setByte("modeService", (byte) 1);
        // the demo search timer ends the search on its own thread
        Throwable[] thrown = {null};
        Thread timer = new Thread(() -> ProfileMgr.getCurrentProvider().setSearchMode(false));
        timer.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        timer.start();
        timer.join();
        assertEquals(null, thrown[0]);
        // The toast appears only once the main looper runs what the timer thread posted to it.
        idle();
        assertEquals(AppHelper.getStringResource("demo_service_on_error"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsHeaterStartOpensTheMessagingAppWithTheCommand() {
        // No relay exists in this test, so car() leaves the auth and secret paths unset and only
        // the phone number and access code matter.
        Profile car = car();
        Prefs.setSmsEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        // With SMS on, a plain click opens the start dialog tagged "hotter" instead of sending at
        // once.
        controller.get().findViewById(R.id.mainHeater).performClick();
        idle();
        // the dialog outlives a rotation
        main = controller.recreate().get();
        idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("hotter");
        dialog.getDialog().findViewById(R.id.startEng).performClick();
        idle();

        // The command is handed to another app: the intent carries the car's number as the smsto
        // address and the command text in sms_body, and a toast tells the user.
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + car.getPhoneNumber(), sms.getDataString());
        assertEquals("1234*042#", sms.getStringExtra("sms_body"));
        assertEquals(main.getString(R.string.sms_toast_notice), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStopsAStartingEngineAndClosesACommandItCannotReverse() {
        AppHelper.setDemoMode(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // setLoadingMessage puts the overlay into the state of the named command without sending
        // anything; no idle follows either click, so both outcomes must happen inside the click
        // handler.
        MainActivity.setLoadingMessage("ignition");
        main.findViewById(R.id.btnCancelCommand).performClick();
        // Cancelling while the engine is starting does not close the overlay; its text switches to
        // ENGINE_OFF.
        assertEquals(AppHelper.getStringResource("ENGINE_OFF"), text(R.id.textLoading));

        MainActivity.setLoadingMessage("ventilation_system_start");
        main.findViewById(R.id.btnCancelCommand).performClick();
        // A ventilation start has no such reversal, so cancel just hides the overlay.
        assertEquals(View.GONE, overlay().getVisibility());
    }

    @Test
    public void tcpHeaterHeldReachesTheCarAndTheOverlayClosesOnItsNewState() throws Exception {
        connect();

        // a hold of 1.3 s: the car answers later than the release, so the heater is only started
        View heater = main.findViewById(R.id.mainHeater);
        // Thread.sleep makes the hold last in real time, and idle then runs what the press
        // scheduled on the main looper before the finger is lifted.
        long t = SystemClock.uptimeMillis();
        heater.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(1300);
        idle();
        heater.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        // The overlay is still up at the release because the car has not answered yet; it closes
        // only when the new heater state arrives.
        assertEquals(View.VISIBLE, overlay().getVisibility());
        waitFor(() -> overlay().getVisibility() == View.GONE);

        // The last frame the relay got starts with 42, and exactly one 42 or 43 arrived, so the
        // hold sent one command; the icon test shows 42 for turning the heater on and 43 for
        // turning it off.
        assertEquals(42, relay.received.get(relay.received.size() - 1)[0]);
        assertEquals(1, relay.received.stream().filter(c -> c[0] == 42 || c[0] == 43).count());
        assertEquals(3, relay.getField(3, 1, 3, 3));
        // With the heater on, the button offers to turn it off and mainHeaterPlus becomes visible.
        assertEquals(main.getString(R.string.main_button_heater_off), text(R.id.mainHeaterSensorsText));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainHeaterPlus).getVisibility());
    }

    @Test
    public void aCommandTheCarRefusesLeavesTheOverlayOnItsErrorUntilBack() throws Exception {
        connect();
        // The relay is told to answer command 42 with 3, which the app must treat as a refusal.
        relay.commands.put(42, (s, args) -> 3);

        main.findViewById(R.id.mainHeater).performClick();
        // The error state leaves only the back button: the spinner and the cancel button are gone,
        // and the heater button still offers to turn it on.
        waitFor(() -> main.findViewById(R.id.btnBack).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.progressBar2).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnCancelCommand).getVisibility());
        assertEquals(main.getString(R.string.main_button_heater_on), text(R.id.mainHeaterSensorsText));

        // Back is the only way out of the error state; one click hides the overlay.
        main.findViewById(R.id.btnBack).performClick();
        assertEquals(View.GONE, overlay().getVisibility());
    }

    @Test
    public void theSlideUpPanelsHeaterIconStartsTheHeaterWhenOffAndStopsItWhenOn() throws Exception {
        connect();
        // The same view sends 42 when the heater is off and 43 once heaterState reads 3; each wait
        // needs both the new state and the closed overlay before the next click.
        View icon = main.findViewById(R.id.mainHeaterIcon);

        icon.performClick();
        waitFor(() -> heaterState() == 3 && overlay().getVisibility() == View.GONE);
        assertEquals(42, relay.received.get(relay.received.size() - 1)[0]);
        assertEquals(main.getString(R.string.main_button_heater_off), text(R.id.mainHeaterSensorsText));

        icon.performClick();
        waitFor(() -> heaterState() == 1 && overlay().getVisibility() == View.GONE);
        assertEquals(43, relay.received.get(relay.received.size() - 1)[0]);
    }

    @Test
    public void theDropDownMenuActsOnTheUsersPicks() throws Exception {
        connect();
        // The button screen's view holds one copy of the menu; a second copy lives in the slide-up
        // panel.
        MainButtonFragment buttons = (MainButtonFragment) main.getCurrentFragment();
        Spinner menu = buttons.getView().findViewById(R.id.main_menu);
        // items: Demo mode, Add car, Tech support, About, Exit; a selection the program makes is no pick
        menu.setSelection(3);
        idle();
        assertTrue(main.getCurrentFragment() instanceof MainButtonFragment);

        // Item 2 is tech support: it opens the dialer with the support number.
        pick(menu, 2);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + main.getString(R.string.tech_support_tel_number), dial.getDataString());

        // Item 0 switches to demo mode, making the demo car current and dropping the TCP link.
        pick(menu, 0);
        assertTrue(AppHelper.isDemoMode());
        assertEquals(main.getString(R.string.main_menu_demo_mode), ProfileMgr.getCurrentProfile().getName());
        assertFalse(ServiceProvider.getInstance().isConnected());

        // the slide-up panel's copy of the menu
        Fragment panel = ((MainButtonFragment) main.getCurrentFragment()).getChildFragmentManager()
                .findFragmentById(R.id.infoPanelContainer);
        // The panel's copy acts the same: item 1 opens the car editor, and after back, item 3 on
        // the button screen opens About.
        pick(panel.getView().findViewById(R.id.main_menu), 1);
        assertTrue(main.getCurrentFragment() instanceof ProfileEditFragment);
        main.onBackPressed();
        idle();
        pick(((MainButtonFragment) main.getCurrentFragment()).getView().findViewById(R.id.main_menu), 3);
        assertTrue(main.getCurrentFragment() instanceof AboutFragment);
    }

    @Test
    public void demoHeaterTimeToOffWithoutItsSecondsKeepsItsMinutes() {
        AppHelper.setDemoMode(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        MainButtonFragment buttons = (MainButtonFragment) main.getCurrentFragment();
        // A seconds byte of -1 is written next to 10 minutes; getTimeToOffText must drop the
        // seconds and show "10" with the minutes unit.
        ProfileMgr.getCurrentProfile().getStateService2().setByte("heater_time_to_off", (byte) 10);
        ProfileMgr.getCurrentProfile().getStateService2().setByte("heater_time_to_off_sec", (byte) -1);
        assertEquals("10 " + main.getString(R.string.mins), buttons.getTimeToOffText());
    }

    @Test
    public void theServiceCodeScreenCountsOnlyTypedDigits() {
        AppHelper.setDemoMode(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        EnterPukCodeFragment.openEnterPukCode(true);
        idle();
        View screen = main.getCurrentFragment().getView();
        EditText in = screen.findViewById(R.id.fake);
        // a paste counts only its last digit, so deleting both digits leaves none counted
        in.append("12");
        // Trace: the paste adds one to the count, and the two deletions must bring it to zero and
        // not below, so that the four digits typed next are counted as exactly four.
        in.getText().delete(1, 2);
        in.getText().delete(0, 1);
        for (char c : "1234".toCharArray()) in.append(String.valueOf(c));
        // Send is on once four digits are counted.
        assertTrue(screen.findViewById(R.id.btn_send).isEnabled());
        // typing on past four digits, to ten, only keeps Send off
        for (char c : "567890".toCharArray()) in.append(String.valueOf(c));
        assertFalse(screen.findViewById(R.id.btn_send).isEnabled());
    }

    /** The user opens the drop-down with a tap and picks the item at this position. */
    private static void pick(Spinner menu, int position) {
        long t = SystemClock.uptimeMillis();
        // The down and up pair opens the drop-down as a user's tap would, which marks the
        // following setSelection as the user's pick.
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        menu.setSelection(position);
        idle();
    }

    private int heaterState() {
        // Reads the heater flag from the service state; the icon test waits for 3 after a start
        // and for 1 after a stop.
        return ProfileMgr.getCurrentProfile().getStateService().getByte("automatic_heater_start");
    }

    private Profile car() {
        // Builds a default car and makes it current; while a relay runs, it also takes the relay's
        // auth string and secret, as registration would leave them.
        Profile car = new Profile();
        car.setName("My car");
        car.setPhoneNumber("+79990001122");
        car.setAccessCode("1234");
        car.setIsDefault(true);
        if (relay != null) {
            car.setAuthPath(relay.authString);
            car.setSecurePath(new String(relay.secret));
        }
        // The saved profile is kept in place of the one built here, and connect uses its id to
        // name the secret file.
        car = ProfileMgr.saveProfile(car);
        ProfileMgr.setCurrentProfile(app, car);
        return car;
    }

    /** A registered car behind the relay stand-in, then the main screen connected to it. */
    private void connect() throws Exception {
        // start(0) leaves the port choice to the relay, so the real port is read back and stored
        // with the host; commit writes both before the activity starts.
        relay = new CarRelay("+79990001122", "1234").start(0);
        app.getSharedPreferences("GhostPrefs", 0).edit()
                .putString("SERVER_HOST", "127.0.0.1").putInt("SERVER_PORT", relay.port()).commit();
        // Drops any earlier link so that the next connection uses the new host and port.
        ServiceProvider.getInstance().disconnect();
        Profile car = car();
        // Besides being stored on the profile, the secret is written to a file whose name is built
        // from the saved car's id.
        try (FileOutputStream out = app.openFileOutput("secpath" + car.id + ".dat", Context.MODE_PRIVATE)) {
            out.write(relay.secret);
        }
        // The listener is set up before the activity is built, so it cannot miss the task list the
        // app asks for as it connects; listEnded[0] turns true when that list ends.
        boolean[] listEnded = TcpLinkTest.heard(app, 8);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // and the end of the task list the app asks for on connecting (it closes the command overlay)
        waitFor(() -> ProfileMgr.getCurrentProfile().allSignificantInfoReceived() && listEnded[0]);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private View overlay() {
        // The overlay's visibility is that of the first child of the dialogLoading container, not
        // of the container itself.
        return ((ViewGroup) main.findViewById(R.id.dialogLoading)).getChildAt(0);
    }

    private static void idle() {
        // In paused mode, tasks posted to the main looper run only when it is idled like this.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (the providers' threads post to it). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms of real time for up to 10 s, idling the looper each round so posts
        // from other threads run; past the deadline the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }
}
