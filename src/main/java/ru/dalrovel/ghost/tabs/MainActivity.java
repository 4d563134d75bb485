/*
 * Runs the app's main screen: a header with a title, a back/menu arrow and three action buttons, a
 * sliding side menu, and a content area filled from per-tab fragment stacks. tabStacks maps each
 * tab id to a stack whose bottom is the tab's root fragment. switchTab, showFragment, pushFragment
 * and popFragment swap the content, and showFragmentTitle sets the header for the shown fragment's
 * class. A local broadcast receiver, live between onResume and onPause, turns numbered messages
 * into registration, authentication, connection-lost, loading-dialog and device language and clock
 * updates. Authentication and registration each run behind a Timer that gives up after 60 and 90
 * seconds.
 */
package ru.dalrovel.ghost.tabs;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import util.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import ru.dalrovel.ghost.Config;
import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.RegistrationActivity;
import ru.dalrovel.ghost.model.DateTime;
import ru.dalrovel.ghost.model.EventMgr;
import ru.dalrovel.ghost.model.Profile;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.SoftwareVersion;
import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.model.StateSystem;
import ru.dalrovel.ghost.promo.NewTariffActivity;
import ru.dalrovel.ghost.slidemenu.BaseSlidingFragmentActivity;
import ru.dalrovel.ghost.slidemenu.MainMenuFragment;
import ru.dalrovel.ghost.tabs.maps.OsmMapFragment;
import ru.dalrovel.ghost.tabs.maps.YaMapFragment;
import ru.dalrovel.ghost.tabs.settings.SettingsClimateSystemOff;
import ru.dalrovel.ghost.tabs.settings.SettingsDateTime;
import ru.dalrovel.ghost.tabs.settings.SettingsEngine;
import ru.dalrovel.ghost.tabs.settings.SettingsEngineOff;
import ru.dalrovel.ghost.tabs.settings.SettingsFuelTank;
import ru.dalrovel.ghost.tabs.settings.SettingsHeater;
import ru.dalrovel.ghost.tabs.settings.SettingsHeaterOff;
import ru.dalrovel.ghost.tabs.settings.SettingsHeaterTaskManager;
import ru.dalrovel.ghost.tabs.settings.SettingsTaskManager;
import ru.dalrovel.ghost.tabs.settings.SettingsMap;
import ru.dalrovel.ghost.tabs.settings.SettingsNotifications;
import ru.dalrovel.ghost.tabs.settings.SettingsOther;
import ru.dalrovel.ghost.tabs.settings.SettingsPassword;
import ru.dalrovel.ghost.tabs.settings.SettingsPasswordSet;
import ru.dalrovel.ghost.tabs.settings.SettingsRoaming;
import ru.dalrovel.ghost.tabs.settings.SettingsSensors;
import ru.dalrovel.ghost.tabs.settings.SettingsSensorsSensor;
import ru.dalrovel.ghost.tabs.settings.SettingsTransfer;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.dalrovel.ghost.utils.BaseServiceProvider;
import ru.dalrovel.ghost.utils.ChoosePhoneNumber;
import ru.dalrovel.ghost.utils.DialHelper;
import ru.dalrovel.ghost.utils.KeyboardMgr;
import ru.dalrovel.ghost.utils.Listener;
import ru.dalrovel.ghost.utils.Prefs;
import ru.dalrovel.ghost.utils.ServiceProvider;
import ru.dalrovel.ghost.views.DialogLoading;
import ru.dalrovel.ghost.views.NoRegView;
import ru.tecel.fancontrol.R;

/**
 * The activity is its own click listener: onClick routes header taps by view id and then by the
 * class of the fragment on top of the current tab's stack. It also registers itself with
 * KeyboardMgr as a keyboard listener and unregisters in onPause.
 */
public class MainActivity extends BaseSlidingFragmentActivity implements KeyboardMgr.OnKeyboardChange, View.OnClickListener {
    /**
     * Callback run when registration is abandoned, either by cancelling a registration dialog or
     * by choosing to give up in the no-registration dialog. Wherever it is used, a null callback
     * makes the code fall back to openProfilesTab instead.
     */
    public interface OnCancelRegistration {
        void onCancelled();
    }

    /**
     * Delay, in milliseconds, between the two setSuspended calls in suspendUpdates.
     */
    private static final int delayMs = 100;
    /**
     * Shared mode value starting at 3. needsManualLocation treats 1 and 2 as needing a manual
     * location, and requestPermissions skips the manual-coordinates dialog when it is 1.
     */
    public static int lbsMode = 3;
    public static boolean visible = true;

    public static void setPendingCommand(final byte command) {
        pendingCommand = command;
    }

    public static void setPendingParam(final byte param) {
        pendingParam = param;
    }
    /**
     * Assigned early in onCreate. Static helpers such as refreshMenu, closePukCodeScreen and the
     * dialog handlers reach the activity through it, so it is null until the first onCreate;
     * refreshMenu checks for that, closePukCodeScreen expects it to be set.
     */
    public static MainActivity instance = null;
    private static byte pendingCommand;
    private static byte pendingParam;

    public static void onKeyboardHidden() {
    }

    public static void onKeyboardShown() {
    }

    /**
     * Taken from the layout in onCreate. setLoadingMessage, setLoadingStatus, setLoadingProgress
     * and the two listener setters dereference it directly, so they may only be called after
     * onCreate; hideLoadingDialog and updateLoading check it for null first.
     */
    private static DialogLoading loadingDialog;

    /*
     * The tech support tab is shown only when a support number is configured
     */
    private static String techSupportNumber = AppHelper.getStringResource("tech_support_tel_number");

    public MainActivity() {
        super(R.string.ANXIETY_OFF);
    }

