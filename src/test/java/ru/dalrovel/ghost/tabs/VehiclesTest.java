/*
 * Exercises the car list screen, where cars are selected, connected, deleted, added and edited,
 * against CarRelay instances listening on the local host. setUp starts a relay, writes its host
 * and port into the app's stored preferences and resets the static state an earlier test can leave
 * behind; tearDown shuts down the activity, the link, the relay and the database. Cars are saved
 * either unregistered through car, which makes the app offer registration on start, or registered
 * through registeredCar, which also stores the relay's auth string and secret. Tests reach the
 * list with openVehicles, find rows by name and wait for the link's threads with waitFor.
 */
package ru.dalrovel.ghost.tabs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.dalrovel.ghost.RegistrationActivity;
import ru.dalrovel.ghost.model.Profile;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.DBHelper;
import ru.dalrovel.ghost.utils.Prefs;
import ru.dalrovel.ghost.utils.ServiceProvider;
import ru.tecel.fancontrol.R;
import standin.CarRelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VehiclesTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private CarRelay relay;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The relay is started first because its port is known only once it runs, and the port
        // must be in the preferences before any activity connects.
        relay = new CarRelay("+79990001122", "1234").start(0);
        app.getSharedPreferences("GhostPrefs", 0).edit()
                .putString("SERVER_HOST", "127.0.0.1").putInt("SERVER_PORT", relay.port()).commit();
        // MainActivity.instance and deleteMode are static, so they are cleared here, and any link
        // left from an earlier test is closed.
        MainActivity.instance = null;
        ServiceProvider.getInstance().disconnect();
        DBHelper.getInstance(app).close();
        AppHelper.setDemoMode(false);
        ProfilesFragment.deleteMode = false;
        ProfileMgr.loadProfiles(app);
    }

    @After
    public void tearDown() {
        // controller is null when a test never built the activity; otherwise the activity is taken
        // through pause, stop and destroy before the link and the relay are shut down.
        if (controller != null) controller.pause().stop().destroy();
        ServiceProvider.getInstance().disconnect();
        relay.stop();
        DBHelper.getInstance(app).close();
        AppHelper.setDemoMode(false);
        ProfileMgr.loadProfiles(app);
    }

    /**
     * Saves a car with no auth string or secret; on start the app offers to register such a car,
     * and the tests cancel that offer.
     */
    private static Profile car(String name, String phone, boolean isDefault) {
        Profile p = new Profile();
        p.setName(name);
        p.setPhoneNumber(phone);
        p.setAccessCode("1234");
        p.setIsDefault(isDefault);
        return ProfileMgr.saveProfile(p);
    }

    /** A car as registration leaves it: the relay's auth string and secret stored. */
    private Profile registeredCar(String name, boolean isDefault) throws Exception {
        return registeredCar(relay, name, isDefault);
    }

    /**
     * Registers the car at the given relay: phone, auth string and secret all come from that
     * relay, and the secret file is named from the saved profile's id, so saving must come before
     * the file is written.
     */
    private Profile registeredCar(CarRelay at, String name, boolean isDefault) throws Exception {
        Profile p = new Profile();
        p.setName(name);
        p.setPhoneNumber(at.phone);
        p.setAccessCode("1234");
        p.setIsDefault(isDefault);
        p.setAuthPath(at.authString);
        p.setSecurePath(new String(at.secret));
        p = ProfileMgr.saveProfile(p);
        try (FileOutputStream out = app.openFileOutput("secpath" + p.id + ".dat", Context.MODE_PRIVATE)) {
            out.write(at.secret);
        }
        return p;
    }

    private void startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private void idle() {
        // Unlike waitFor, this moves the paused looper's clock on by one second, so tasks delayed
        // by up to a second also run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the condition holds (the link's threads post to it). */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s of real time, running the due main-looper tasks each
        // round; past the deadline it fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private void cancelLatestDialog() {
        // Cancelling the newest dialog is how the tests back out of the registration offer.
        ShadowDialog.getLatestDialog().cancel();
        idle();
    }

    /** Opens the side menu's "Car select" entry. */
    private ProfilesFragment openVehicles() {
        // Row views are built from the adapter to read their captions; the click goes to the row
        // with the car select caption, and after idle the current fragment is expected to be the
        // car list.
        ListView menu = main.findViewById(android.R.id.list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            TextView caption = row.findViewById(R.id.menu_row_caption);
            if (caption.getText().toString().equals(main.getString(R.string.main_menu_car_select_caption))) {
                menu.performItemClick(row, i, i);
                break;
            }
        }
        idle();
        return (ProfilesFragment) main.getCurrentFragment();
    }

    private View row(String name) {
        // Each child of profiles_layout is one car; the first whose name text matches is returned,
        // or null when none does.
        ViewGroup rows = main.findViewById(R.id.profiles_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View r = rows.getChildAt(i);
            if (((TextView) r.findViewById(R.id.name)).getText().toString().equals(name)) return r;
        }
        return null;
    }

    private int rowCount() {
        return ((ViewGroup) main.findViewById(R.id.profiles_layout)).getChildCount();
    }

    @Test
    public void aCarSelectedInTheListIsConnectedAtTheRelayAndTheOpenSessionClosedFirst() throws Exception {
        // Alpha is registered at the relay but is not the default; Beta is the default and current
        // car, so the app opens on Beta.
        Profile alpha = registeredCar("Alpha", false);
        // Beta, the default car, was added in the list but never registered.
        Profile beta = car("Beta", "+79004445566", true);
        ProfileMgr.setCurrentProfile(app, beta);
        startMain();
        idle();
        // Beta is offered registration; backing out of it lands on the list.
        cancelLatestDialog();
        assertTrue(main.getCurrentFragment() instanceof ProfilesFragment);
        assertEquals(2, rowCount());
        assertTrue(main.findViewById(R.id.btn_connect).isEnabled());

        // Checking Alpha and pressing connect makes it current: the stored profile id, the open
        // session and the header name all follow it.
        row("Alpha").findViewById(R.id.check).performClick();
        main.findViewById(R.id.btn_connect).performClick();
        waitFor(() -> main.getCurrentFragment() instanceof MainButtonFragment
                && ProfileMgr.getCurrentProfile().allSignificantInfoReceived());
        assertEquals(alpha.id, Prefs.getProfileId());
        assertTrue(ServiceProvider.getInstance().isSessionOpened());
        assertEquals("Alpha", ((TextView) main.findViewById(R.id.title_header_name)).getText().toString());
        // (the provider checks 5 s after connecting that the car's state has come)
        Thread.sleep(5500);

        // Back in the list the connected car is checked; choosing Beta closes its session first.
        openVehicles();
        // In the list the connected car shows as checked, and connect stays disabled until another
        // car is checked.
        assertTrue(row("Alpha").findViewById(R.id.check).isSelected());
        assertFalse(main.findViewById(R.id.btn_connect).isEnabled());
        row("Beta").findViewById(R.id.check).performClick();
        main.findViewById(R.id.btn_connect).performClick();
        // the user leaves for the main screen before the session has closed
        ListView menu = main.findViewById(android.R.id.list);
        // Row 0 of the side menu is clicked right after connect and the pending fragment
        // transactions run at once, so the switch to Beta has to finish after the screen has
        // already changed.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        main.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> ProfileMgr.getCurrentProfile().id == beta.id);
        // Beta has no auth string, so once it is current no link is open, while its id is still
        // the stored choice.
        assertFalse(ServiceProvider.getInstance().isConnected());
        assertEquals(beta.id, Prefs.getProfileId());

        // The Demo button switches to the demo car on the main screen.
        cancelLatestDialog();
        main.findViewById(R.id.btn_demo).performClick();
        idle();
        assertTrue(AppHelper.isDemoMode());
        assertTrue(main.getCurrentFragment() instanceof MainButtonFragment);
        assertEquals(main.getString(R.string.main_menu_demo_mode), ProfileMgr.getCurrentProfile().getName());
    }

    @Test
    public void eachCarSelectedInTurnShowsItsOwnBalanceInThePanel() throws Exception {
        // Beta is at a second relay, balance 77.00
        CarRelay second = new CarRelay("+79990003344", "1234").start(0);
        // The second relay differs only in its state entry 20; Alpha's balance comes from the
        // first relay's own state.
        second.state.put(20, new byte[]{0x14, 0x1E, 0, 0, 2});
        Profile alpha = registeredCar("Alpha", true);
        registeredCar(second, "Beta", false);
        ProfileMgr.setCurrentProfile(app, alpha);
        startMain();
        // The first car's balance must be on the status text before the loop starts switching
        // cars.
        waitFor(() -> main.getStatusText().startsWith("123.45 "));
        try {
            // Beta, Alpha, Beta covers a switch to each relay and a switch back; before each
            // switch SERVER_PORT is pointed at the relay that car is registered with.
            for (String name : new String[]{"Beta", "Alpha", "Beta"}) {
                int port = name.equals("Beta") ? second.port() : relay.port();
                String balance = name.equals("Beta") ? "77.00 " : "123.45 ";
                app.getSharedPreferences("GhostPrefs", 0).edit().putInt("SERVER_PORT", port).commit();
                openVehicles();
                row(name).findViewById(R.id.check).performClick();
                main.findViewById(R.id.btn_connect).performClick();
                waitFor(() -> main.getCurrentFragment() instanceof MainButtonFragment
                        && ProfileMgr.getCurrentProfile().getName().equals(name)
                        && main.getStatusText().startsWith(balance));
                // By the wait above, the status text already starts with this car's balance, so a
                // panel still showing the previous car's balance fails here.
                assertEquals(main.getStatusText(), ((TextView) main.findViewById(R.id.balanceValue)).getText().toString());
            }
        } finally {
            // The second relay is stopped here because tearDown stops only the first.
            second.stop();
        }
    }

    @Test
    public void aCarRegisteredRightAfterAnotherConnectedIsRegisteredAndShown() throws Exception {
        // Crashes on any thread are collected through the default handler, because an exception on
        // a background thread does not fail the test by itself.
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        Profile alpha = registeredCar("Alpha", true);
        ProfileMgr.setCurrentProfile(app, alpha);
        // Beta uses the relay's phone but has no auth string, so connecting it starts registration
        // at that same relay.
        Profile beta = car("Beta", relay.phone, false);
        startMain();
        waitFor(() -> ProfileMgr.getCurrentProfile().allSignificantInfoReceived());
        // The moment Alpha finished connecting marks the 5 s check that Beta's registration is
        // meant to overlap.
        long connected = System.currentTimeMillis();

        // Beta, added but not registered, is connected: its registration is under way when the
        // check 5 s after Alpha connected runs (the car answers a second after it is asked)
        openVehicles();
        row("Beta").findViewById(R.id.check).performClick();
        main.findViewById(R.id.btn_connect).performClick();
        // The wait needs both Beta current and its registration dialog showing before a button is
        // pressed.
        waitFor(() -> ProfileMgr.getCurrentProfile().id == beta.id && ShadowDialog.getLatestDialog().isShowing());
        // Initialise, then the notice; the relay's log is read as well as printed
        PrintStream out = System.out;
        // System.out is replaced by an autoflushing stream that writes each byte both to the old
        // stream and to relayLog, where the relay's log line is searched later.
        ByteArrayOutputStream relayLog = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                relayLog.write(b);
            }
        }, true));
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // After the first positive button the looper is idled until 4.2 s after Alpha
            // connected; with the car answering a second after it is asked, the 5 s check then
            // runs while registration is still under way.
            idle();
            while (System.currentTimeMillis() < connected + 4200) ShadowLooper.idleMainLooper();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The second positive button closes the notice; the test then waits until the main
            // screen shows Beta with all its state received.
            waitFor(() -> main.getCurrentFragment() instanceof MainButtonFragment
                    && ProfileMgr.getCurrentProfile().id == beta.id && ProfileMgr.getCurrentProfile().allSignificantInfoReceived());
        } finally {
            // System.out is restored in finally, so a failure does not leave later output going
            // into relayLog.
            System.setOut(out);
        }
        // The relay logged the start of registration for this phone, and the auth string it hands
        // out is now on the current profile.
        assertTrue(relayLog.toString().contains("relay: registration init phone " + relay.phone));
        assertEquals(relay.authString, ProfileMgr.getCurrentProfile().getAuthPath());
        assertEquals("Beta", ((TextView) main.findViewById(R.id.title_header_name)).getText().toString());
        // No thread crashed, including while the check and the registration overlapped.
        assertTrue(crashes.isEmpty());
    }

    @Test
    public void deleteModeDeletesCarsAndTheLastOneClosesItsSessionClearsThePinAndOpensRegistration() throws Exception {
        // Alpha is the registered car the app connects to, Beta is only saved, and an app PIN is
        // set so that its clearing can be seen.
        Profile alpha = registeredCar("Alpha", true);
        ProfileMgr.setCurrentProfile(app, alpha);
        car("Beta", "+79004445566", false);
        Prefs.setPassword("1111");
        startMain();
        waitFor(() -> ProfileMgr.getCurrentProfile().allSignificantInfoReceived());
        // (the provider checks 5 s after connecting that the car's state has come)
        Thread.sleep(5500);
        openVehicles();
        assertEquals(2, rowCount());

        // The header's basket opens delete mode; back leaves it.
        main.findViewById(R.id.title_header_button3).performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_delete_mode_buttons).getVisibility());
        // Back here only leaves delete mode, which hides its buttons.
        main.onBackPressed();
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.profile_delete_mode_buttons).getVisibility());

        main.findViewById(R.id.title_header_button3).performClick();
        idle();
        row("Beta").findViewById(R.id.check).performClick();
        // Deleting Beta, which is not connected, removes its row and its database record and
        // leaves Alpha's session open.
        main.findViewById(R.id.btn_delete).performClick();
        idle();
        assertEquals(1, rowCount());
        assertEquals(1, DBHelper.getInstance(app).getProfileDao().countOf());
        assertTrue(ServiceProvider.getInstance().isSessionOpened());

        // Deleting the last car, the connected one, closes its session, clears the app PIN and
        // opens registration.
        main.findViewById(R.id.title_header_button3).performClick();
        idle();
        row("Alpha").findViewById(R.id.check).performClick();
        main.findViewById(R.id.btn_delete).performClick();
        idle();
        // The secret file named from Alpha's id is removed too; the link closes on another thread,
        // hence waitFor.
        assertEquals(0, DBHelper.getInstance(app).getProfileDao().countOf());
        assertFalse(app.getFileStreamPath("secpath" + alpha.id + ".dat").exists());
        waitFor(() -> !ServiceProvider.getInstance().isConnected());
        assertEquals("", Prefs.getPassword());
        assertTrue(main.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Sets the field's text directly, without key events.
     */
    private void type(int id, String text) {
        ((TextView) main.findViewById(id)).setText(text);
    }

    @Test
    public void addCarChecksPhoneAndCodeWithTheCodesMessagesThenSavesItAsDefault() throws Exception {
        // Alpha is saved unregistered and as the default, so the test can see the default move to
        // the new car.
        Profile alpha = car("Alpha", "+79001112233", true);
        ProfileMgr.setCurrentProfile(app, alpha);
        startMain();
        idle();
        // Alpha is not registered yet; backing out of its registration lands on the list.
        cancelLatestDialog();
        main.findViewById(R.id.title_header_button2).performClick();
        idle();
        assertTrue(main.getCurrentFragment() instanceof ProfileEditFragment);

        type(R.id.name, "Gamma");
        // Each invalid save shows its own toast and stores nothing: "8900" gives the phone error,
        // and a two-digit code gives the code error.
        type(R.id.number, "8900");
        type(R.id.code, "1234");
        main.findViewById(R.id.btn_save).performClick();
        assertEquals(main.getString(R.string.telephone_enter_error), ShadowToast.getTextOfLatestToast());
        type(R.id.number, "+79007778899");
        type(R.id.code, "12");
        main.findViewById(R.id.btn_save).performClick();
        assertEquals(main.getString(R.string.code_enter_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, DBHelper.getInstance(app).getProfileDao().countOf());

        // Calling the car opens the dialer with its number.
        main.findViewById(R.id.call_layout).performClick();
        // The dialer gets the number typed into the form even though it has not been saved yet.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+79007778899", dial.getDataString());

        // With a valid code and the default box ticked, save returns to the list, which now has a
        // second row.
        type(R.id.code, "4321");
        ((CheckBox) main.findViewById(R.id.is_default)).setChecked(true);
        main.findViewById(R.id.btn_save).performClick();
        idle();
        assertTrue(main.getCurrentFragment() instanceof ProfilesFragment);
        assertEquals(2, rowCount());
        List<Profile> stored = DBHelper.getInstance(app).getProfileDao().queryForAll();
        assertEquals(2, stored.size());
        // The second stored row is taken as Gamma; saving it as the default cleared the flag on
        // Alpha.
        Profile gamma = stored.get(1);
        assertEquals("Gamma", gamma.getName());
        assertEquals("+79007778899", gamma.getPhoneNumber());
        assertEquals("4321", gamma.getAccessCode());
        assertTrue(gamma.getIsDefault());
        assertFalse(stored.get(0).getIsDefault());
    }

    /** The contacts app: one contact with one number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor c = new MatrixCursor(new String[]{Phone.NUMBER, Phone.DISPLAY_NAME});
            // Only the selection argument "7", the id that ends the contact URI picked in the edit
            // test, gets a row; any other query returns an empty cursor with the same columns.
            if ("7".equals(args[0])) c.addRow(new Object[]{"8 (900) 123-45-67", "Delta"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void editCarTakesNumberAndNameFromTheContactPicker() throws Exception {
        // The Contacts provider is registered under the contacts authority, so the app's contact
        // queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Profile alpha = car("Alpha", "+79001112233", true);
        ProfileMgr.setCurrentProfile(app, alpha);
        startMain();
        idle();
        cancelLatestDialog();
        // Clicking a car's name opens its editor.
        row("Alpha").findViewById(R.id.name).performClick();
        idle();

        // Dexter asks for the contacts permission, then the contacts app is opened.
        main.findViewById(R.id.telephone_book).performClick();
        idle();
        // The first activity started is Dexter's permission screen; resolveActivity confirms that
        // it is declared and can be started.
        Intent dexter = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveActivity(dexter, 0));
        // Dexter's activity is built from that intent, the permission is granted and the grant is
        // delivered to it; the app then starts the contact picker for a result.
        Activity ask = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ask.onRequestPermissionsResult(42, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // The picker's result is fed back with a contact URI ending in "7", the id the provider
        // answers.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        idle();
        // The contact's "8 (900) 123-45-67" arrives as "+79001234567": the punctuation is removed
        // and the leading 8 becomes +7.
        assertEquals("+79001234567", ((TextView) main.findViewById(R.id.number)).getText().toString());
        assertEquals("Delta", ((TextView) main.findViewById(R.id.name)).getText().toString());
        // Saving updates Alpha's own record, found by its id, and adds no new car.
        main.findViewById(R.id.btn_save).performClick();
        idle();
        assertNotNull(row("Delta"));
        Profile stored = DBHelper.getInstance(app).getProfileDao().queryForId(alpha.id);
        assertEquals("Delta", stored.getName());
        assertEquals("+79001234567", stored.getPhoneNumber());
    }
}
