/*
 * Robolectric tests that drive the heater, task manager, engine start, fuel tank and sensor
 * settings screens of MainActivity through clicks on side-menu rows, settings-list rows, pickers
 * and dialogs, then check what the current Profile and TaskManager hold. Half of the tests run in
 * demo mode with startDemo. The other half start a CarRelay on a loopback port with car(),
 * register a car that points at it with connect(), and wait on the relay's task slots and state
 * fields. The looper is paused, so every UI step is followed by idle() or waitFor() before
 * anything is checked; @Before and @After reset the app's static state between tests.
 */
package ru.dalrovel.ghost.tabs.settings;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.dalrovel.ghost.model.Profile;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.Task;
import ru.dalrovel.ghost.model.TaskManager;
import ru.dalrovel.ghost.tabs.BaseFragment;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.DBHelper;
import ru.dalrovel.ghost.utils.ServiceProvider;
import ru.dalrovel.ghost.utils.TcpLinkTest;
import ru.dalrovel.ghost.views.CustomPicker;
import ru.dalrovel.ghost.views.CustomPickerListener;
import ru.dalrovel.ghost.views.CustomSeekBar;
import ru.tecel.fancontrol.R;
import standin.CarRelay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The heater, task manager, engine, fuel tank and sensor settings, opened from the side menu's
 * Heater entry and the Settings list as a user does: in demo mode, and connected to the relay/car
 * stand-in (stubs/standin/CarRelay) on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsPartBTest {

    /**
     * Shared by the demo and relay tests; preferences, the profile database and the secret file
     * are all written through this application context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Null in demo tests, so stopRelay checks it before stopping; car() sets it, and connect()
     * reads its port, auth string and secret, so car() must run first.
     */
    private CarRelay relay;

    @Before
    public void resetStatics() {
        // the app keeps these in statics, which outlive a test
        MainActivity.instance = null;
        // Each test picks its own mode: startDemo switches demo on, connect() leaves it off.
        AppHelper.setDemoMode(false);
        ServiceProvider.getInstance().disconnect();
        DBHelper.getInstance(app).close();
        // Profiles are reloaded only after the database is closed, so each test starts from what
        // the store now holds.
        ProfileMgr.loadProfiles(app);
        TaskManager.reset();
    }

    @After
    public void stopRelay() {
        // a screen left resumed would go on hearing the broadcasts of the next test
        if (controller != null) controller.pause().stop().destroy();
        ServiceProvider.getInstance().disconnect();
        // The relay stops only after the link is disconnected.
        if (relay != null) relay.stop();
        DBHelper.getInstance(app).close();
    }

    /** A registered car (as registration leaves it), connected through the stand-in. */
    private void connect() throws Exception {
        // The app reads its server address from these preferences when MainActivity is built, so
        // they are written, with commit rather than apply, before setup() runs.
        app.getSharedPreferences("GhostPrefs", 0).edit()
                .putString("SERVER_HOST", "127.0.0.1").putInt("SERVER_PORT", relay.port()).commit();
        Profile car = new Profile();
        car.setName("My car");
        car.setPhoneNumber("+79990001122");
        car.setAccessCode("1234");
        car.setIsDefault(true);
        car.setAuthPath(relay.authString);
        car.setSecurePath(new String(relay.secret));
        // The saved profile is taken back from saveProfile because its id names the secret file
        // written below.
        car = ProfileMgr.saveProfile(car);
        ProfileMgr.setCurrentProfile(app, car);
        // The secret goes to the app's private files as raw bytes, in a file named from the
        // profile id, e.g. secpath1.dat for id 1.
        try (FileOutputStream out = app.openFileOutput("secpath" + car.id + ".dat", Context.MODE_PRIVATE)) {
            out.write(relay.secret);
        }
        // Registered before the activity exists, so the broadcast that ends the first task-list
        // read cannot arrive before anyone is listening.
        boolean[] listEnded = TcpLinkTest.heard(app, 8);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // and the end of the task list the app asks for on connecting (it closes the command overlay)
        waitFor(() -> ProfileMgr.getCurrentProfile().allSignificantInfoReceived() && listEnded[0]);
    }

    private CarRelay car() throws Exception {
        // Port 0 lets the relay take a free port, which connect() then reads back through
        // relay.port().
        relay = new CarRelay("+79990001122", "1234").start(0);
        return relay;
    }

    /** Runs the main looper until the condition holds (the link's threads post to it). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline; a condition still false by then fails the test with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The real sleep gives the link's own threads time to run and post their results; the
            // looper step then runs what they posted.
            Thread.sleep(20);
            // the clock moves on too: a frame the screen waits for runs (the car answers later)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // One more second of looper time runs whatever the condition's last step queued, such as a
        // follow-up redraw.
        idle();
    }

    private View overlay() {
        // The loading overlay is the first child of the dialogLoading container; the tests read
        // its visibility to see whether a command is still pending or has failed.
        return ((ViewGroup) main.findViewById(R.id.dialogLoading)).getChildAt(0);
    }

    private void startDemo() {
        AppHelper.setDemoMode(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // A second of looper time lets the first fragment and its menu finish attaching before any
        // row is clicked.
        idle();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Every helper below looks views up in this fragment, so after each screen change the next
     * lookup lands on the new screen.
     */
    private BaseFragment current() {
        return main.getCurrentFragment();
    }

    private View view(int id) {
        return current().getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Clicks the row of a list (side menu or settings list) that shows the given text. */
    private void clickRow(ListView list, int textRes) {
        // The row is found by its visible text rather than by position, because the menus change
        // with the mode and with the car's software.
        String text = main.getString(textRes);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row's view is built anew from the adapter with no view to reuse, then searched
            // for a TextView whose text matches exactly.
            if (hasText(adapter.getView(i, null, list), text)) {
                // Position and id are both i; the click goes through the list's item-click
                // listener just as a tap on the row would.
                list.performItemClick(adapter.getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        // No matching row fails the test at once instead of leaving it on the wrong screen.
        throw new AssertionError("no row " + text);
    }

    private void menu(int textRes) {
        clickRow((ListView) main.findViewById(android.R.id.list), textRes);
    }

    private void row(int textRes) {
        clickRow((ListView) view(R.id.list), textRes);
    }

    private static boolean hasText(View v, String text) {
        // contentEquals compares the text as characters, so a styled CharSequence from getText()
        // still matches a plain String.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private void chooseInDialog(int optionId) {
        // Only the most recent AlertDialog is used, so this must run right after the click that
        // opens the choice dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(optionId).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The current fragment must implement CustomPickerListener; on a screen that does not, the
     * cast throws ClassCastException.
     */
    private void pick(int pickerId, int index) {
        ((CustomPicker) view(pickerId)).setCurrentIndex(index);
        // What the picker reports when a scroll comes to rest.
        ((CustomPickerListener) current()).onScrollSettled();
    }

    /**
     * Counts the child views of a container, which these screens fill with one child per task.
     */
    private static int rows(int id, MainActivity main) {
        return ((ViewGroup) main.getCurrentFragment().getView().findViewById(id)).getChildCount();
    }

    /**
     * Reads a named byte from the current profile's whole-system state, where the save screens
     * store their values.
     */
    private static byte state(String name) {
        return ProfileMgr.getCurrentProfile().getStateAllServiceSystem().getByte(name);
    }

    @Test
    public void heaterOffSavesTheShutdownByTemperature() {
        // Demo mode needs no relay; the saves are expected to take effect in the profile without
        // any network step.
        startDemo();
        menu(R.string.main_menu_heater_caption);
        row(R.string.tab_settings_name);
        assertEquals(SettingsHeaterOff.class, current().getClass());

        // The by-temperature line is chosen before its picker is moved, and moving the picker is
        // what enables Save.
        click(R.id.byTempLine);
        pick(R.id.byTempValue, 2);
        assertTrue(view(R.id.heater_off_save).isEnabled());
        click(R.id.heater_off_save);

        // Mode 2 with the third temperature (50) reaches the demo car and the screen takes it as saved.
        assertEquals(2, (int) ProfileMgr.getCurrentProfile().getStateService2().getByte("heater_shutdown_condition"));
        // The stored byte is 50 above the chosen temperature: 50 °C is expected as 100.
        assertEquals(50 + 50, state("engine_temp_to_turn_off_heater"));
        assertFalse(view(R.id.heater_off_save).isEnabled());
    }

    @Test
    public void heaterScheduleIsAddedThenDeletedFromTheHeaderBasket() {
        startDemo();
        menu(R.string.main_menu_heater_caption);
        row(R.string.settings_heater_start_schedule);
        click(R.id.addHeaterTask);
        chooseInDialog(R.id.schedule);
        click(R.id.selectionDay2);
        pick(R.id.pickerHours, 7);
        pick(R.id.pickerMinutes, 30);
        click(R.id.btn_save);

        // Back on the list, the task shows in the heater section.
        assertEquals(SettingsHeaterTaskManager.class, current().getClass());
        assertEquals(1, rows(R.id.heaterTasks, main));
        assertEquals("07:30", ((TextView) view(R.id.timeToStart)).getText().toString());
        // The single task on the list is the one the editor just saved.
        Task task = TaskManager.getTasks().get(0);
        assertTrue(task.isFlagSet((byte) 2));
        assertEquals(1, task.subType);

        // The basket opens delete mode; back leaves it on the same screen.
        main.findViewById(R.id.title_header_button3).performClick();
        idle();
        assertEquals(View.VISIBLE, view(R.id.buttonsPanel).getVisibility());
        // Back first leaves delete mode, so the panel hides while the fragment stays the same.
        main.onBackPressed();
        idle();
        assertEquals(View.GONE, view(R.id.buttonsPanel).getVisibility());
        assertEquals(SettingsHeaterTaskManager.class, current().getClass());

        main.findViewById(R.id.title_header_button3).performClick();
        idle();
        // Ticks the only task, then deletes it; the panel closes once the list is empty.
        click(R.id.checkButton);
        click(R.id.btn_delete);
        assertEquals(0, TaskManager.getTasks().size());
        assertEquals(0, rows(R.id.heaterTasks, main));
        assertEquals(View.GONE, view(R.id.buttonsPanel).getVisibility());
    }

    @Test
    public void taskManagerSchedulesAreSavedSwitchedDeletedAndEdited() {
        startDemo();
        menu(R.string.tab_settings_name);
        row(R.string.settings_task_manager);
        click(R.id.addEngineStartTask);
        chooseInDialog(R.id.schedule);
        click(R.id.selectionDay5);
        click(R.id.btn_save);

        // Save closes the editor; the list shows the engine start task, switched on.
        assertEquals(SettingsTaskManager.class, current().getClass());
        assertFalse(((SettingsTaskManager) current()).editMode);
        assertEquals(1, rows(R.id.engineStartTasks, main));
        assertTrue(view(R.id.turnOnOffButton).isSelected());

        // While not in delete mode, the row's check button switches the task on and off instead of
        // selecting it.
        click(R.id.checkButton);
        assertFalse(TaskManager.getTasks().get(0).enabled);
        click(R.id.addEngineStartTask);
        chooseInDialog(R.id.schedule);
        click(R.id.selectionDay1);
        click(R.id.btn_save);
        // Kept so the end of the test can check that editing the other task leaves this one
        // unchanged.
        Task other = TaskManager.getTasks().get(1);

        main.findViewById(R.id.title_header_button3).performClick();
        idle();
        assertTrue(((SettingsTaskManager) current()).deleteMode);
        click(R.id.checkButton);
        click(R.id.btn_delete);
        // Only the ticked, disabled first task goes; the second stays.
        assertEquals(1, TaskManager.getTasks().size());
        click(R.id.btn_cancel);
        assertFalse(((SettingsTaskManager) current()).deleteMode);
        assertEquals(1, rows(R.id.engineStartTasks, main));

        // a new task takes the free slot, as a car gives it; its edit replaces it alone and closes the editor once
        click(R.id.addEngineStartTask);
        chooseInDialog(R.id.schedule);
        click(R.id.selectionDay3);
        click(R.id.btn_save);
        // Opens the editor for the first row, the task just saved into the freed slot.
        child(R.id.engineStartTasks, 0, R.id.taskEdit).performClick();
        idle();
        pick(R.id.pickerHours, 6);
        click(R.id.btn_save);
        assertEquals(SettingsTaskManager.class, current().getClass());
        assertFalse(((SettingsTaskManager) current()).editMode);
        assertEquals(2, rows(R.id.engineStartTasks, main));
        // The task added after the deletion took queue index 0, the slot the deleted task left
        // free.
        assertEquals(0, TaskManager.getTasks().get(0).queueIndex);
        assertEquals(6, TaskManager.getTasks().get(0).param1);
        // The edit touched only its own task: the task saved second is still second and still
        // equal.
        assertEquals(other, TaskManager.getTasks().get(1));
    }

    @Test
    public void engineOffSavesTheStopByTimeAndTemperature() {
        startDemo();
        menu(R.string.tab_settings_name);
        row(R.string.settings_engine_start);
        row(R.string.settings_engine_start_settings);
        assertEquals(SettingsEngineOff.class, current().getClass());

        click(R.id.byTimeTempLine);
        // Both picks go to the pickers of the combined time-and-temperature line chosen just
        // above.
        pick(R.id.byTimeValue2, 3);
        pick(R.id.byTempValue2, 1);
        click(R.id.engine_off_save);

        assertEquals(3, (int) ProfileMgr.getCurrentProfile().getStateService2().getByte("starter_shutdown_condition"));
        // Index 3 of the time picker is expected to format back to 20 minutes from the low and
        // high bytes.
        assertEquals("20", ProfileMgr.getCurrentProfile().getStateAllServiceSystem().formatMinutes(
                state("engine_run_time_period_to_off_low"), state("engine_run_time_period_to_off_high")));
        // Index 1 of the temperature picker is expected as 100, that is 50 above a temperature of
        // 50.
        assertEquals(50 + 50, state("engine_temp_to_turn_off_engine"));
        assertFalse(view(R.id.engine_off_save).isEnabled());
    }

    @Test
    public void engineStartThresholdsAreSavedWithTheirTask() {
        startDemo();
        menu(R.string.tab_settings_name);
        row(R.string.settings_engine_start);
        row(R.string.settings_engine_start_temp);
        pick(R.id.byTempValue, 2);
        view(R.id.byTempCheckbox).performClick();
        idle();
        // with no task yet, Save takes the moved threshold and the ticked box
        assertTrue(view(R.id.engine_on_save).isEnabled());
        click(R.id.engine_on_save);
        // The threshold is stored 50 above the temperature, so the expected byte of 30 stands for
        // −20.
        assertEquals(50 - 20, state("engine_temp_for_task_by_temp"));
        // With no task yet, saving creates one, and its paramType is expected to be 2.
        assertEquals(2, TaskManager.getTasks().get(0).paramType);
        assertFalse(view(R.id.engine_on_save).isEnabled());

        main.onBackPressed();
        idle();
        row(R.string.settings_engine_start_akb);
        pick(R.id.byTempValue, 3);
        // The battery screen reuses the byTempValue picker id; its index 3 reads 12.0 V.
        assertEquals("12.0 V", ((CustomPicker) view(R.id.byTempValue)).getCurrentValue());
        click(R.id.engine_on_save);
        // The voltage is stored as a byte; 12.0 V is expected as 70.
        assertEquals(70, state("acc_voltage_for_task_by_voltage"));
    }

    @Test
    public void heaterOffTimePickerFollowsADragAndSettlesOnce() throws Exception {
        startDemo();
        menu(R.string.main_menu_heater_caption);
        row(R.string.tab_settings_name);
        click(R.id.byTimeLine);
        // The list is replaced by six five-minute steps, so index n shows (n+1)×5 minutes.
        CustomPicker picker = (CustomPicker) view(R.id.byTimeValue);
        picker.setValues(new ArrayList<>(Arrays.asList("5 min", "10 min", "15 min", "20 min", "25 min", "30 min")));
        assertEquals("5 min", picker.getCurrentValue());
        picker.setCurrentIndex(2);
        // Setting the value "5" moves to index 0 even though the list holds "5 min", so the
        // checked index is 0 rather than 2.
        picker.setCurrentValue("5");
        assertEquals(0, picker.getCurrentIndex());

        // a fast drag of three items in one move: the middle slot shows the selection
        ViewGroup slots = picker.findViewById(R.id.picker_layout);
        // One item is 40 dp high; at density 1, h is 40 and the move below is 121 pixels up.
        int h = Math.round(40 * main.getResources().getDisplayMetrics().density);
        touch(slots, MotionEvent.ACTION_DOWN, 300);
        // Just over three items up from index 0 lands on index 3, "20 min", and the middle slot
        // (child 2) shows it at once.
        touch(slots, MotionEvent.ACTION_MOVE, 300 - 3 * h - 1);
        assertEquals("20 min", picker.getCurrentValue());
        assertEquals("20 min", ((TextView) slots.getChildAt(2)).getText().toString());

        int[] settled = {0};
        picker.setPickerListener(() -> settled[0]++);
        // The listener is set only now, so only the release can trigger it.
        touch(slots, MotionEvent.ACTION_UP, 300 - 3 * h - 1);
        waitFor(() -> settled[0] > 0);
        // Extra real time and a looper pass make a second settle call show up before the count is
        // checked.
        Thread.sleep(50);
        idle();
        assertEquals(1, settled[0]);
        // The fling after release carries the picker one more item, from "20 min" to "25 min",
        // before it settles.
        assertEquals("25 min", picker.getCurrentValue());

        // a picker taken off the screen while a fling runs ends its timer
        touch(slots, MotionEvent.ACTION_DOWN, 300);
        // Half an item up, so releasing starts a fling.
        touch(slots, MotionEvent.ACTION_MOVE, 300 - h / 2);
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        touch(slots, MotionEvent.ACTION_UP, 300 - h / 2);
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Leaves only the threads that the release started, such as a fling timer.
        timers.removeAll(before);
        ((ViewGroup) picker.getParent()).removeView(picker);
        // Gives a timer thread that reacts to the detach time to end before its liveness is
        // checked.
        Thread.sleep(100);
        assertFalse(picker.isAttachedToWindow());
        // A new thread named Timer- that is still alive after the picker left the window fails the
        // test with that thread's name.
        for (Thread timer : timers) assertFalse(timer.getName(), timer.getName().startsWith("Timer-") && timer.isAlive());
    }

    private static void touch(View v, int action, int y) {
        // Down time and event time are the same uptime; x is fixed at 10 and only y changes
        // between events.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
    }

    @Test
    public void fuelTankCapacityIsSaved() {
        startDemo();
        menu(R.string.tab_settings_name);
        row(R.string.settings_fueltank);
        // Liters are selected first, so the capacity is read as a number of liters.
        view(R.id.fueltank_show_liters).performClick();
        ((EditText) view(R.id.fueltank_capacity)).setText("60");
        // Save sends 60, and the screen is expected to disable Save once the value is stored.
        click(R.id.fueltank_settings_save);
        assertEquals(60, (int) ProfileMgr.getCurrentProfile().getStateService3().getFuelTankCapacity());
        assertFalse(view(R.id.fueltank_settings_save).isEnabled());
    }

    @Test
    public void impactSensorSettingsAreSaved() throws Exception {
        // Frames come one per frame interval instead of all at the same instant, so a bar that
        // asked for a new layout after every layout pass shows as a layout still pending.
        ShadowChoreographer.setPaused(true);
        // startDemo runs with the choreographer paused, as set on the line above.
        startDemo();
        menu(R.string.tab_settings_name);
        row(R.string.settings_sensors);
        row(R.string.settings_sensors_impact);
        // Clicks start only once the seek bar has no layout pending, which checks that its layout
        // passes come to an end.
        waitFor(() -> !view(R.id.activationSensitivty).isLayoutRequested());
        ((CheckBox) view(R.id.warningCheckbox)).performClick();
        click(R.id.sensors_save);
        assertEquals(2, (int) ProfileMgr.getCurrentProfile().getStateSensors().getByte("shock_sensor_warning"));
        assertFalse(view(R.id.sensors_save).isEnabled());

        // as the system recreates a screen (rotation): empty constructor, then the same arguments
        SettingsSensorsSensor again = (SettingsSensorsSensor) main.getSupportFragmentManager().getFragmentFactory()
                .instantiate(app.getClassLoader(), SettingsSensorsSensor.class.getName());
        // Same arguments as the screen on show, so the new instance gets its sensor type from them
        // alone.
        again.setArguments(current().getArguments());
        // commitNow replaces the fragment synchronously, so its view exists when the next lines
        // read it.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, again).commitNow();
        idle();
        // The sensor type is read back from the arguments set above.
        assertEquals("settings_sensors_impact", again.getSensorType());
        assertFalse(((CheckBox) again.getView().findViewById(R.id.warningCheckbox)).isChecked());
        // a bar of one label lays out
        CustomSeekBar one = new CustomSeekBar(main, null);
        one.setValues(new ArrayList<>(Arrays.asList("1")));
        one.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        one.layout(0, 0, 300, 60);
    }

    // ========== Against the relay/car stand-in ========== //

    private View child(int listId, int row, int id) {
        // Row children are read from the container as laid out, so the row index is the order on
        // screen.
        return ((ViewGroup) view(listId)).getChildAt(row).findViewById(id);
    }

    @Test
    public void heaterSchedulesComeFromTheCarAndGoToIt() throws Exception {
        // Slot 0 of the relay holds one heater schedule before connecting, so the list shows it as
        // 06:45.
        car().tasks[0] = new byte[]{0, 0, 1, 6, 45, 0x02, 0x10};
        // GSM software revision 2879: too old for heater timers, so adding opens the schedule editor
        relay.state.put(18, new byte[]{(byte) 202, 12, 0, 1, 0x3F, 0x0B, 1, 0});
        connect();
        menu(R.string.main_menu_heater_caption);
        row(R.string.settings_heater_start_schedule);
        // The screen reads the list from the car, so the row shows only after the answer arrives.
        waitFor(() -> rows(R.id.heaterTasks, main) == 1);
        assertEquals("06:45", ((TextView) view(R.id.timeToStart)).getText().toString());

        click(R.id.addHeaterTask);
        click(R.id.selectionDay3);
        pick(R.id.pickerHours, 6);
        pick(R.id.pickerMinutes, 5);
        click(R.id.btn_save);
        // Task.toBytes: slot, schedule, heater, 06:05, Wednesday, on; the list is read again
        waitFor(() -> relay.tasks[1] != null && rows(R.id.heaterTasks, main) == 2);
        // The new task goes to slot 1, the first empty one, since slot 0 was filled before
        // connecting.
        assertArrayEquals(new byte[]{1, 0, 1, 6, 5, 0x08, 0x10}, relay.tasks[1]);
        assertEquals(View.GONE, overlay().getVisibility());
    }

    @Test
    public void aTimerEditorOpenedBeforeTheCarsListAnswerLeavesItToTheList() throws Exception {
        // The relay starts with no tasks, so the heater list is empty when the screen opens.
        car();
        connect();
        menu(R.string.main_menu_heater_caption);
        row(R.string.settings_heater_start_schedule);
        click(R.id.addHeaterTask);
        chooseInDialog(R.id.schedule);
        click(R.id.selectionDay2);
        click(R.id.btn_save);
        // the car has taken the schedule and been asked for its list again, which it answers a second later
        waitFor(() -> relay.tasks[0] != null && ((SettingsHeaterTaskManager) current()).isListActive()
                && TaskManager.getTasks().isEmpty());
        // The timer editor opens while the list re-read is still running.
        click(R.id.addHeaterTask);
        chooseInDialog(R.id.timer);
        // a receiver registered after the editor's hears the list's end after it
        boolean[] listEnded = TcpLinkTest.heard(app, 8);
        waitFor(() -> listEnded[0]);
        // Once the list has ended, the list screen no longer counts as active.
        assertFalse(((SettingsHeaterTaskManager) current()).isListActive());

        main.onBackPressed();
        idle();
        // Back from the editor shows the task the car now holds, read by the list that ended while
        // the editor was open.
        assertEquals(1, rows(R.id.heaterTasks, main));
    }

    @Test
    public void taskManagerSwitchesAndDeletesTheCarsTasksAndShowsOneItRefuses() throws Exception {
        // Two tasks are seeded in slots 0 and 1, one for each section of the screen.
        car().tasks[0] = new byte[]{0, 0, 0, 7, 15, 0x3E, 0x10};
        relay.tasks[1] = new byte[]{1, 1, 1, 90, 0, 0, 0x10};
        connect();
        menu(R.string.tab_settings_name);
        row(R.string.settings_task_manager);
        // the screen reads the list again; taps wait for the car's answer
        waitFor(() -> TaskManager.getTasks().size() == TaskManager.limit
                && rows(R.id.engineStartTasks, main) == 1 && rows(R.id.heaterTasks, main) == 1);
        // Rows are read by position, and each section has one row.
        assertEquals("07:15", ((TextView) child(R.id.engineStartTasks, 0, R.id.timeToStart)).getText().toString());
        assertEquals("Every 1 h 30 min", ((TextView) child(R.id.heaterTasks, 0, R.id.timerPeriod)).getText().toString());
        assertEquals("Next start in 1 h 30 min", ((TextView) child(R.id.heaterTasks, 0, R.id.timeBeforeStart)).getText().toString());

        // switching the schedule off updates it in its slot
        child(R.id.engineStartTasks, 0, R.id.checkButton).performClick();
        // Byte 6, which held 0x10 in the seeded tasks, is what switching off clears.
        waitFor(() -> relay.tasks[0][6] == 0);

        main.findViewById(R.id.title_header_button3).performClick();
        idle();
        // In delete mode the check buttons select rows; one task in each section is ticked.
        child(R.id.engineStartTasks, 0, R.id.checkButton).performClick();
        child(R.id.heaterTasks, 0, R.id.checkButton).performClick();
        click(R.id.btn_delete);
        // Both of the car's slots are cleared once the delete reaches it.
        waitFor(() -> relay.tasks[0] == null && relay.tasks[1] == null);
        // Cancel leaves delete mode; both sections are then empty.
        click(R.id.btn_cancel);
        assertEquals(0, rows(R.id.engineStartTasks, main) + rows(R.id.heaterTasks, main));

        // a new schedule goes into the first free slot; the editor closes and the list is read again
        click(R.id.addEngineStartTask);
        chooseInDialog(R.id.schedule);
        click(R.id.selectionDay1);
        click(R.id.btn_save);
        waitFor(() -> relay.tasks[0] != null && !((SettingsTaskManager) current()).editMode
                && TaskManager.getTasks().size() == TaskManager.limit && rows(R.id.engineStartTasks, main) == 1);
        // Day 1 is expected in byte 5 as 0x02.
        assertEquals(0x02, relay.tasks[0][5]);

        // another phone takes the other slots: the car refuses the next task, the editor stays with the error
        for (int i = 1; i < 8; i++) relay.tasks[i] = new byte[]{(byte) i, 0, 0, 8, 0, 0x02, 0x10};
        // Slots 1 through 7 were filled above and slot 0 holds the last save, so indices 0 to 7
        // all hold a task before this save.
        click(R.id.addEngineStartTask);
        chooseInDialog(R.id.schedule);
        click(R.id.selectionDay4);
        click(R.id.btn_save);
        // A visible back button on the overlay marks the refused command; the overlay stays up and
        // the editor stays in edit mode.
        waitFor(() -> main.findViewById(R.id.btnBack).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertTrue(((SettingsTaskManager) current()).editMode);
        // Slot 7 still holds the other phone's task.
        assertEquals(8, relay.tasks[7][3]);
    }

    @Test
    public void heaterOffReachesTheCarAndItsAnswerConfirmsTheSave() throws Exception {
        car();
        connect();
        menu(R.string.main_menu_heater_caption);
        row(R.string.tab_settings_name);
        click(R.id.byTempLine);
        pick(R.id.byTempValue, 3);
        click(R.id.heater_off_save);
        // Save disables itself only once the car's answer confirms the change.
        waitFor(() -> !view(R.id.heater_off_save).isEnabled());
        assertEquals(2, relay.getField(4, 7, 0, 2));
        // Index 3 of the picker is expected as 60 °C, stored 50 higher, as 110.
        assertEquals(50 + 60, relay.state.get(23)[0]);
        assertEquals(View.GONE, overlay().getVisibility());
    }

    @Test
    public void engineSettingsAppearWithTheCarsSoftwareAndReachTheCar() throws Exception {
        // software revision 1: too old for engine start settings
        car().state.put(18, new byte[]{(byte) 202, 12, 0, 1, 0x4D, 0x0D, 1, 0});
        connect();
        menu(R.string.tab_settings_name);
        row(R.string.settings_engine_start);
        // With the old software the engine start list has no rows at all.
        assertEquals(0, ((ListView) view(R.id.list)).getAdapter().getCount());
        // the car's software is updated (revision 3100): the menu is rebuilt from its new version
        relay.state.put(18, new byte[]{(byte) 202, 12, 0, 1, 0x4D, 0x0D, 0x1C, 0x0C});
        // Sends the changed field 18 to the app unasked, and the menu is rebuilt from it.
        relay.push(18);
        waitFor(() -> ((ListView) view(R.id.list)).getAdapter().getCount() == 3);

        row(R.string.settings_engine_start_settings);
        pick(R.id.byTimeValue, 5);
        click(R.id.engine_off_save);
        waitFor(() -> !view(R.id.engine_off_save).isEnabled());
        // Index 5 is 30 minutes, sent as seconds in two bytes, low byte first: 1800 is 0x0708, so
        // byte 7 holds 0x08 and byte 8 holds 0x07.
        assertEquals(30 * 60, (relay.state.get(23)[7] & 0xFF) | (relay.state.get(23)[8] & 0xFF) << 8);

        main.onBackPressed();
        idle();
        row(R.string.settings_engine_start_temp);
        pick(R.id.byTempValue, 1);
        click(R.id.engine_on_save);
        // Index 1 of the temperature picker is expected in byte 9 as 25, 50 below which stands for
        // −25.
        waitFor(() -> relay.state.get(23)[9] == 50 - 25 && !view(R.id.engine_on_save).isEnabled());
    }

    @Test
    public void fuelTankCapacityReachesTheCar() throws Exception {
        car();
        connect();
        menu(R.string.tab_settings_name);
        row(R.string.settings_fueltank);
        view(R.id.fueltank_show_liters).performClick();
        ((EditText) view(R.id.fueltank_capacity)).setText("45");
        click(R.id.fueltank_settings_save);
        // The profile takes the capacity only after the relay answers, so this wait also covers
        // the round trip.
        waitFor(() -> ProfileMgr.getCurrentProfile().getStateService3().getFuelTankCapacity() == 45);
        // Byte 3 of field 38 holds the capacity as liters, 45.
        assertEquals(45, relay.state.get(38)[3]);
    }

    @Test
    public void impactSensorSensitivityAndWarningReachTheCar() throws Exception {
        // Paused here too, so the seek bars lay out frame by frame, as in the demo test.
        ShadowChoreographer.setPaused(true);
        car();
        connect();
        menu(R.string.tab_settings_name);
        row(R.string.settings_sensors);
        row(R.string.settings_sensors_impact);
        ((CustomSeekBar) view(R.id.activationSensitivty)).setCurrentValue("6");
        ((CheckBox) view(R.id.warningCheckbox)).performClick();
        click(R.id.sensors_save);
        waitFor(() -> !view(R.id.sensors_save).isEnabled());
        // The value set on the bar, 6, is expected in the field that getField(5, 1, 0, 4) reads.
        assertEquals(6, relay.getField(5, 1, 0, 4));
        assertEquals(4, relay.getField(5, 1, 4, 4));
        assertEquals(2, relay.getField(5, 0, 2, 2));

        // the tilt sensor shows the car's sensitivity (HLP 37); a change is confirmed by the car
        main.onBackPressed();
        idle();
        row(R.string.settings_lean_move);
        CustomSeekBar tilt = (CustomSeekBar) view(R.id.activationSensitivty);
        // The tilt screen opens showing the value the car sent.
        assertEquals("4", tilt.getCurrentValue());
        tilt.setCurrentValue("7");
        click(R.id.sensors_save);
        waitFor(() -> !view(R.id.sensors_save).isEnabled());
        assertEquals(7, relay.getField(37, 1, 0, 4));

        // the impact sensor is gone when the list comes back: its rows follow
        ProfileMgr.getCurrentProfile().getStateSensors().setByte("shock_sensor_activation", (byte) 3);
        ProfileMgr.getCurrentProfile().getStateSensors().setByte("shock_sensor_warning", (byte) 3);
        main.onBackPressed();
        idle();
        row(R.string.settings_lean_move);
        // The tilt row is still there, and it opens the tilt sensor screen.
        assertEquals("settings_lean_move", ((SettingsSensorsSensor) current()).getSensorType());
    }
}
