/*
 * Exercises the event log and malfunction code screens against a CarRelay on a local port.
 * connect() resets the same shared state as the launcher tests, plus the event log counters and
 * filter. It then stores a registered car with its secret file, builds MainActivity and waits
 * until the car's state has arrived and the watched message has been heard. Each test opens a
 * screen from the side menu, acts on it, polls with waitFor and checks both the rows shown and
 * what the relay received or now holds.
 */
package ru.dalrovel.ghost.tabs;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentFactory;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.dalrovel.ghost.model.Profile;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.DBHelper;
import ru.dalrovel.ghost.utils.ServiceProvider;
import ru.dalrovel.ghost.utils.TcpLinkTest;
import ru.tecel.fancontrol.R;
import standin.CarRelay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The event log and the malfunction codes against the relay/car stand-in (stubs/standin/CarRelay). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CarLogAndCodesTest {
    private Application app;
    private CarRelay relay;
    private MainActivity main;

    @Before
    public void connect() throws Exception {
        app = RuntimeEnvironment.getApplication();
        relay = new CarRelay("+79990001122", "1234").start(0);
        app.getSharedPreferences("GhostPrefs", 0).edit()
                .putString("SERVER_HOST", "127.0.0.1").putInt("SERVER_PORT", relay.port()).commit();
        MainActivity.instance = null;
        AppHelper.setDemoMode(false);
        ServiceProvider.getInstance().disconnect();
        DBHelper.getInstance(app).close();
        ProfileMgr.loadProfiles(app);
        // The log's counters and filter are static and survive from earlier tests, so both are
        // reset before the screen is created.
        EventLogFragment.resetCounters();
        EventLogTest.clearFilter();

        Profile car = new Profile();
        car.setName("My car");
        car.setPhoneNumber(relay.phone);
        car.setAccessCode("1234");
        car.setIsDefault(true);
        car.setAuthPath(relay.authString);
        car.setSecurePath(new String(relay.secret));
        // saveProfile's result is kept, since its id names the secret file written next.
        car = ProfileMgr.saveProfile(car);
        ProfileMgr.setCurrentProfile(app, car);
        try (FileOutputStream out = app.openFileOutput("secpath" + car.id + ".dat", Context.MODE_PRIVATE)) {
            out.write(relay.secret);
        }
        // Set up before MainActivity exists, so the message it watches for cannot arrive before it
        // is listening; listEnded[0] is the flag waited on below.
        boolean[] listEnded = TcpLinkTest.heard(app, 8);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // and the end of the task list the app asks for on connecting (it closes the command overlay)
        waitFor(() -> ProfileMgr.getCurrentProfile().allSignificantInfoReceived() && listEnded[0]);
    }

    @After
    public void stopRelay() {
        ServiceProvider.getInstance().disconnect();
        relay.stop();
    }

    /**
     * Polls up to 500 rounds of 20 ms, about 10 seconds, draining the paused main looper each
     * round; the final assertion fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds each row through getView(i, null, list) instead of reading on-screen children, so
     * every adapter item is read without a layout pass.
     */
    private static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private String s(int id) {
        return main.getString(id);
    }

    @Test
    public void theLogAsksTheCarForItsEventsShowsTheirTextsAndAPullFromTheTopReloadsThem() throws Exception {
        EventLogTest.openMenu(main, R.string.tab_journal_name);
        PullToRefreshListView pull = main.findViewById(R.id.infoEventListEvents);
        ListView list = pull.getRefreshableView();
        waitFor(() -> list.getAdapter().getCount() == 4);
        // Each description joins the event type's text and its cause's text with ". "; the last
        // event has no cause, so only its type text shows.
        assertEquals(Arrays.asList(
                s(R.string.LOG_EVENT__ALARM) + ". " + s(R.string.carAlarmEventCauseHood),
                s(R.string.LOG_EVENT__VENTILATION_OFF) + ". " + s(R.string.equipmentOffCauseTimerHeater),
                s(R.string.LOG_EVENT__VENTILATION_ON) + ". " + s(R.string.equipmentOnCausePhone),
                s(R.string.LOG_EVENT__PROTECTIONOn)), rows(list, R.id.info_event_item_desc));
        assertEquals("09:20", rows(list, R.id.info_event_item_time).get(1));
        // The last frame the relay received is the app's request for the events; only its first
        // five bytes are compared.
        byte[] request = relay.received.get(relay.received.size() - 1);
        assertArrayEquals(new byte[]{14, 1, 0, 4, 0}, Arrays.copyOf(request, 5));

        // the car logs a new event (it becomes index 1); pulling from the top shows it
        relay.addEvent(79, 2, 24, 3, 7, 7, 45);
        // After refreshing, five rows show: the added event's text comes first and the earlier
        // oldest event moves to the fifth row.
        pull.setRefreshing();
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals(s(R.string.LOG_EVENT__PROTECTIONOff), rows(list, R.id.info_event_item_desc).get(0));
        assertEquals(s(R.string.LOG_EVENT__PROTECTIONOn), rows(list, R.id.info_event_item_desc).get(4));

        // the screen can be recreated by the system
        new FragmentFactory().instantiate(app.getClassLoader(), EventLogFragment.class.getName());
    }

    @Test
    public void diagnosticGetsTheCarsCodesATapSearchesTheWebAndAConfirmedClearEmptiesThem() throws Exception {
        EventLogTest.openMenu(main, R.string.malfunction_codes_item_title);
        ListView list = main.findViewById(R.id.listMalfunction);
        // The code list is empty until diagnostics are run.
        assertEquals(0, list.getAdapter().getCount());

        main.findViewById(R.id.btn_run_diagnostic).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(s(R.string.START_MALFUNCTION_DIAGNOSTIC), ((TextView) main.findViewById(R.id.textLoading)).getText().toString());
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("P0300", "P0171"), rows(list, R.id.InfoTitleName));
        // Waits for the progress bar to leave VISIBLE so the tap below is not made while loading
        // is still shown.
        waitFor(() -> main.findViewById(R.id.progressBar2).getVisibility() != android.view.View.VISIBLE);

        // Position 1 and id 1 pick the second code, P0171.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        // The tap opens a web search whose query is the code followed by "OBD", joined with "+".
        assertTrue(search.getDataString(), search.getDataString().endsWith("search?q=P0171+OBD"));

        main.findViewById(R.id.btn_clear_code).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s(R.string.malfunction_codes_clear_comfirm_alert_text), shadowOf(confirm).getMessage().toString());
        // The clear starts only after the confirmation is accepted, as the loading text then
        // shows.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(s(R.string.START_MALFUNCTION_CLEAR), ((TextView) main.findViewById(R.id.textLoading)).getText().toString());
        waitFor(() -> list.getAdapter().getCount() == 0);
        // Besides the empty list, the relay's own code array is now empty, so the clear reached
        // the relay.
        assertEquals(0, relay.malfunctionCodes.length);
    }
}