    /**
     * Registered in onResume for BCTags.uiIntentAction through LocalBroadcastManager, which
     * delivers on the main thread, so the branches may touch views and dialogs directly. Each
     * broadcast carries a message code in BCTags.extraMessage and sometimes extras; a missing code
     * reads as -1 and, like any unlisted code, falls to the empty default.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        // Holds a partial log line between broadcasts of code 666. It belongs to the receiver
        // object, so pieces survive from one onReceive call to the next until a line break
        // arrives.
        private String fullResult = "";
        @Override
        public void onReceive(Context context, Intent intent) {
            int msgId = intent.getIntExtra(BCTags.extraMessage, -1);

            switch(msgId) {
                // Resets the status text returned by getStatusText to "-" and shows the
                // connection-lost dialog.
                case 0:
                    Logger.debug("BCAST");
                    if( MainActivity.instance != null ) {
                        MainActivity.instance.connectionStatus = "-";
                    }
                    MainActivity.this.showConnectionLost();
                    break;

                case 1: {
                    // registration finished
                    registering = false;
                    // Stores the two paths from the extras on the current profile and saves it,
                    // stops the 90-second registration timer so its no-registration dialog cannot
                    // appear, and only then starts authentication.
                    if (registerProgress != null) {
                        registerProgress.dismiss();
                    }
                    String authPath = intent.getStringExtra(BCTags.extraAuthPass);
                    String securePath = intent.getStringExtra(BCTags.extraSecPass);
                    ProfileMgr.getCurrentProfile().setAuthPath(authPath);
                    ProfileMgr.getCurrentProfile().setSecurePath(securePath);
                    ProfileMgr.saveProfile(ProfileMgr.getCurrentProfile());
                    cancelRegTimeout();
                    startAuth();
                    break;
                }

                case 2:
                    Logger.debug("BCAST INFO STATS");
                    break;

                // Authentication succeeded: the 60-second timer is cancelled and authDone is set,
                // which also stops the timer's task from acting if it already fired. A user still
                // on the profiles list is moved to the main tab.
                case 3:
                    Logger.debug("Auth DONE");
                    if (authTimer != null) {
                        authTimer.cancel();
                    }
                    updateButtonVisibility();
                    authDone = true;
                    if (MainActivity.instance != null && MainActivity.instance.getCurrentFragment() != null
                            && MainActivity.instance.getCurrentFragment().getClass() == ProfilesFragment.class) {
                        switchTab("tabMain");
                    }
                    break;

                case 4: {
                    ByteBuffer buffer = ByteBuffer.wrap(intent.getByteArrayExtra(BCTags.extraAttach));
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    byte[] bytes = new byte[buffer.capacity()];
                    for (int i = 0; i < buffer.capacity(); i++) {
                        bytes[i] = buffer.get(i);
                    }
                    break;
                }

                // Sent on each state update. The menu is rebuilt first because some items depend
                // on device state; the rest needs a current profile.
                case 5: {
                    refreshMenu();
                    // With no current car there is no state to read.
                    if (ProfileMgr.getCurrentProfile() == null)
                        break;
                    StateSystem s = ProfileMgr.getCurrentProfile().getStateSystem();
                    // Outside demo mode, and only once both the GSM state and the software version
                    // have arrived, the device language is mirrored into Prefs and the device
                    // clock may be set.
                    if (!AppHelper.isDemoMode())
                        if( ProfileMgr.getCurrentProfile().stateGSMReceived()
                                && ProfileMgr.getCurrentProfile().softwareVersionReceived()){
                            State gsmState = ProfileMgr.getCurrentProfile().getStateGSM();
                            SoftwareVersion sw = ProfileMgr.getCurrentProfile().getSoftwareVersion();
                            // From revision 3405 the device's current_language byte maps 0 to
                            // "ru", 1 to "en", 2 to "de" and 3 to "fr"; any other value leaves the
                            // stored device language as it was.
                            if (sw.getGsmSoftwareRevision() >= 3405) {
                                if (gsmState.getByte("current_language").byteValue() == 1)
                                    Prefs.setPrizrakLanguage("en");
                                else if (gsmState.getByte("current_language").byteValue() == 0)
                                    Prefs.setPrizrakLanguage("ru");
                                else if (gsmState.getByte("current_language").byteValue() == 3)
                                    Prefs.setPrizrakLanguage("fr");
                                else if (gsmState.getByte("current_language").byteValue() == 2)
                                    Prefs.setPrizrakLanguage("de");
                            }
                            DateTime dt = ProfileMgr.getCurrentProfile().getDateTime();
                            // From revision 3017, when the device reports an unset date or time,
                            // the phone's local time is sent as six bytes: year minus 2000, month,
                            // day of month, hour, minute, and dw. Calendar.MONTH counts from 0, so
                            // the first month is sent as 0 + 1 = 1.
                            if ((sw.getGsmSoftwareRevision() >= 3017) && dt.isDateOrTimeNotSet() == true) {
                                Calendar calendar = Calendar.getInstance();
                                byte dw = 1;
                                byte[] bmsg = new byte[]{(byte) (calendar.get(Calendar.YEAR) - 2000), (byte) (calendar.get(Calendar.MONTH) + 1),
                                        (byte) calendar.get(Calendar.DAY_OF_MONTH), (byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.MINUTE),
                                        dw};
                                ServiceProvider.getInstance().setDateTime(bmsg, false);
                            }
                            // Pushes the phone's language to the device once per resume: both
                            // languages must be known and non-empty and differ. For example phone
                            // "en" and device "ru" sends setLanguage(1). languageSynced is set
                            // even if the phone language is none of the four, and onPause clears
                            // both values and the flag, so the check runs again after the next
                            // resume.
                            if (!languageSynced
                                    && sw.getGsmSoftwareRevision() >= 3405
                                    && Prefs.getMobileLanguage().length() > 0
                                    && Prefs.getPrizrakLanguage().length() > 0
                                    && Prefs.getMobileLanguage().compareTo(Prefs.getPrizrakLanguage()) != 0) {
                                if (Prefs.getMobileLanguage().compareTo("en") == 0)
                                    ServiceProvider.getInstance().setLanguage((byte) 1);
                                else if (Prefs.getMobileLanguage().compareTo("ru") == 0)
                                    ServiceProvider.getInstance().setLanguage((byte) 0);
                                else if (Prefs.getMobileLanguage().compareTo("fr") == 0)
                                    ServiceProvider.getInstance().setLanguage((byte) 3);
                                else if (Prefs.getMobileLanguage().compareTo("de") == 0)
                                    ServiceProvider.getInstance().setLanguage((byte) 2);
                                languageSynced = true;
                            }
                        }
                    // The loading dialog receives every system state update while it exists.
                    if( loadingDialog != null ) {
                        loadingDialog.stateSystemUpdated(s);
                    }

                    // anxietyOn is true only for an anxiety byte of exactly 1; gpsEnabled also
                    // needs the profile's map-coordinate flag besides GPS_ENABLE equal to 1.
                    anxietyOn = s.getByte("anxiety").byteValue() == 1;

                    boolean gps_on = ProfileMgr.getCurrentProfile().getStateSystem2().getByte("GPS_ENABLE").byteValue() == 1;
                    gpsEnabled = ( gps_on && ProfileMgr.getCurrentProfile().isEnableMapCoord() );

                    // Close the connection progress once all significant info is received
                    if( connectProgress != null && ProfileMgr.getCurrentProfile() != null && ProfileMgr.getCurrentProfile().allSignificantInfoReceived() ) {
                        connectProgress.dismiss();
                    }
                    break;
                }

                case 6:
                    // Code 6 forwards the status code in BCTags.extraParam, defaulting to 0; code
                    // 8 always reports 0.
                    updateLoading(intent.getIntExtra(BCTags.extraParam, 0));
                    break;

                case 8:
                    updateLoading(0);
                    break;

                case 9:
                    // In network mode authentication restarts; in SMS mode it does not. Either way
                    // the current fragment is detached and reattached so its view is rebuilt for
                    // the new mode.
                    if( Prefs.isSmsEnabled() == false ) {
                        MainActivity.this.startAuth();
                    }
                    MainActivity.this.hideCurrentFragment();
                    break;

                case 154: {
                    // Attaches the received log text to the loading dialog and reports status 0.
                    // If a registration is in progress it is treated as failed: the timeout is
                    // cancelled and the no-registration dialog appears with the callback saved by
                    // authenticate. Code 255 does the same without logs.
                    String logs = intent.getStringExtra(BCTags.extraAttach);
                    if (MainActivity.loadingDialog != null) {
                        MainActivity.loadingDialog.setLogs(logs);
                    }
                    updateLoading(0);
                    if (registering) {
                        cancelRegTimeout();
                        showNoRegDialog(cancelRegistration);
                    }
                    break;
                }

                case 255:
                    if (registering) {
                        cancelRegTimeout();
                        showNoRegDialog(cancelRegistration);
                    }
                    break;

                case 213:
                    // Stores the text shown by getStatusText, unless SMS mode overrides it.
                    connectionStatus = intent.getStringExtra(BCTags.extraAttach);
                    break;

                case 214: {
                    // Missing coordinates read as 0.0. setHeaderButton hides the map button when
                    // both coordinates are exactly 0, so updating them here changes what the
                    // header can show.
                    double lat = intent.getDoubleExtra(BCTags.extraParam, 0.0);
                    double lon = intent.getDoubleExtra(BCTags.extraParam2, 0.0);
                    ProfileMgr.getCurrentProfile().setLat(lat);
                    ProfileMgr.getCurrentProfile().setLon(lon);
                    updateButtonVisibility();
                    break;
                }

                case 666: {
                    // log lines may arrive in parts, collect them until a line break
                    String hexStr = intent.getStringExtra(BCTags.extraAttach);
                    Logger.debug("Main HEX!!! %s", hexStr);
                    // Trace: a piece "AB " with no line break appends "AB" (trimmed) and waits; a
                    // following "CD\n" is appended untrimmed, the dialog gets "ABCD\n", and the
                    // buffer is emptied for the next line.
                    if (!hexStr.contains("\n")) {
                        fullResult = fullResult + hexStr.trim();
                        break;
                    }
                    fullResult = fullResult + hexStr;
                    if (MainActivity.loadingDialog != null) {
                        MainActivity.loadingDialog.setLogs(fullResult);
                    }
                    fullResult = "";
                    break;
                }

                default:
            }
        }
    };
    /**
     * This rebuilds the menu list, whose entries depend on demo mode and device state, and passes
     * it to mainMenuFragment. It is skipped before onCreate has set instance and the menu fragment.
     */
    public static void refreshMenu() {
        if (instance == null)
            return;
        if (instance.mainMenuFragment == null)
            return;
        // buildMenuAdapter also replaces menuAdapter, which onMenuItemClick indexes, so the list
        // shown and the adapter used to resolve taps are the same object.
        instance.mainMenuFragment.setListAdapter(instance.buildMenuAdapter());
    }

