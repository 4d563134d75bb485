/*
 * Drives the settings screens through the app's own UI and checks the results in the profile, the
 * prefs and the relay's recorded state and commands. Tests run either in demo mode, reached
 * through the splash and registration screens, or connected to a CarRelay on loopback. Every test
 * must set controller, because tearDown() destroys that activity before dropping the link and
 * stopping the relay. Navigation goes from the side menu to the settings list to a row, each step
 * matching captions on freshly built adapter views and idling afterwards. waitFor() moves the
 * looper clock along so delayed screen updates run.
 */
package ru.dalrovel.ghost.tabs.settings;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import ru.dalrovel.ghost.RegistrationActivity;
import ru.dalrovel.ghost.SplashScreenActivity;
import ru.dalrovel.ghost.model.Profile;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.tabs.BaseFragment;
import ru.dalrovel.ghost.tabs.EnterPassFragment;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.tabs.MainButtonFragment;
import ru.dalrovel.ghost.tabs.SettingsFragment;
import ru.dalrovel.ghost.tabs.maps.YaMapFragment;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.DBHelper;
import ru.dalrovel.ghost.utils.Prefs;
import ru.dalrovel.ghost.utils.ServiceProvider;
import ru.dalrovel.ghost.utils.SmsIntentProvider;
import ru.tecel.fancontrol.R;
import standin.CarRelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings part A: the settings list and the screens it opens (climate system, notifications,
 * date/time, roaming, data transfer, PIN, map, other), each driven from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsPartATest {

    private Application app;
    /**
     * Kept so tearDown() can end the activity's lifecycle and tests can pause, resume or recreate
     * it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Set only by connect(); demo tests leave it null, which tearDown() checks.
     */
    private CarRelay relay;

    @Before
    public void setUp() {
        // the app keeps these in statics, which outlive a test
        app = RuntimeEnvironment.getApplication();
        MainActivity.instance = null;
        AppHelper.setDemoMode(false);
        ServiceProvider.getInstance().disconnect();
        DBHelper.getInstance(app).close();
        ProfileMgr.loadProfiles(app);
    }

    @After
    public void tearDown() {
        // The activity is taken down first, and its posted work is run, before the link is dropped
        // and the relay stopped.
        controller.pause().stop().destroy();
        idle();
        AppHelper.setDemoMode(false);
        ServiceProvider.getInstance().disconnect();
        if (relay != null) relay.stop();
        DBHelper.getInstance(app).close();
    }

    private static void idle() {
        // Runs every main-looper task due within the next second of looper time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the condition holds (the link's threads post to it). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline counts wall-clock time, so a relay that never answers fails the test after
        // 10 s however far the looper clock has moved.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // the clock moves on too: a frame the screen waits for runs (the car answers later)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * A registered car behind the relay stand-in (as registration leaves it), then MainActivity as
     * the launcher opens it, connected.
     */
    private void connect() throws Exception {
        // The relay picks a free port and the prefs point the app at it; unlike the map tests, no
        // location service URL is set here.
        relay = new CarRelay("+79990001122", "1234").start(0);
        app.getSharedPreferences("GhostPrefs", 0).edit()
                .putString("SERVER_HOST", "127.0.0.1").putInt("SERVER_PORT", relay.port()).commit();
        Profile car = new Profile();
        car.setName("My car");
        car.setPhoneNumber(relay.phone);
        car.setAccessCode("1234");
        car.setIsDefault(true);
        car.setAuthPath(relay.authString);
        car.setSecurePath(new String(relay.secret));
        car = ProfileMgr.saveProfile(car);
        ProfileMgr.setCurrentProfile(app, car);
        // The file name carries the id from saveProfile, so this write must follow the save.
        try (FileOutputStream out = app.openFileOutput("secpath" + car.id + ".dat", Context.MODE_PRIVATE)) {
            out.write(relay.secret);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // the side menu offers the climate system once the car's state has reached it
        waitFor(() -> ProfileMgr.getCurrentProfile().allSignificantInfoReceived()
                && menuEntry(R.string.settings_climate_system) >= 0);
    }

    /** The last command the car received, [cmd][args...]. */
    private byte[] lastCommand() {
        // The newest entry is last; with nothing received yet, get(-1) throws.
        return relay.received.get(relay.received.size() - 1);
    }

    /** Splash, then the registration screen's Demo button, then the main screen. */
    private void startDemo() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // After 3 s of looper time, the splash has started the registration screen, which is read
        // back as the next started activity.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(RegistrationActivity.class, next).setup().get()
                .findViewById(R.id.buttonRegistrationDemo).performClick();
        idle();
        // MainActivity is built from the intent the Demo button started, so it opens as the demo
        // flow leaves it.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        main = controller.get();
        idle();
    }

    private View screen() {
        // This view changes when a screen is rebuilt, which the date test uses to detect the car's
        // answer.
        return main.getCurrentFragment().getView();
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.title_header_name)).getText().toString();
    }

    /** The position of the side menu's entry with this caption, -1 without one. */
    private int menuEntry(int caption) {
        // Rows are built afresh through getView(i, null, menu), so every adapter entry is checked,
        // not only rows laid out on screen; the first matching caption wins.
        ListView menu = main.findViewById(android.R.id.list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (((TextView) row.findViewById(R.id.menu_row_caption)).getText().toString().equals(main.getString(caption))) {
                return i;
            }
        }
        return -1;
    }

    /** Clicks the side menu's entry with this caption. */
    private void openMenu(int caption) {
        int i = menuEntry(caption);
        if (i < 0) throw new AssertionError("no menu entry " + main.getString(caption));
        ListView menu = main.findViewById(android.R.id.list);
        // The click goes through the list's item listener, with position and id both set to i.
        menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
        idle();
    }

    /** Clicks the row of the current list screen that shows this text. */
    private void clickRow(String text) {
        // On the settings list the adapter items are string keys, so rows are matched by the
        // caption their R.id.name view displays.
        ListView list = screen().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(text)) {
                list.performItemClick(row, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Opens the settings tab and the entry shown under this string key. */
    private void openSettings(String key) {
        openMenu(R.string.tab_settings_name);
        // The settings rows show the string resource looked up by the key, not the key itself.
        clickRow(AppHelper.getStringResource(key));
    }

    private void type(EditText field, String text) {
        // Appending one character at a time fires the field's text watchers once per keystroke,
        // which screens that react to each digit, such as PIN entry, rely on.
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
        idle();
    }

    @Test
    public void eachListedSettingOpensItsScreen() {
        startDemo();
        openMenu(R.string.tab_settings_name);
        ListAdapter adapter = ((ListView) screen().findViewById(R.id.list)).getAdapter();
        // Keys and screens pair by index, and the list must hold exactly these 12 entries in this
        // order.
        String[] keys = {"settings_task_manager", "settings_engine_start", "settings_heater", "settings_fueltank",
                "settings_sensors", "settings_notifications", "settings_date_time", "settings_password",
                "settings_data_transfer", "settings_roaming", "settings_map", "settings_other"};
        Class<?>[] screens = {SettingsTaskManager.class, SettingsEngine.class, SettingsHeater.class, SettingsFuelTank.class,
                SettingsSensors.class, SettingsNotifications.class, SettingsDateTime.class, SettingsPassword.class,
                SettingsTransfer.class, SettingsRoaming.class, SettingsMap.class, SettingsOther.class};
        assertEquals(keys.length, adapter.getCount());
        for (int i = 0; i < keys.length; i++) {
            // The adapter's items are the keys themselves, while the rows show their resources.
            assertEquals(keys[i], adapter.getItem(i));
            clickRow(AppHelper.getStringResource(keys[i]));
            // The key is the assertion message, naming the row whose screen was wrong.
            assertSame(keys[i], screens[i], main.getCurrentFragment().getClass());
            // Back from every screen must return to the settings list before the next row is
            // tried.
            main.onBackPressed();
            idle();
            assertSame(SettingsFragment.class, main.getCurrentFragment().getClass());
        }
        // a second tap that comes once the first has opened its screen is ignored
        ListView list = screen().findViewById(R.id.list);
        // Both clicks come with no idling between them; only the first, row 0, may take effect, so
        // the task manager is the screen that stays.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 0);
        assertSame(SettingsTaskManager.class, main.getCurrentFragment().getClass());
    }

    @Test
    public void notificationNumberProfileAndEventSettingsAreSavedAndBackStepsOut() {
        startDemo();
        openSettings("settings_notifications");
        clickRow(main.getString(R.string.settings_notifications_user2));
        EditText number = screen().findViewById(R.id.notificationTextNumber);
        View save = screen().findViewById(R.id.notifications_user_save);
        // Save stays disabled until a number is typed.
        assertFalse(save.isEnabled());
        type(number, "+79151234567");
        assertTrue(save.isEnabled());
        screen().findViewById(R.id.userProfile3).performClick();
        save.performClick();
        Profile car = ProfileMgr.getCurrentProfile();
        // The second user is stored at index 1, and the third profile button is stored as 2: both
        // count from zero.
        assertEquals("+79151234567", car.getNotificationTelephoneNumber().getNumber((byte) 1));
        assertEquals(2, (int) car.getNotificationProfile().getByte("user_profile2"));
        // A save that has gone through disables the button again.
        assertFalse(save.isEnabled());

        // Custom settings open the group list, a group opens its notifications, and notification
        // 63 opens its checkboxes.
        screen().findViewById(R.id.notificationCustomSettings).performClick();
        idle();
        clickRow(main.getString(R.string.settings_notifications_group2));
        clickRow(main.getString(R.string.settings_notifications_n_63));
        CheckBox sms = screen().findViewById(R.id.notificationSmsCheckbox);
        sms.performClick();
        screen().findViewById(R.id.notifications_custom_save).performClick();
        // Ticking SMS sets bit 1 of notification 63 within its own zone.
        assertTrue(car.getNotification((byte) 63).isBitSet(car.getNotification((byte) 63).zone, (byte) 1));

        // Back steps up one level at a time: item list, groups, user, users, settings list.
        main.onBackPressed();
        idle();
        main.onBackPressed();
        idle();
        main.onBackPressed();
        idle();
        // After three steps back, the user screen shows the saved number again.
        assertEquals("+79151234567", ((EditText) screen().findViewById(R.id.notificationTextNumber)).getText().toString());
        main.onBackPressed();
        idle();
        main.onBackPressed();
        idle();
        assertSame(SettingsFragment.class, main.getCurrentFragment().getClass());
    }

    @Test
    public void pinIsSetThenAskedOnResumeWhereAWrongOneIsRefused() {
        startDemo();
        openSettings("settings_password");
        // Ticking the ask-for-PIN box opens the screen that sets the PIN.
        screen().findViewById(R.id.passwordAskCheckbox).performClick();
        idle();
        assertSame(SettingsPasswordSet.class, main.getCurrentFragment().getClass());
        EditText input = screen().findViewById(R.id.fake);
        // The PIN is typed twice into the same field, to enter it and to confirm it; after the
        // second entry the screen stores it and returns to SettingsPassword.
        type(input, "1234");
        type(input, "1234");
        assertTrue(Prefs.isPass());
        assertEquals("1234", Prefs.getPassword());
        assertSame(SettingsPassword.class, main.getCurrentFragment().getClass());

        // Pausing and resuming is how the app is left and reopened here; with a PIN set, the
        // resume puts EnterPassFragment into the tab content.
        controller.pause().resume();
        idle();
        BaseFragment pin = (BaseFragment) main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        assertSame(EnterPassFragment.class, pin.getClass());
        input = pin.getView().findViewById(R.id.fake);
        type(input, "4321");
        // A wrong PIN shows the error and leaves the PIN screen in place.
        assertEquals(View.VISIBLE, pin.getView().findViewById(R.id.passwordSetError).getVisibility());
        assertSame(pin, main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent));
        // a backspace on the refused digits still left in the field takes nothing from the next PIN
        input.getText().delete(input.length() - 1, input.length());
        type(input, "1234");
        // The correct PIN removes the PIN screen and brings back the settings screen that was
        // open.
        assertSame(SettingsPassword.class, main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getClass());
    }

    @Test
    public void mapChoiceIsStoredAndOpensFromTheMainScreensMapButton() {
        startDemo();
        Prefs.setSelectedMap(2);  // the map's own type dialog had chosen OpenStreetMap
        openSettings("settings_map");
        // Choosing Yandex and saving stores map kind 0 and disables Save until the next change.
        screen().findViewById(R.id.yandexLayout).performClick();
        screen().findViewById(R.id.save).performClick();
        assertEquals(0, Prefs.getSelectedMap());
        assertFalse(screen().findViewById(R.id.save).isEnabled());

        // The main screen's header button then opens the stored map kind once Dexter's permission
        // activity has been granted.
        openMenu(R.string.main_menu_main_screen_caption);
        assertSame(MainButtonFragment.class, main.getCurrentFragment().getClass());
        main.findViewById(R.id.title_header_button3).performClick();
        idle();
        // The permission library asks through its own activity; the user grants.
        Activity ask = Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A zero result for each permission means granted.
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        idle();
        assertSame(YaMapFragment.class, main.getCurrentFragment().getClass());
    }

    @Test
    public void climateSystemOffModeReachesTheCarFromTheMenusClimateTab() throws Exception {
        connect();
        openMenu(R.string.settings_climate_system);
        assertSame(SettingsClimateSystemOff.class, main.getCurrentFragment().getClass());
        assertEquals(main.getString(R.string.window_climate_system_off), title());
        // Choosing the by-temperature line and saving sends the off mode to the car.
        screen().findViewById(R.id.byTempLine).performClick();
        screen().findViewById(R.id.heater_off_save).performClick();
        // the screen disables Save once the car's new state has reached it
        waitFor(() -> ProfileMgr.getCurrentProfile().getStateService4().getByte("climate_system_current_mode") == 3
                && !screen().findViewById(R.id.heater_off_save).isEnabled());
        // The relay's copy of HLP 39 holds mode 3 too, matching the profile's
        // climate_system_current_mode.
        assertEquals(3, relay.getField(39, 6, 0, 3));
        assertEquals(50 + 16, relay.state.get(39)[5]);
        // The reloaded screen shows by-temperature as the selected option.
        assertTrue(screen().findViewById(R.id.byTempCheckbox).isSelected());
        assertFalse(screen().findViewById(R.id.heater_off_save).isEnabled());
    }

    @Test
    public void notificationSettingsAreReadFromAndSavedToTheCar() throws Exception {
        connect();
        openSettings("settings_notifications");
        clickRow(main.getString(R.string.settings_notifications_user1));
        // The user screen's number field is waited for here, because with the link the screen may
        // not be ready after idle().
        waitFor(() -> screen().findViewById(R.id.notificationTextNumber) != null);
        View save = screen().findViewById(R.id.notifications_user_save);
        type(screen().findViewById(R.id.notificationTextNumber), "+79151234567");
        assertTrue(save.isEnabled());
        screen().findViewById(R.id.userProfile3).performClick();
        save.performClick();
        // The first user is index 0 in the profile.
        waitFor(() -> "+79151234567".equals(ProfileMgr.getCurrentProfile().getNotificationTelephoneNumber().getNumber((byte) 0)));
        assertEquals(0x79, relay.notificationNumbers[0][0]);
        // The relay keeps profile 2, the third button counted from zero, in HLP 22's first byte.
        assertEquals(2, relay.state.get(22)[0]);

        // the car's 70 notification settings come a few ms apart; the group list waits for them all
        relay.commands.put(15, (session, args) -> {
            for (int id : new TreeMap<>(relay.notifications).keySet()) {
                if (args[0] != 0 && id != (args[0] & 0xFF)) continue;
                LockSupport.parkNanos(2_000_000);
                session.sendHlp(15, new byte[]{(byte) id, relay.notifications.get(id)[0], relay.notifications.get(id)[1]});
            }
            return CarRelay.ERR_OK;
        });
        // A copy of every notification before the change, used below to prove that only one
        // changes.
        Map<Integer, byte[]> before = new TreeMap<>(relay.notifications);
        screen().findViewById(R.id.notificationCustomSettings).performClick();
        waitFor(() -> screen().findViewById(R.id.list) != null);
        // Four groups are listed.
        assertEquals(4, ((ListView) screen().findViewById(R.id.list)).getAdapter().getCount());
        clickRow(main.getString(R.string.settings_notifications_group4));
        clickRow(main.getString(R.string.settings_notifications_n_28));
        ((CheckBox) screen().findViewById(R.id.notificationSmsCheckbox)).performClick();
        screen().findViewById(R.id.notifications_custom_save).performClick();
        // once saved, the screen reads that notification back from the car
        waitFor(() -> lastCommand()[0] == 15 && lastCommand()[1] == 28);
        // For every id, the stored bytes differ from before exactly when the id is 28.
        before.forEach((id, n) -> assertEquals(id == 28, !Arrays.equals(n, relay.notifications.get(id))));
        // The SMS tick sets bit 2 of notification 28's second byte: 1 << 2 = 4.
        assertEquals(1 << 2, relay.notifications.get(28)[1]);

        // back on the user screen, the car's answer shows the user's profile again
        for (int i = 0; i < 3; i++) {
            main.onBackPressed();
            idle();
        }
        // The third profile box shows as checked once the car's answer about user 1 has been
        // displayed.
        waitFor(() -> screen().findViewById(R.id.userProfileCheckbox3) != null
                && ((CheckBox) screen().findViewById(R.id.userProfileCheckbox3)).isChecked());
    }

    @Test
    public void dateAndTimeAreSetOnTheCar() throws Exception {
        connect();
        openSettings("settings_date_time");
        screen().findViewById(R.id.dateLayout).performClick();
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 is May: the date set is 6 May 2031, shown as
        // 06.05.2031.
        dialog.updateDate(2031, 4, 6);
        // The current view is kept to tell when the car's answer has rebuilt the screen.
        View first = screen();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // on the car's answer the screen is rebuilt and shows the car's new date
        waitFor(() -> screen() != first && ProfileMgr.getCurrentProfile().getDateTime().getYear() == 2031
                && "06.05.2031".equals(((TextView) screen().findViewById(R.id.currentDate)).getText().toString()));
        // The relay stores the year as 31, in two digits, then month 5 and day 6, in HLP 35's
        // first three bytes.
        assertEquals(31, relay.state.get(35)[0]);
        assertEquals(5, relay.state.get(35)[1]);
        assertEquals(6, relay.state.get(35)[2]);
        assertEquals("06.05.2031", ((TextView) screen().findViewById(R.id.currentDate)).getText().toString());

        // GPS sync: only the flag goes out (minute 0xFF); on the car's answer the screen is rebuilt
        // and shows the car's clock, kept, and the flag
        View before = screen();
        screen().findViewById(R.id.gpsSyncCheckbox).performClick();
        waitFor(() -> screen() != before && ProfileMgr.getCurrentProfile().getDateTime().getByte("synchronization") == 1
                && ((CheckBox) screen().findViewById(R.id.gpsSyncCheckbox)).isChecked());
        // HLP 35's byte 5 holds the sync flag as 1.
        assertEquals(0x01, relay.state.get(35)[5]);
        assertTrue(((CheckBox) screen().findViewById(R.id.gpsSyncCheckbox)).isChecked());
        assertEquals("06.05.2031", ((TextView) screen().findViewById(R.id.currentDate)).getText().toString());
    }

    @Test
    public void aRotationWithTheDateAndTimeDialogsOpenClosesThem() {
        startDemo();
        openSettings("settings_date_time");
        screen().findViewById(R.id.dateLayout).performClick();
        screen().findViewById(R.id.timeLayout).performClick();
        idle();
        // recreate() plays a rotation with both pickers open.
        main = controller.recreate().get();
        idle();
        // the copies the framework restores have no text view to write to, so they close
        assertNull(main.getSupportFragmentManager().findFragmentByTag("datePicker"));
    }

    @Test
    public void roamingFlagsAreSetOnTheCar() throws Exception {
        connect();
        openSettings("settings_roaming");
        View save = screen().findViewById(R.id.save);
        assertFalse(save.isEnabled());
        // One tick enables Save; after the car's acknowledgement the screen reloads with Save
        // disabled again.
        screen().findViewById(R.id.roamingInternetAccess).performClick();
        save.performClick();
        // the screen reloads once the car has acknowledged
        waitFor(() -> !screen().findViewById(R.id.save).isEnabled());
        assertEquals(1, (int) ProfileMgr.getCurrentProfile().getStateGSM().getByte("allow_roaming_internet"));
        // The relay's HLP 36 must hold 1 in both fields read here.
        assertEquals(1, relay.getField(36, 1, 5, 1));
        assertEquals(1, relay.getField(36, 1, 4, 1));
        assertTrue(((CheckBox) screen().findViewById(R.id.roamingInternetAccess)).isChecked());
    }

    @Test
    public void dataTransferSwitchesBetweenSmsAndTheLink() throws Exception {
        connect();
        openSettings("settings_data_transfer");
        // A connected car starts on the link, so the internet box is ticked.
        assertTrue(((CheckBox) screen().findViewById(R.id.internetCheckbox)).isChecked());
        // Choosing SMS drops the link, sets the SMS pref and makes the SMS provider the current
        // one.
        screen().findViewById(R.id.smsLayout).performClick();
        waitFor(() -> !ServiceProvider.getInstance().isConnected());
        assertTrue(Prefs.isSmsEnabled());
        assertTrue(ProfileMgr.getCurrentProvider() instanceof SmsIntentProvider);

        screen().findViewById(R.id.internetLayout).performClick();
        // Going back to the link flips the pref at once, while the session opens later on the
        // link's threads.
        assertFalse(Prefs.isSmsEnabled());
        assertSame(ServiceProvider.getInstance(), ProfileMgr.getCurrentProvider());
        waitFor(() -> ServiceProvider.getInstance().isSessionOpened());
    }

    @Test
    public void cancellingTheLinksRegistrationKeepsSms() {
        // Unlike connect(), this profile has no auth or secure path and no relay runs, so choosing
        // the internet brings up the registration prompt cancelled below.
        Profile car = new Profile();
        car.setName("My car");
        car.setPhoneNumber("+79990001122");
        car.setAccessCode("1234");
        car.setIsDefault(true);
        ProfileMgr.setCurrentProfile(app, ProfileMgr.saveProfile(car));
        // SMS is enabled before the activity is built, so the screen starts on SMS.
        Prefs.setSmsEnabled(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        openSettings("settings_data_transfer");
        screen().findViewById(R.id.internetLayout).performClick();
        idle();
        // the car is not registered yet: the registration prompt is cancelled
        ShadowDialog.getLatestDialog().cancel();
        idle();
        // After the cancel, the choice falls back to SMS both in the boxes and in the pref.
        assertFalse(((CheckBox) screen().findViewById(R.id.internetCheckbox)).isChecked());
        assertTrue(((CheckBox) screen().findViewById(R.id.smsCheckbox)).isChecked());
        assertTrue(Prefs.isSmsEnabled());
    }

    @Test
    public void otherSettingsSendTheSirenPermissionAndStoreTheSound() throws Exception {
        connect();
        openSettings("settings_other");
        assertEquals(main.getString(R.string.window_other_settings), title());
        ListView list = screen().findViewById(R.id.list);
        // Row 0 is the siren permission, which is sent to the car; row 1 is the sound, which is
        // kept only in the prefs.
        CheckBox siren = list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox);
        CheckBox sound = list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox);
        assertTrue(siren.isChecked());
        siren.performClick();
        // The profile's resolutionSiren reaching 2 is waited for; the relay's HLP 2 holds the same
        // value.
        waitFor(() -> ProfileMgr.getCurrentProfile().getStateSystem().getByte("resolutionSiren") == 2);
        assertEquals(2, relay.getField(2, 4, 4, 2));
        assertTrue(sound.isChecked());
        // The sound is a local pref, so it is checked straight after the click with no wait.
        sound.performClick();
        assertFalse(Prefs.isSoundOn());
    }
}