    /**
     * Can be called from any thread because the check and pop are posted to the UI thread. It pops
     * only when the top of the current tab's stack is an EnterPukCodeFragment; popFragment needs
     * at least two entries on that stack.
     */
    public static void closePukCodeScreen() {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.instance.getCurrentFragment() != null
                        && MainActivity.instance.getCurrentFragment().getClass() == EnterPukCodeFragment.class) {
                    MainActivity.instance.popFragment();
                }
            }
        });
    }

    MainMenuFragment mainMenuFragment;
    /**
     * Authentication timeout timer from authenticate; cancelled on success (code 3), when the
     * connection progress is cancelled, and in onPause.
     */
    Timer authTimer;
    /**
     * Callback saved by authenticate and used when registration fails (codes 154 and 255) or its
     * progress dialog is cancelled.
     */
    OnCancelRegistration cancelRegistration;

    /**
     * Remembers whether the last registration used SMS or a call, so the retry action in the
     * no-registration dialog repeats the same method.
     */
    private boolean smsMode;
    private ProgressDialog registerProgress;
    private ProgressDialog connectProgress;
    private Timer regTimeoutTimer;
    private String connectionStatus;
    private boolean registering;
    /**
     * Set by runAndDismiss just before registration starts. onPause then skips suspending the
     * service, and the next onResume skips startAuth once and clears the flag.
     */
    private boolean smsSending; // are we currently sending SMS?

    /**
     * Every tab id maps to a stack whose bottom entry is the root fragment added in onCreate.
     * getCurrentFragment reads the top of the current tab's stack, so that stack must never be
     * empty; popFragment needs at least two entries.
     */
    private HashMap<String, Stack<Fragment>> tabStacks;
    private String currentTab;
    /**
     * Used only in onCreate to pick the fragment first placed in the content area.
     */
    private BaseFragment currentFragment;

    private TelephonyManager telephonyManager;

    // app header
    ImageButton headerButton1;
    ImageButton headerButton2;
    ImageButton headerButton3;
    ImageButton backArrowButton;
    TextView titleView;
    View newMessageNotice;

    /**
     * Cleared by authenticate and onPause and set by the code-3 broadcast; the authentication
     * timer's task acts only while it is false.
     */
    private boolean  authDone = false;
    private boolean ready = false;
    private boolean anxietyOn = false;
    private boolean gpsEnabled = false;
    /**
     * Limits the phone-to-device language push in the code-5 branch to once per resume; onPause
     * clears it.
     */
    private boolean languageSynced = false;

    /**
     * Kept so that showConnectionLost does not open a second dialog while this one is showing;
     * only its non-profiles branch assigns it.
     */
    AlertDialog connectionLostDialog;

    public void onDemoModeEnabled() {
    }

    public void onProfileSelected(Profile profile) {
    }

    /**
     * One-time notice; onResume shows it when a particular SMS app package is installed and then
     * records in Prefs that it was shown.
     */
    private void showSmsWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention)
        .setMessage(this.getString(R.string.go_sms_warning))
        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        ;

        AlertDialog ad = builder.create();

        ad.show();
    }
    /**
     * Calls setSuspended(false) at once and setSuspended(true) after delayMs. The Handler is bound
     * to the calling thread's looper, the UI thread when reached from showFragment, so the second
     * call runs there rather than on the timer's thread; the task cancels its own Timer so the
     * timer thread ends.
     */
    private void suspendUpdates() {
        setSuspended(false);
        final Handler handler = new Handler();
        Timer t = new Timer(false);
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setSuspended(true);
                    }
                });
                t.cancel();
            }
        }, delayMs);
    }
    private void requestPermissions() {
        String[] permissions;
        // Up to API 28 storage write access is requested as well; from API 29 only the two
        // location permissions.
        if (Build.VERSION.SDK_INT <= 28)
            permissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
            };
        else
            permissions = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
            };

        Dexter.withActivity(MainActivity.this)
                .withPermissions(permissions)

                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // The storage warning applies only on API 28 and below, when the OSM map
                        // is selected and storage access was denied.
                        if (Build.VERSION.SDK_INT <= 28) {
                            if (Prefs.getSelectedMap() == 2) {
                                for (PermissionDeniedResponse response : report.getDeniedPermissionResponses()) {
                                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(response.getPermissionName())) {
                                        Toast.makeText(MainActivity.this, R.string.osm_permissions, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        // The map opens whatever was granted or denied: selection 0 or 1 shows
                        // YaMapFragment, 2 shows OsmMapFragment, each pushed with fade animation
                        // on the current tab.
                        if (Prefs.getSelectedMap() == 0) {
                            showFragment(new YaMapFragment(), true, true, true);
                        } else if (Prefs.getSelectedMap() == 2) {
                            showFragment(new OsmMapFragment(), true, true, true);
                        } else if (Prefs.getSelectedMap() == 1) {
                            showFragment(new YaMapFragment(), true, true, true);
                        }
                        // A profile that needs manual location requests gets the
                        // manual-coordinates dialog right after the map opens, except when lbsMode
                        // is 1.
                        if( ProfileMgr.getCurrentProfile().mustUseLBSManualRequest() && lbsMode != 1) {
                            showManualCoordDialog();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(final List<PermissionRequest> permissions, final PermissionToken token) {
                        // No rationale is shown; the request simply continues to the system
                        // prompt.
                        token.continuePermissionRequest();
                    }
                }).check();

    }
    /**
     * Safe to call when no registration is pending: a null timer is skipped, and Timer.cancel has
     * no effect on a timer that is already cancelled.
     */
    private void cancelRegTimeout() {
        Logger.debug("cancelRegTimeout");
        if(regTimeoutTimer!=null) regTimeoutTimer.cancel();
    }

    public static void setLoadingMessage(String msg) {
        loadingDialog.show(msg);
    }
    public static void setLoadingStatus(String status, Byte cmd) {
        loadingDialog.showCommand(status,cmd);
    }

    public static void setLoadingProgress(String command, int progress_percentage) {
        // The command's dialog is shown with a fixed 60000 passed as its second argument.
        loadingDialog.showForCommand(command, 60000);
    }

    public static void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.hide();
        }
    }

    /**
     * Behaves exactly like setLoadingListener: the dialog's listener is replaced, not added to.
     */
    public static void addLoadingListener( Listener l ) {
        loadingDialog.setListener(l);
    }

    public static void setLoadingListener( Listener l ) {
        loadingDialog.setListener(l);
    }

    public static void updateLoading(int statusCode) {
        if( loadingDialog != null )
            loadingDialog.showResult(statusCode);
    }

    public static void clearLoadingMessage() {
        // Passing null to show is how the loading message is cleared.
        setLoadingMessage(null);
    }

    /**
     * True for each root fragment type added to tabStacks in onCreate, and for their subclasses,
     * since instanceof is used. For these the header shows the menu icon and its arrow opens the
     * side menu; for anything else it acts as back.
     */
    private boolean isMainTab( Fragment f ) {
        return  f instanceof MainButtonFragment|| f instanceof  SettingsHeater ||  f instanceof ProfilesFragment ||
                f instanceof SettingsFragment || f instanceof TechSupportFragment || f instanceof AboutFragment
                || f instanceof CarMalfunctionViewFragment || f instanceof SettingsClimateSystemOff
                || f instanceof InfoCarsViewFragment || f instanceof EventLogFragment;
    }

    /**
     * smsSending is set before the registration runs, so the pause and resume that follow do not
     * suspend the service or restart authentication.
     */
    private void runAndDismiss( final Runnable r, DialogInterface iface, int which ) {
        smsSending = true;
        r.run();
        iface.dismiss();
    }

    private void openTariff(View view) {
        Intent intent = new Intent(this, NewTariffActivity.class);
        startActivity(intent);
    }

    /**
     * Finishes this activity before starting the target and fades between them.
     */
    private <T> void relaunchActivity(Class<T> activity) {
        finish();
        startActivity(new Intent(this, activity));
        overridePendingTransition( R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Works only on the tabMain stack and does nothing before onCreate has built it. The content
     * is replaced only when tabMain is the current tab; otherwise the fragment waits on top of the
     * stack and appears on switching. The header is not updated here.
     */
    private void pushFragment( Fragment fragment ) {
        if ((tabStacks == null) || (tabStacks.get("tabMain")==null)) {
            return;
        }
        tabStacks.get("tabMain").push(fragment);
        if( currentTab == "tabMain" ) {
            FragmentTransaction fr = getSupportFragmentManager().beginTransaction();
            fr.replace(R.id.realtabcontent, fragment);
            fr.commitAllowingStateLoss();
        }
    }

    private void promptRegistration(final OnCancelRegistration onCancelled) {
        showInitDialog(onCancelled);
    }

    /**
     * From API 24 the first entry of the configuration's locale list is used; older versions read
     * the single locale field.
     */
    private Locale getCurrentLocale(Context context){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            return context.getResources().getConfiguration().getLocales().get(0);
        } else{
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }

    /**
     * The positive button starts SMS registration and the negative one a call, both through a
     * confirmation dialog. Backing out stops any registration timeout and runs the callback, or
     * opens the profiles tab when there is none.
     */
    private void showInitDialog(final OnCancelRegistration onCancelled) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_init_message)
        .setTitle(R.string.dialog_init_title)
        .setPositiveButton(R.string.dialog_init_initbtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                confirmRegistration(true, onCancelled);
            }
        })
        .setNegativeButton(R.string.dialog_init_addbtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                confirmRegistration(false, onCancelled);
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                cancelRegTimeout();
                if( onCancelled == null ) {
                    openProfilesTab();
                } else {
                    onCancelled.onCancelled();
                }
            }
        });
        AlertDialog ad = builder.create();

        ad.show();
    }

    /**
     * Asks for confirmation, then starts registration by SMS or by call
     * @param smsMode true if sms
     */
    private void confirmRegistration(final boolean smsMode, final OnCancelRegistration onCancelled) {
        final Runnable r = () -> startRegistration(smsMode, onCancelled);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_no_reg_title);
        builder.setMessage(R.string.sms_send_notice);
        // The dialog has only a confirming button: registration starts only through runAndDismiss,
        // and backing out of the dialog starts nothing.
        builder.setPositiveButton(R.string.dialog_reg_okbtn, (di, i) -> runAndDismiss( r, di, i ));
        final AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * registering is set before anything is sent so that a failure broadcast (154 or 255) arriving
     * quickly finds it set. Demo mode is switched off, and registerProgress, created in onCreate,
     * is shown.
     */
    private void startRegistration(final boolean smsMode, final OnCancelRegistration onCancelled) {
        registering = true;
        this.smsMode = smsMode;
        AppHelper.setDemoMode(false);
        registerProgress.show();
        Profile p = ProfileMgr.getCurrentProfile();
        if( smsMode ) ServiceProvider.getInstance().sendRegistrationSms(p.getPhoneNumber(), p.getAccessCode());
        else ServiceProvider.getInstance().startRegistrationCall(p.getPhoneNumber(), p.getAccessCode());
        // If no code-1 broadcast cancels it within 90000 ms, the task clears registering and shows
        // the no-registration dialog; the dialog is posted to the UI thread because the task runs
        // on the timer's thread.
        regTimeoutTimer = new Timer();
        regTimeoutTimer.schedule(new TimerTask() {
            private void showNoReg(OnCancelRegistration onCancelRegistration) {
                showNoRegDialog(onCancelRegistration);
            }

            @Override
            public void run() {
                registering = false;
                try {
                    runOnUiThread(() -> showNoReg(onCancelled));
                }catch (Exception e){ Logger.error(e); }
            }
        }, 90000);
    }


    /**
     * The progress dialog is dismissed first. NoRegView takes three actions: the first switches
     * the app to SMS mode and rebuilds the current fragment, the second asks again with the same
     * SMS or call choice, and the third abandons registration through the callback or the profiles
     * tab.
     */
    private void showNoRegDialog(final OnCancelRegistration onCancelled) {
        if(registerProgress!=null) registerProgress.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_no_reg_title).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelRegTimeout();
                dialog.dismiss();
                if( onCancelled == null ) {
                    openProfilesTab();
                } else {
                    onCancelled.onCancelled();
                }
            }
        });
        final AlertDialog dlg = builder.create();
        dlg.setView(new NoRegView(this, new View.OnClickListener() {
            @Override
            public void onClick(View w) {
                dlg.dismiss();
                Prefs.setSmsEnabled(true);
                MainActivity.this.hideCurrentFragment();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View w) {
                dlg.dismiss();
                confirmRegistration(smsMode, onCancelled);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View w) {
                dlg.dismiss();
                if (onCancelled == null) {
                    openProfilesTab();
                } else {
                    onCancelled.onCancelled();
                }
            }
        }));
        dlg.show();
    }


    /** Notifies when the name of the current profile has changed
     */
    public void checkProfileChanged() {
        // In demo mode the name counts as "", so entering or leaving demo mode registers as a
        // change. lastProfileName starts as "", so selecting a profile named "Car" fires
        // onProfileNameChanged once, and later checks with the same name do not.
        if ( ProfileMgr.getCurrentProfile()==null ) {
            return;
        }
        String profileName = AppHelper.isDemoMode() ? "" : ProfileMgr.getCurrentProfile().getName();

        if (!profileName.equals(lastProfileName)) {
            // Profile is changed
            onProfileNameChanged();
        }
        lastProfileName = profileName;
    }

    String lastProfileName = "";

    public void onProfileNameChanged() {}

    @Override
    public void onBackPressed() {
        // The current fragment may refuse going back
        if( getCurrentFragment().canGoBack() == false )
            return;

        // If the main screen collapses an open panel, that consumes the back press.
        if (getCurrentFragment() instanceof MainButtonFragment && ((MainButtonFragment) getCurrentFragment()).collapsePanel())
            return;

        // At the root of a tab a second press within 2000 ms finishes the activity; the timer
        // resets exitPending on its own thread. Deeper in the stack the keyboard is hidden for the
        // leaving fragment's window before popping.
        if (tabStacks.get(currentTab).size() == 1) {
            // need to press twice to close app
            if (exitPending) {
                this.finish();
            } else {
                exitPending = true;
                Toast.makeText(getBaseContext(), getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
                Timer t = new Timer();
                t.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
        } else {
            Fragment leaving = getCurrentFragment();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if( imm!= null && leaving.getView()!=null)
                imm.hideSoftInputFromWindow(leaving.getView().getWindowToken(), 0);
            popFragment();
        }
    }

    public void setHeaderTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The radio group starts from the saved selection: 0 checks radioYandex, 1 radioGoogle, 2
     * radioOSM. Tapping a row checks its radio button. Save stores the matching value and rebuilds
     * the map fragment; with nothing checked nothing is stored. Config.hideGoogleMaps hides that
     * row and its radio button.
     */
    void showMapTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View layout = View.inflate(this, R.layout.map_type_view, null);
            if (layout != null) {

                final RadioGroup group = (RadioGroup) layout.findViewById(R.id.radioSelection);
                if (Config.hideGoogleMaps) {
                    layout.findViewById(R.id.google).setVisibility(View.GONE);
                    layout.findViewById(R.id.radioGoogle).setVisibility(View.GONE);
                }
                if (layout.findViewById(R.id.yandex) != null) {
                    layout.findViewById(R.id.yandex).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (group != null)
                                group.check(R.id.radioYandex);
                        }
                    });
                    if ((group != null) && (Prefs.getSelectedMap() == 0))
                        group.check(R.id.radioYandex);
                }
                if (layout.findViewById(R.id.google) != null) {
                    layout.findViewById(R.id.google).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (group != null)
                                group.check(R.id.radioGoogle);
                        }
                    });
                    if ((group != null) && (Prefs.getSelectedMap() == 1))
                        group.check(R.id.radioGoogle);
                }
                if (layout.findViewById(R.id.osm) != null) {
                    layout.findViewById(R.id.osm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (group != null)
                                group.check(R.id.radioOSM);
                        }
                    });
                    if ((group != null) && (Prefs.getSelectedMap() == 2))
                        group.check(R.id.radioOSM);
                }
                builder.setTitle(R.string.settings_map_dialog_header).setView(layout).setPositiveButton(R.string.dialog_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        if ((group != null) && (group.getCheckedRadioButtonId() == R.id.radioGoogle)) {
                            Prefs.setSelectedMap(1);
                            MainActivity.instance.refreshMapFragment();
                        } else if ((group != null) && (group.getCheckedRadioButtonId() == R.id.radioYandex)) {
                            Prefs.setSelectedMap(0);
                            MainActivity.instance.refreshMapFragment();
                        } else if ((group != null) && (group.getCheckedRadioButtonId() == R.id.radioOSM)) {
                            Prefs.setSelectedMap(2);
                            MainActivity.instance.refreshMapFragment();
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog ad = builder.create();
                if (ad != null) {
                    ad.show();
                }
        }
    }

    boolean exitPending = false;

    /**
     * Only numbers 1 to 3 address a button; any other number changes nothing.
     */
    public void setHeaderButton(int number, String buttonName, int drawable ) {
        ImageButton btn = null;
        switch (number) {
            case 1:
                btn = headerButton1;
                break;
            case 2:
                btn = headerButton2;
                break;
            case 3:
                btn = headerButton3;
                break;
            default:
                break;

        }

        if( btn != null )  {
            btn.setImageDrawable( this.getResources().getDrawable(drawable) );
            btn.setVisibility(View.VISIBLE);
            // Hide the map button until a location is known
            if ((!AppHelper.isDemoMode()) && (buttonName == "maps")
                    && (ProfileMgr.getCurrentProfile().getLat() == 0) && (ProfileMgr.getCurrentProfile().getLon() == 0)
                    && (needsManualLocation() == false)) {
                btn.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Acts only on the info or main-button screen. The map fragment itself is shown later, from
     * the permission callback in requestPermissions.
     */
    public void openMapFromHeader(  ) {
        BaseFragment fragment = getCurrentFragment();
        if (   fragment.getClass() == InfoCarsViewFragment.class
                || fragment.getClass() == MainButtonFragment.class ) {
            instance.hideHeaderButtons();
            setHeaderTitle(this.getResources().getString(R.string.window_map_name));
            requestPermissions();
        }
    }

    public void openMainTab() { switchTab("tabMain"); }

    /**
     * With no profiles at all the activity is replaced by RegistrationActivity; otherwise a new
     * ProfileEditFragment is pushed on the current tab.
     */
    public void openAddVehicle() {
        if (ProfileMgr.getProfiles().size() == 0)
            relaunchActivity(RegistrationActivity.class);

        else {
            instance.hideHeaderButtons();
            setHeaderTitle(this.getResources().getString(R.string.window_add_vehicle));
            showFragment(new ProfileEditFragment(), true, true, true);
        }
        updateBackButton(getCurrentFragment());
    }

    /**
     * OK asks the current profile's provider for its location; Cancel does nothing.
     */
    void showManualCoordDialog() {
        AlertDialog.Builder alert=new AlertDialog.Builder(this);
        alert.setMessage(this.getResources().getString(R.string.manual_get_map_coord_title));
        alert.setPositiveButton(this.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                ProfileMgr.getCurrentProvider().requestLocation();
            }
        });
        alert.setNegativeButton(this.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.create().show();
    }

    void openMapScreen() {
        final ActivityManager activityManager = (ActivityManager) instance.getSystemService(ACTIVITY_SERVICE);
        // reqGlEsVersion 0x00020000 means OpenGL ES 2.0; the map-settings button is offered only
        // from that version up. requestPermissions then opens the map.
        if( activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x00020000) {
            instance.setHeaderButton(3, "map_settings", R.drawable.map_settings);
        }

        setHeaderTitle(this.getResources().getString(R.string.window_map_name));
        requestPermissions();
    }

    /**
     * A null callback means a cancelled registration falls back to the profiles tab.
     */
    public void startAuth() {
        authenticate(null);
    }

    public void openPassScreen() {
        // Skipped when there is no current fragment or the PIN screen is already showing. The PIN
        // screen is shown without being pushed, so the stack top stays the screen beneath it,
        // which resetAuth later shows again.
        if (( getCurrentFragment() != null ) && (getCurrentFragment().getClass() != EnterPassFragment.class)) {
            hideHeaderButtons();

            updateBackButton(getCurrentFragment());
            setHeaderTitle(instance.getResources().getString(R.string.tab_fancontrol_name));
            showFragment(new EnterPassFragment(), true, false, true);
        }
    }
    /** Connects to the current profile, or asks for registration when it is not registered yet
     */
    public void authenticate(final OnCancelRegistration onCancelled) {
        // Saved so that a registration failing later, in the receiver or a dialog, reports to this
        // caller.
        cancelRegistration = onCancelled;

        EventMgr.getInstance().clearEvents();
        AppHelper.vibrateOnAlert = true;
        // The network path runs only outside demo mode and SMS mode. Demo mode only adds sample
        // events; SMS mode outside demo does nothing more.
        if( AppHelper.isDemoMode() == false && Prefs.isSmsEnabled() == false  ) {
            Logger.debug("sendAuthRequest");
            // A registered profile connects behind the progress dialog; a missing or unregistered
            // profile goes to the registration prompt instead.
            if (ProfileMgr.getCurrentProfile() != null && ProfileMgr.getCurrentProfile().isRegister()) {
                if (connectProgress!=null) connectProgress.show();
                authDone = false;
                ProfileMgr.getCurrentProfile().getProvider().connect();

                // Any earlier timer is cancelled, so only the latest attempt can time out. After
                // 60000 ms without authDone the UI thread disconnects, closes the progress, shows
                // a toast and opens the profiles tab.
                if( authTimer!=null )
                    authTimer.cancel();
                authTimer = new Timer();
                authTimer.schedule(new TimerTask(){
                    @Override
                    public void run() {
                        if( authDone == false ) {
                            runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    // The UI steps are wrapped so that an exception in them is
                                    // caught and handed to Logger.error instead of escaping the posted
                                    // runnable.
                                    try {
                                        ServiceProvider.getInstance().disconnect();
                                        connectProgress.dismiss();
                                        Toast.makeText(MainActivity.this, R.string.auth_timeout, Toast.LENGTH_LONG).show();
                                        openProfilesTab();
                                    }
                                    catch (Exception e) {
                                        Logger.error(e);
                                    }
                                }
                            });

                        }
                    } }, 60000);
            } else {
                promptRegistration(onCancelled);
            }
        } else {
            if (AppHelper.isDemoMode()) {
                EventMgr.getInstance().addSampleEvents();
            }
        }
    }

    public void openProfilesTab() {
        switchTab("tabProfiles");
    }

    public String getStatusText() {
        // SMS mode takes priority; otherwise the last stored status, "-" after onCreate or a
        // code-0 broadcast, or the text from a code-213 broadcast.
        if( Prefs.isSmsEnabled() ) return getResources().getString(R.string.main_sms_mode);
        return connectionStatus;
    }

    public static void setSuspended(boolean suspended) {
    }

    public BaseFragment getCurrentFragment() {
        // Needs tabStacks built and the current tab's stack non-empty: Stack.lastElement throws on
        // an empty stack.
        return (BaseFragment) tabStacks.get(currentTab).lastElement();
    }

    /**
     * tabId is either a key of tabStacks or the command "mainMenuCallCommand", which
     * handleMenuCommand handles before any tab switch. separatorVisible controls the row's
     * separator.
     */
    static public class MenuItem {
        public String title;
        public int iconRes;
        public boolean separatorVisible;
        public  String tabId;
        public MenuItem( String t, int icon, boolean separator, String tabId ) {
            title = t;
            iconRes = icon;
            separatorVisible =  separator;
            this.tabId = tabId;
        }
    }


    /*
     *  Custom class for main menu elements
     */
    public class CustomListAdapter extends ArrayAdapter<MenuItem> {

        public CustomListAdapter(final Context context, final int resource, final List<MenuItem> objects
        ) {
            super(context, resource, objects);
        }

        /**
         * Rows are recycled: convertView is reused when given, otherwise main_menu_item_raw is
         * inflated. A hidden separator is INVISIBLE, not GONE, so every row keeps the same layout
         * height.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                final LayoutInflater vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.main_menu_item_raw, null);
            }

            final MenuItem itm = getItem(position);
            if( itm != null ) {
                TextView title = (TextView) v.findViewById(R.id.menu_row_caption);
                ImageView image_view = (ImageView) v.findViewById(R.id.menu_row_icon);
                FrameLayout separator = (FrameLayout) v.findViewById(R.id.menu_row_separator);
                if( title!=null ) {
                    title.setText(itm.title);
                }
                if( image_view != null ) {
                    image_view.setImageResource(itm.iconRes);
                }
                if( separator != null ) {
                    separator.setVisibility(itm.separatorVisible ? View.VISIBLE : View.INVISIBLE);
                }
            }
            return v;
        }

    }
    CustomListAdapter menuAdapter = null;
    /**
     * Builds the menu in a fixed order. Some items are conditional, and every tab id used matches
     * a stack created in onCreate.
     */
    public ListAdapter buildMenuAdapter() {
        List<MenuItem> l = new ArrayList<>();

        l.add(new MenuItem( getResources().getString(R.string.main_menu_main_screen_caption), R.drawable.main_menu_home_icon, false, "tabMain"));
        l.add(new MenuItem( getResources().getString(R.string.main_menu_heater_caption), R.drawable.main_menu_otopitel_icon, false, "tabHeater"));
        // The climate item needs Config.climateSystemEnabled and then either demo mode or an
        // available climate system.
        if (Config.climateSystemEnabled) {
            if (AppHelper.isDemoMode() || SettingsClimateSystemOff.isClimateSystemAvailable()) {
                l.add(new MenuItem(getResources().getString(R.string.settings_climate_system), R.drawable.climatic, false, "tabIDClimateSystem"));
            }
        }
        l.add(new MenuItem( getResources().getString(R.string.tab_info_name), R.drawable.info_icon, false, "tabInfo"));
        l.add(new MenuItem( getResources().getString(R.string.tab_journal_name), R.drawable.filter, false, "tabJournal"));
        l.add(new MenuItem( getResources().getString(R.string.main_menu_car_select_caption), R.drawable.main_menu_wheel_icon, false, "tabProfiles"));
        // && binds tighter than ||, so demo mode alone adds the malfunction item; otherwise it
        // needs Config.malfunctionCodesEnabled, a current profile, its second service-system
        // state, and OBD check control enabled.
        if (AppHelper.isDemoMode() || Config.malfunctionCodesEnabled && ProfileMgr.getCurrentProfile() != null && ProfileMgr.getCurrentProfile().getStateAllServiceSystem2() != null
                && ProfileMgr.getCurrentProfile().getStateAllServiceSystem2().isObdCheckControlEnabled() ) {
            l.add(new MenuItem( getResources().getString(R.string.malfunction_codes_item_title), R.drawable.main_menu_malfunction_icon, false, "tabIDMalfunction"));
        }
        // The settings row shows its separator in demo mode, where the call item that would follow
        // it is left out.
        l.add(new MenuItem( getResources().getString(R.string.tab_settings_name), R.drawable.settings_other, AppHelper.isDemoMode(), "tabSettings"));
        if( AppHelper.isDemoMode() == false ) {
            l.add(new MenuItem( getResources().getString(R.string.main_menu_call_caption), R.drawable.main_menu_call_icon, true, "mainMenuCallCommand"));
        }
        if( MainActivity.techSupportNumber != null && MainActivity.techSupportNumber.length() > 0 ) {
            l.add(new MenuItem( getResources().getString(R.string.main_menu_support_caption), R.drawable.main_menu_support_icon, false, "tabSupport"));
        }
        l.add(new MenuItem( getResources().getString(R.string.main_menu_about_caption), R.drawable.main_menu_info_icon, false, "tabAbout"));

        menuAdapter = new CustomListAdapter(this, R.layout.main_menu_item_raw, l);

        return menuAdapter;
    }

    /**
     * Returns true when the id was a command rather than a tab, so onMenuItemClick does not go on
     * to switchTab.
     */
    boolean handleMenuCommand(String tabId) {
        if( tabId == "mainMenuCallCommand" ) {
            callProfilePhone();
            return true;
        }
        return false;
    }

    void callProfilePhone() {
        Profile p = ProfileMgr.getCurrentProfile();
        // No call is placed in demo mode or without a current profile.
        if( p != null && AppHelper.isDemoMode()==false) {
            DialHelper.dial(MainActivity.instance, p.getPhoneNumber());
        }
    }

    public void hideHeaderButtons() {
        for (int i = 1; i <= 3; ++i) {
            ImageButton btn = null;
            switch (i) {
                case 1:
                    btn = headerButton1;
                    break;
                case 2:
                    btn = headerButton2;
                    break;
                case 3:
                    btn = headerButton3;
                    break;
                default:
                    break;

            }
            // GONE frees the buttons' header space, unlike the INVISIBLE used in setHeaderButton.
            if( btn != null ) btn.setVisibility(View.GONE);
        }
    }

    public void resetAuth() {
        // Authentication restarts, then the current stack top is shown again without animation or
        // push; ready is false only during that step.
        startAuth();
        ready = false;
        // The PIN screen was shown without being pushed: the screen under it comes back.
        showFragment(getCurrentFragment(), false, false, false);
        ready = true;
    }

    void switchTab(String tabTag) {
        BaseFragment cf = getCurrentFragment();
        // Choosing the tab already shown only closes the side menu.
        if (tabTag.equals(currentTab)) { // if currently selected tab is that one user has pressed - return to content
            getSlidingMenu().showContent();
            return;
        }

        BaseFragment newFragment = null;
        // A tab id without a stack, such as tabSupport when no support number is configured,
        // changes nothing.
        if (tabStacks.get(tabTag) != null && tabStacks.get(tabTag).lastElement() != null) {
            newFragment = (BaseFragment) tabStacks.get(tabTag).lastElement();
        }
        if( newFragment != null ) {

            // Leaving the main-button screen for another fragment type collapses its panel first.
            if( cf != null &&  cf instanceof MainButtonFragment && (newFragment instanceof MainButtonFragment == false) )
                ((MainButtonFragment) cf).collapsePanel();

            if (tabStacks.get(tabTag).size() != 0) {
                // showFragment runs while currentTab still names the old tab, so the header is set
                // again after currentTab changes: the ProfileEditFragment branch of
                // showFragmentTitle reads the current tab's stack size.
                showFragment(tabStacks.get(tabTag).lastElement(), false, false, false);
                currentTab = tabTag;
                getSlidingMenu().showContent();
                showFragmentTitle(tabStacks.get(tabTag).lastElement());

            }
        }
    }

    public void updateBackButton(Fragment f) {
        // Root screens show the menu icon, deeper screens the back arrow.
        boolean isInSubScreens = !isMainTab(f);
        if( backArrowButton!= null ) {
            if (isInSubScreens)
                backArrowButton.setImageResource(R.drawable.back_arrow);
            else
                backArrowButton.setImageResource(R.drawable.menu_icon);
            backArrowButton.invalidate();
        }
    }

    public void setBackArrowVisible(boolean show) {
        // Looks the view up on each call instead of using the field of the same name.
        ImageButton backArrowButton = (ImageButton)findViewById(R.id.title_header_back_arrow);
        if( backArrowButton!=null ) {
            backArrowButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    public void updateButtonVisibility() {
        // The value comes from needsManualLocation. On the main-button screen button 3 is visible
        // only when it is true and INVISIBLE otherwise.
        boolean locationReceived = needsManualLocation();

        Fragment f = getCurrentFragment();
        if( f.getClass() == MainButtonFragment.class ) {
            if (headerButton3 != null)
                headerButton3.setVisibility(locationReceived ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void refreshMapFragment() {
        // Acts only when the top of the tabMain stack is a map: it is popped and a fresh map of
        // the saved type pushed, 0 or 1 giving YaMapFragment and 2 OsmMapFragment.
        if (tabStacks.get("tabMain").size() > 0) {
            Fragment elem = tabStacks.get("tabMain").get(tabStacks.get("tabMain").size() - 1);
            if ((elem.getClass() == YaMapFragment.class) || (elem.getClass() == OsmMapFragment.class)) {
                tabStacks.get("tabMain").pop();
                if (Prefs.getSelectedMap() == 0)
                    pushFragment(new YaMapFragment());
                else if (Prefs.getSelectedMap() == 1) {
                    pushFragment(new YaMapFragment());
                } else if (Prefs.getSelectedMap() == 2) {
                    pushFragment(new OsmMapFragment());
                }
            }
        }
    }

    boolean needsManualLocation() {
        // lbsMode 1 or 2 is enough; otherwise the current profile decides, so a current profile
        // must exist for that test.
        if( lbsMode == 1 ||  lbsMode == 2 ) {
            return true;
        }
        if(ProfileMgr.getCurrentProfile().mustUseLBSManualRequest() == true) {
            return true;
        }
        return false;
    }


    void updateTouchMode(Fragment f) {
        // Every non-map fragment lets a swipe anywhere open the side menu; maps get a different
        // SlidingMenu touch mode.
        if((f.getClass() != YaMapFragment.class) && (f.getClass() != OsmMapFragment.class)) {
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        }
        else {
            // maps handle touches themselves
            getSlidingMenu().setTouchModeAbove(2);
        }
    }

    public void showFragmentTitle(Fragment fragment) {
        // Two if-chains run one after the other: the first sets title and buttons by class, the
        // second overrides some titles. For example SettingsEngine first gets tab_settings_name
        // and then window_engine_settings, and SettingsSensors ends with window_sensors_settings.
        if (fragment.getClass() == AboutFragment.class) {
            setHeaderTitle(this.getResources().getString(R.string.main_menu_about_caption));
            instance.hideHeaderButtons();
        }
        if (fragment.getClass() == InfoCarsViewFragment.class) {
            instance.hideHeaderButtons();
            setHeaderTitle(this.getResources().getString(R.string.tab_info_name));
        } else if (fragment.getClass() == MainButtonFragment.class) {
            setHeaderTitle(ProfileMgr.getCurrentProfile().getName());
            instance.hideHeaderButtons();
            instance.setHeaderButton(3, "maps", R.drawable.target_icon);
        } else if (fragment.getClass() == EventLogFragment.class) {
            setHeaderButton(3, "filter", R.drawable.filter);
            setHeaderTitle(this.getResources().getString(R.string.tab_journal_name));
        } else if ((fragment.getClass() == YaMapFragment.class) || (fragment.getClass() == OsmMapFragment.class)) {
            // Without Config.mapSelectionEnabled the header is left as it was.
            if (Config.mapSelectionEnabled) {
                setHeaderTitle(this.getResources().getString(R.string.window_map_name));
                instance.hideHeaderButtons();
                final ActivityManager activityManager = (ActivityManager) instance.getSystemService(ACTIVITY_SERVICE);
                if (activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x00020000) {
                    instance.setHeaderButton(3, "map_settings", R.drawable.map_settings);
                }
            }
        } else if (fragment.getClass() == ProfilesFragment.class ) {
            // Leaving delete mode clears the static flag, restores the add and delete buttons,
            // rebuilds the list, and returns early, so the back button and touch mode are not
            // updated in that case.
            if (ProfilesFragment.deleteMode == true) {
                ProfilesFragment.deleteMode = false;
                setHeaderTitle(this.getResources().getString(R.string.window_vehicles_name));
                instance.setHeaderButton(2, "add_car", R.drawable.plus_add_car);
                instance.setHeaderButton(3, "delete_cars", R.drawable.basket);
                hideCurrentFragment();
                return;
            } else {
                instance.setHeaderButton(2, "add_car", R.drawable.plus_add_car);
                instance.setHeaderButton(3, "delete_cars", R.drawable.basket);
                setHeaderTitle(this.getResources().getString(R.string.main_menu_car_select_caption));
            }
        } else if (fragment.getClass() == ProfileEditFragment.class ) {
            // When the edit screen sits on top of another entry, its header buttons are hidden and
            // the title ends as the vehicles title, or the delete title while
            // ProfilesFragment.deleteMode is set. The titles set just before are replaced.
            if (tabStacks.get(currentTab).size() > 1) {
                instance.hideHeaderButtons();
                if ((fragment.getArguments() != null) &&
                    (fragment.getArguments().containsKey("profileId")) &&
                    ProfileMgr.getCurrentProfile() != null) {
                        setHeaderTitle(ProfileMgr.getCurrentProfile().getName());
                } else {
                    setHeaderTitle(this.getResources().getString(R.string.window_add_vehicle));
                }
                if (ProfilesFragment.deleteMode == true)
                    setHeaderTitle(this.getResources().getString(R.string.window_vehicles_delete_name));
                else
                    setHeaderTitle(this.getResources().getString(R.string.window_vehicles_name));
                hideHeaderButtons();
            } else {
                setHeaderTitle(this.getResources().getString(R.string.main_menu_car_select_caption));
            }
        } else if (fragment.getClass() == SettingsTransfer.class || fragment.getClass() ==  SettingsPassword.class
                || fragment.getClass() ==  SettingsEngine.class || fragment.getClass() == SettingsSensors.class
                || fragment.getClass() == SettingsMap.class || fragment.getClass() == SettingsDateTime.class
                || fragment.getClass() == SettingsOther.class || fragment.getClass() == SettingsFuelTank.class
                || (fragment.getClass() == SettingsNotifications.class && ((SettingsNotifications)fragment).isAtRootScreen())
                || (fragment.getClass() == SettingsHeaterTaskManager.class && ((SettingsHeaterTaskManager)fragment).isListActive())) {
            hideHeaderButtons();
            setHeaderTitle(this.getResources().getString(R.string.tab_settings_name));
        } else if (fragment.getClass() == SettingsRoaming.class) {
            hideHeaderButtons();
            setHeaderTitle(this.getResources().getString(R.string.settings_roaming));
        } else if(fragment.getClass() == SettingsFragment.class) {
            hideHeaderButtons();
            setHeaderTitle(this.getResources().getString(R.string.tab_settings_name));
        }
        else if(fragment.getClass() == SettingsHeater.class) {
            hideHeaderButtons();
            setHeaderTitle(this.getResources().getString(R.string.main_menu_heater_caption));
            instance.hideHeaderButtons();
        }
        if (fragment.getClass() == SettingsEngine.class) {
            setHeaderTitle(this.getResources().getString(R.string.window_engine_settings));
        } else
        if (fragment.getClass() == SettingsEngineOff.class) {
            setHeaderTitle(this.getResources().getString(R.string.window_engine_settings_off));
        }
        else if (fragment.getClass() == SettingsHeaterOff.class) {
            setHeaderTitle(this.getResources().getString(R.string.window_heater_settings_off));
        }

        else if (fragment.getClass() == SettingsClimateSystemOff.class) {
            instance.hideHeaderButtons();
            setHeaderTitle(this.getResources().getString(R.string.window_climate_system_off));
        }

        else if (fragment.getClass() == SettingsSensors.class) {
            setHeaderTitle(this.getResources().getString(R.string.window_sensors_settings));
        } else if (fragment.getClass() == SettingsSensorsSensor.class) {
            SettingsSensorsSensor sensorFragment = (SettingsSensorsSensor)fragment;
            // Only the four listed sensor types get a title here; other types keep the title set
            // earlier.
            if ( sensorFragment.getSensorType().compareTo("settings_sensors_impact") == 0) {
                setHeaderTitle(this.getResources().getString(R.string.window_sensors_settings_impact));
            }
            else if  (sensorFragment.getSensorType().compareTo("settings_lean_move") == 0) {
                setHeaderTitle(this.getResources().getString(R.string.window_sensors_settings_lean_move));
            }
            else if ( sensorFragment.getSensorType().compareTo("settings_sensors_add1") == 0)
                setHeaderTitle(this.getResources().getString(R.string.window_sensors_settings_add1));
            else if  (sensorFragment.getSensorType().compareTo("settings_sensors_add2") == 0)
                setHeaderTitle(this.getResources().getString(R.string.window_sensors_settings_add2));
            instance.hideHeaderButtons();

        } else if (fragment.getClass() == SettingsOther.class) {
            setHeaderTitle(this.getResources().getString(R.string.window_other_settings));
        } else if (fragment.getClass() == TechSupportFragment.class) {
            setHeaderTitle(this.getResources().getString(R.string.main_menu_support_caption));
            instance.hideHeaderButtons();
        } else if (fragment.getClass() == SettingsPasswordSet.class) {
            setHeaderTitle(this.getResources().getString(R.string.window_password_settings));
        }
            else if (fragment.getClass() != EnterPassFragment.class) {
            if (fragment.getClass() == SettingsEngineOff.class) {
                setHeaderTitle(this.getResources().getString(R.string.window_engine_settings));
            }
            else if (fragment.getClass() == SettingsHeaterOff.class) {
                setHeaderTitle(this.getResources().getString(R.string.window_heater_settings));
            }
            else if (fragment.getClass() == SettingsClimateSystemOff.class) {
                setHeaderTitle(this.getResources().getString(R.string.window_climate_system_off));
            }
            else if (fragment.getClass() == SettingsSensorsSensor.class) {
                setHeaderTitle(this.getResources().getString(R.string.window_sensors_settings));
            }
            else if (fragment.getClass() == SettingsNotifications.class) {
                setHeaderTitle(this.getResources().getString(R.string.window_notifications_settings));
            }
            else if (fragment.getClass() == SettingsHeaterTaskManager.class) {
                setHeaderTitle(this.getResources().getString(R.string.main_menu_heater_caption));
            }
            else if (fragment.getClass() == CarMalfunctionViewFragment.class) {
                instance.hideHeaderButtons();
                setHeaderTitle(this.getResources().getString(R.string.malfunction_codes_item_title));
            }
        }
        // Reached by every class except ProfilesFragment leaving delete mode, which returns above.
        updateBackButton(fragment);
        updateTouchMode(fragment);
    }

    public void showFragment( final  Fragment f, boolean showAnimation, boolean addToStack, boolean fadeAnim ) {
        // A request for the profiles list is dropped when the current tab is not tabMain and the
        // profiles list or its edit screen is already on top, which keeps a second copy off the
        // stack.
        if (f instanceof ProfilesFragment
                && currentTab != "tabMain"
                && (getCurrentFragment() instanceof ProfilesFragment || getCurrentFragment() instanceof ProfileEditFragment)) {
            return;
        }

        if (addToStack) {
            // Only the current tab's stack receives the fragment; with addToStack false the stack
            // is unchanged and only the view is replaced.
            tabStacks.get(currentTab).push(f);
        }
        final FragmentTransaction fr = getSupportFragmentManager().beginTransaction();
        if (showAnimation) {
            if (fadeAnim)
                fr.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            else
                fr.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left);
        }
        fr.replace(R.id.realtabcontent, f);
        // commitAllowingStateLoss does not throw if the activity's state was already saved, so
        // this can run late in the lifecycle.
        fr.commitAllowingStateLoss();

        // Updates are briefly suspended around the swap, then the header is set for the new
        // fragment.
        suspendUpdates();

        showFragmentTitle(f);
    }

    public void hideCurrentFragment() {
        // Rebuilds the current fragment's view without touching any stack; callers use it after
        // changing a mode flag such as delete mode or SMS mode.
        Fragment f = getCurrentFragment();
        FragmentTransaction fr = getSupportFragmentManager().beginTransaction();
        fr.detach(f);
        // Two transactions: androidx fragment 1.3 folds a detach and attach of one transaction
        // into nothing, and the view would not be rebuilt.
        fr.commit();
        fr = getSupportFragmentManager().beginTransaction();
        fr.attach(f);
        fr.commit();
    }

    public void safePopFragment() {
        BaseFragment cf = getCurrentFragment();
        // Does nothing if the fragment refuses back or the stack has fewer than two entries:
        // elementAt then throws and the method returns.
        if( cf.canGoBack() == false )
            return;
        Fragment popFragment;
        try {
            popFragment = tabStacks.get(currentTab).elementAt(tabStacks.get(currentTab).size() - 2);
        }catch (Exception e){ return; }
        getCurrentFragment();
        // Unlike popFragment, the header is set before the pop, so a ProfileEditFragment target
        // still sees the larger stack size.
        showFragmentTitle(popFragment);
        tabStacks.get(currentTab).pop();
        FragmentTransaction fr = getSupportFragmentManager().beginTransaction();
        fr.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        fr.replace(R.id.realtabcontent, popFragment);
        fr.commit();
    }

    public void popFragment() {
        // Needs at least two entries on the current stack. It uses commit, which throws if called
        // after the activity's state has been saved.
        Fragment popFragment = tabStacks.get(currentTab).elementAt(tabStacks.get(currentTab).size() - 2);
        tabStacks.get(currentTab).pop();
        FragmentTransaction fr = getSupportFragmentManager().beginTransaction();
        fr.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        fr.replace(R.id.realtabcontent, popFragment);
        fr.commit();
        showFragmentTitle(popFragment);
    }

    void bindHeaderViews() {
        // Must run after setContentView. Only the new-message notice gets a click handler here,
        // opening NewTariffActivity.
        headerButton1 = (ImageButton)findViewById(R.id.title_header_button1);
        headerButton2 = (ImageButton)findViewById(R.id.title_header_button2);
        headerButton3 = (ImageButton)findViewById(R.id.title_header_button3);
        backArrowButton = (ImageButton)findViewById(R.id.title_header_back_arrow);
        titleView = (TextView)findViewById(R.id.title_header_name);
        newMessageNotice = (View) findViewById(R.id.newMessageNotice);
        newMessageNotice.setOnClickListener(v -> openTariff(v));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_program_layout:
                openAbout();
                break;

            case R.id.title_header_button1:
                {
                    BaseFragment fragment = getCurrentFragment();
                    // Button 1 acts only on the main-button screen, where it opens the map.
                    if (fragment.getClass() == MainButtonFragment.class) {
                        updateBackButton(fragment);
                        hideHeaderButtons();
                        openMapScreen();
                    }
                }
                break;
            case R.id.title_header_button2:
                {
                    // Button 2 opens the profiles tab from the main screen and adds a vehicle from
                    // the profiles list.
                    BaseFragment fragment = getCurrentFragment();
                    if (fragment.getClass() == MainButtonFragment.class) {
                        openProfilesTab();
                    } else {
                        if (fragment.getClass() == ProfilesFragment.class) {
                            openAddVehicle();
                        }
                    }
                }
                break;
            case R.id.title_header_button3:
                {
                    BaseFragment fragment = getCurrentFragment();
                    if (fragment.getClass() == EventLogFragment.class) {
                        hideHeaderButtons();
                        setHeaderTitle(this.getResources().getString(R.string.window_filter_name));
                        showFragment(new FilterFragment(), true, true, true);
                    } else  if (fragment.getClass() == MainButtonFragment.class) {
                        openMapFromHeader();
                    } else if (fragment.getClass() == ProfilesFragment.class) {
                        // The static delete flag is set and the list rebuilt; showFragmentTitle
                        // clears it again the next time the profiles list's header is set.
                        ProfilesFragment.deleteMode = true;
                        setHeaderTitle(this.getResources().getString(R.string.window_vehicles_delete_name));
                        hideHeaderButtons();
                        hideCurrentFragment();
                    } else if (fragment.getClass() == SettingsHeaterTaskManager.class) {
                        ((SettingsHeaterTaskManager)fragment).setDeleteMode(true);
                        setHeaderTitle(this.getResources().getString(R.string.window_task_manager_settings_delete));
                        hideHeaderButtons();
                        hideCurrentFragment();
                    } else if (fragment.getClass() == SettingsTaskManager.class) {
                        // The list in delete mode opens over the list; its cancel pops back.
                        showFragment(new SettingsTaskManager(SettingsTaskManager.modeList, true, false, null, false), true, true, true);
                    } else if ((fragment.getClass() == YaMapFragment.class) || (fragment.getClass() == OsmMapFragment.class)  ) {
                        if( Config.mapSelectionEnabled ) {
                            showMapTypeDialog();
                        }
                    }
                }
                break;

            case R.id.title_header_back_arrow:
                // On a root screen the arrow opens the side menu; elsewhere it acts as back.
                if( isMainTab(getCurrentFragment())) {
                    getSlidingMenu().showMenu(true);
                } else onBackPressed();
                break;

            default:
                break;
        }
    }

    public void openAbout() {
        switchTab("tabAbout");
    }

    private void showConnectionLost() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // When the SMS status preference is off and the SMS switch is on, a lost connection
        // switches the app to SMS mode and rebuilds the current fragment.
        if (Prefs.isSmsStatus()==false && Prefs.isSmsSwitch() == true) {
            Prefs.setSmsEnabled(true);
            MainActivity.this.hideCurrentFragment();
        }
        // Only one connection-lost dialog is shown at a time.
        if (connectionLostDialog == null || !connectionLostDialog.isShowing()) {
            // On the profiles list the user gets a no-internet dialog: settings opens the system
            // settings, the demo button reloads profiles in demo mode and authenticates, and back
            // finishes the activity.
            if ( getCurrentFragment().getClass() == ProfilesFragment.class) {
                connectProgress.dismiss();
                builder.setMessage(AppHelper.getStringResource("not_connected_to_internet"))
                        .setPositiveButton(AppHelper.getStringResource("tab_settings_name"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_SETTINGS));
                            }
                        })
                        .setNegativeButton(AppHelper.getStringResource("main_menu_demo_mode"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AppHelper.setDemoMode(true);
                                ProfileMgr.loadProfiles(MainActivity.instance);
                                ProfileMgr.setCurrentProfile(MainActivity.instance, ProfileMgr.getCurrentProfile());
                                onDemoModeEnabled();
                                instance.startAuth();
                                // Going back from the profiles list leaves it once demo
                                // authentication has started.
                                if( instance!= null && instance.getCurrentFragment()!= null
                                        && instance.getCurrentFragment().getClass() == ProfilesFragment.class) {
                                    instance.onBackPressed();
                                }
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                    MainActivity.this.finish();
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        })
                ;
                builder.create().show();
            } else {
                // Elsewhere the message depends on SMS mode. OK and back act alike: close both
                // dialogs, disconnect, and return to the profiles tab.
                builder.setMessage(Prefs.isSmsEnabled() ? R.string.dialog_connection_lost_text_sms : R.string.dialog_connection_lost_text)
                        .setTitle(R.string.dialog_connection_lost_title)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                connectionLostDialog.dismiss();
                                connectProgress.dismiss();
                                ServiceProvider.getInstance().disconnect();
                                openProfilesTab();

                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                    connectionLostDialog.dismiss();
                                    connectProgress.dismiss();
                                    ServiceProvider.getInstance().disconnect();
                                    openProfilesTab();
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        })
                ;
                connectionLostDialog = builder.create();
                connectionLostDialog.show();
            }
        }
    }

    /**
     * All UI work is posted with runOnUiThread, so this may be called from any thread. While the
     * connection progress is showing, states 1 and 3 show the device message and others the server
     * message.
     */
    public void onConnectionStateChanged(int oldState, int newState) {
        if (connectProgress != null && connectProgress.isShowing()) {
            if (newState != 1 && newState != 3) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectProgress.setMessage(AppHelper.getStringResource("connecting_to_server"));
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectProgress.setMessage(AppHelper.getStringResource("connecting_to_device"));
                    }
                });
            }
        }
        // A change from state 3 to 1 shows the connection progress again and hides the loading
        // dialog, and with Config.showDeviceConnectionLostAlert also shows an alert.
        if (oldState == 3 && newState == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectProgress.show();
                    connectProgress.setMessage(AppHelper.getStringResource("connecting_to_device"));
                    hideLoadingDialog();
                }
            });
        }
        if (Config.showDeviceConnectionLostAlert && oldState == 3 && newState == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(MainActivity.this).setTitle(R.string.attention)
                            .setMessage(MainActivity.this.getString(R.string.device_connection_lost))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            });
        }
    }

    /*
     *  Creates the fragment stack of a tab
     */
    private void addTabStack(String item, int res, Fragment fragment) {
        // A new stack replaces any existing one for the same id, with the given fragment as its
        // root.
        tabStacks.put(item, new Stack<Fragment>());
        tabStacks.get(item).push(fragment);

    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode,resultCode,data);
        // Results go to the top fragment of the current tab, and also through ChoosePhoneNumber
        // when that fragment implements its listener.
        if( tabStacks.get(currentTab).size() == 0 )
            return;
        tabStacks.get(currentTab).lastElement().onActivityResult(requestCode, resultCode, data);
        if( tabStacks.get(currentTab).lastElement() instanceof ChoosePhoneNumber.ChoosePhoneNumberListener ) {
            ChoosePhoneNumber.onActivityResult(requestCode, resultCode, data, (ChoosePhoneNumber.ChoosePhoneNumberListener) tabStacks.get(currentTab).lastElement());
        }

    }
    public void onMenuItemClick( int index ) {
        if( menuAdapter == null )
            return;
        // The index refers to the adapter from the last buildMenuAdapter call.
        MenuItem item = menuAdapter.getItem(index);
        if( item != null ) {
            if( handleMenuCommand(item.tabId ) == true )
                return;
            switchTab(item.tabId);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The layout must be set before bindHeaderViews finds the header views, and instance is
        // set before anything below can call the static helpers.
        setContentView(R.layout.activity_main);
        bindHeaderViews();
        connectionStatus = "-";
        instance = this;

        connectProgress = new ProgressDialog(this);
        connectProgress.setIndeterminate(true);
        connectProgress.setMessage(AppHelper.getStringResource("connecting"));
        connectProgress.setCanceledOnTouchOutside(false);

        // Cancelling the connection progress stops the authentication timeout, disconnects if a
        // provider exists, and returns to the profiles tab.
        connectProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if( authTimer!=null )
                    authTimer.cancel();

                if (ServiceProvider.getInstance() != null) {
                    ServiceProvider.getInstance().disconnect();
                }
                openProfilesTab();
            }
        });

        registerProgress = new ProgressDialog(this);
        registerProgress.setIndeterminate(true);
        registerProgress.setMessage(AppHelper.getStringResource("registering"));
        registerProgress.setCanceledOnTouchOutside(false);
        // Cancelling registration stops its 90-second timeout, disconnects, and runs the saved
        // callback or opens the profiles tab.
        registerProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelRegTimeout();
                ServiceProvider.getInstance().disconnect();
                if( cancelRegistration == null ) {
                    openProfilesTab();
                } else {
                    cancelRegistration.onCancelled();
                }
            }
        });

            // Hints stay off while the activity exists; onDestroy turns them back on.
            AppHelper.showHints = false;
            ProfileMgr.loadProfiles(this.getApplicationContext());
            if( ProfileMgr.getDefaultProfile() != null ) {
                ProfileMgr.setCurrentProfile(this, ProfileMgr.getDefaultProfile());
            }

            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            loadingDialog = (DialogLoading) findViewById(R.id.dialogLoading);

            tabStacks = new HashMap<String,Stack<Fragment>>();
            // add primary screen fragments
            currentTab = "tabMain";
            addTabStack( "tabMain",   0,             new MainButtonFragment());
            addTabStack("tabHeater", 0, new SettingsHeater());
            addTabStack("tabInfo", 0, new InfoCarsViewFragment());
            addTabStack("tabJournal", 0, new EventLogFragment());
            addTabStack("tabProfiles", 0, new ProfilesFragment());
            addTabStack("tabIDMalfunction", 0, new CarMalfunctionViewFragment());
            addTabStack("tabIDClimateSystem", 0, new SettingsClimateSystemOff());
            addTabStack("tabSettings", 0, new SettingsFragment());
            if( MainActivity.techSupportNumber != null && MainActivity.techSupportNumber.length() > 0 ) {
                addTabStack("tabSupport", 0, new TechSupportFragment());
            }
            addTabStack("tabAbout", 0, new AboutFragment());

            // currentTab is already tabMain here, so switchTab only closes the side menu; the
            // content is placed by the transaction below.
            switchTab("tabMain");

            if (savedInstanceState != null) {
                // A fragment saved under mContent is reused; otherwise the root of tabMain is
                // shown.
                currentFragment = (BaseFragment)getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
            }

            if (currentFragment == null) {
                currentFragment = (BaseFragment) tabStacks.get("tabMain").lastElement();
            }

            // set the Above View
            getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, currentFragment).commit();

            showFragmentTitle(currentFragment);

            // The menu fragment is created before being placed, and refreshMenu checks for it, so
            // menu rebuilds before this point are skipped.
            this.mainMenuFragment = new MainMenuFragment();

            // set the Behind View
            setBehindContentView(R.layout.menu_frame);
            getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, mainMenuFragment).commit();

            // customize the SlidingMenu
            getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

            ready = true;

            if( Prefs.isSmsEnabled() == false ) {
                ProfileMgr.getCurrentProfile();
            }

            // In demo mode profiles are reloaded, the current one selected again, and
            // authentication starts without waiting for onResume.
            if( AppHelper.isDemoMode()) {
                // autologon
                ProfileMgr.loadProfiles(this);
                ProfileMgr.setCurrentProfile(this, ProfileMgr.getCurrentProfile());
                startAuth();
            }
    }


    @Override
    protected void onDestroy() {
        Logger.debug("onDestroy isSmsSending=%b isRegister=%b", smsSending, registering);

        // Clearing registering and the pending timeout keeps the no-registration dialog from
        // opening after the activity is gone.
        registering = false;

        // remove potential popups
        cancelRegTimeout();
        AppHelper.showHints = true;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.debug("onPause isSmsSending=%b isRegister=%b", smsSending, registering);

        KeyboardMgr.unregisterListener(this);

        // Pairs with the registration in onResume, so broadcasts reach the activity only while it
        // is in the foreground.
        if (commandReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        }

        if( authTimer != null ) {
            authTimer.cancel();
            authTimer = null;
        }
        // Outside demo and SMS mode the progress is closed, and the service is suspended only when
        // no registration SMS is being sent and a network is available.
        if( AppHelper.isDemoMode() == false && Prefs.isSmsEnabled() == false ) {
            if (connectProgress!= null && connectProgress.isShowing()) {
                connectProgress.dismiss();
            }
            if( smsSending == false && BaseServiceProvider.isNetworkAvailable(GhostApp.getAppContext()) ) {
                ServiceProvider.getInstance().setSuspendedAsync(true, null);
            }
        }
        // Both language values and the sync flag are cleared so the next resume compares them
        // afresh, and the profile is marked as missing its significant info so the connection
        // progress waits for it again.
        Prefs.setPrizrakLanguage("");
        Prefs.setMobileLanguage("");
        languageSynced = false;
        authDone = false;
        if ( ProfileMgr.getCurrentProfile() != null) {
            ProfileMgr.getCurrentProfile().setAllSignificantInfoNotReceived();
        }
        super.onPause();

    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onResume() {
        Logger.debug("onResume isSmsSending=%b isRegister=%b", smsSending, registering);
        // Registered before authentication starts so that no broadcast from it is missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, new IntentFilter(BCTags.uiIntentAction));


        if( AppHelper.isPackageInstalled(getApplicationContext(), "com.jb.gosms") && Prefs.isGoSmsShow() == false ) {
            showSmsWarning();
            Prefs.setGoSmsShow(true);
        }
        // With a password set the PIN screen comes first. Otherwise, unless returning from sending
        // a registration SMS, the phone's language is stored before authentication so the code-5
        // branch can compare it with the device's.
        if( Prefs.isPass() ) {
            openPassScreen();
        } else if( smsSending == false ) {
            Prefs.setMobileLanguage(Locale.getDefault().getLanguage());
            startAuth();
        }
        smsSending = false;

        super.onResume();

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // The notice shows only when its preference is 0, the current time is before a fixed
        // millisecond timestamp, and the locale is exactly ru_RU.
        if (Prefs.getNewTariffMessage() == 0
                && System.currentTimeMillis() < 1622505600000L
                && getCurrentLocale(this).equals(new Locale("ru", "RU", ""))) {
            newMessageNotice.setVisibility(View.VISIBLE);
        } else {
            newMessageNotice.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onStop() {
        Logger.debug("onStop isSmsSending=%b isRegister=%b", smsSending, registering);

        super.onStop();

    }

    @Override public void onKeyboardChanged(boolean visible) {
    }

}
