/*
 * Static helpers shared across the app: validators that show a toast on bad input, string-resource
 * lookup by name, date parsing to Unix seconds, byte packing, toast posting and the global mode
 * flags. The validators read their toast text through getStringResource, which uses the context
 * stored by setAppContext, so that call must come first. setDemoMode ties the demo flag to the
 * MainActivity menu and to the current profile's demo provider.
 */
package ru.dalrovel.ghost.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import util.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.tabs.MainActivity;

/**
 * Apps's helper class
 */
@SuppressLint("SimpleDateFormat")
public class AppHelper {

    /**
     * Process-wide switches that other classes read and assign directly; only demoMode is private
     * and changes through setDemoMode.
     */
    public static boolean showHints = true;
    public static boolean debugMode = false;
    public static boolean vibrateOnAlert = true;
    public static boolean offlineMode = false;
    private static boolean demoMode = false;
    /**
     * Set by setAppContext; getStringResource dereferences it, so it must be non-null before any
     * validator or resource lookup runs.
     */
    private static Context appContext;

    public static boolean validateCode(Context context, String code) {
        // Accepts exactly four digits, e.g. "0427" passes while "427" or "04 27" fails.
        if (!Pattern.matches("^[\\d]{4}$", code)) {
            Toast.makeText(context, getStringResource("code_enter_error"), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public static boolean validatePhone(Context context, String phone) {
        // Requires a leading plus followed by 9 to 15 digits; spaces, brackets and dashes are
        // rejected, so a number like "+7 (912) 345-67-89" must go through normalizePhone first.
        if (!Pattern.matches("^\\+[\\d]{9,15}$", phone)) {
            Toast.makeText(context, getStringResource("telephone_enter_error"), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public static boolean validateProfileName(Context context, String profileName) {
        // Only the empty string fails; a name of spaces passes.
        if (profileName.length() == 0) {
            Toast.makeText(context, getStringResource("profile_name_enter_error"), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public static String getStringResource(String key) {
        // The resource is looked up by name at run time, so a key with no matching string gives id
        // 0 and yields an empty string instead of an exception.
        int id = appContext.getResources().
                getIdentifier(key, "string", appContext.getPackageName());
        if (id != 0) {
            return appContext.getResources().getString(id);
        } else {
            return "";
        }
    }

    public static void logDebug(String text) {

    }

    /**
     * Removes only brackets, spaces and dashes, e.g. "+7 (912) 345-67-89" becomes "+79123456789".
     */
    public static String normalizePhone(String phoneNumber) {
        return phoneNumber.replaceAll("\\(", "")
                .replaceAll("\\)", "")
                .replaceAll(" ", "")
                .replaceAll("-", "");
    }

    public static int dateTimeToTimestamp(String param) {
        int timestamp = 0;

        try {
            // Parses in UTC and returns whole seconds since the epoch, e.g. "01.01.1970 00:01"
            // gives 60; any parse failure is logged and yields 0.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = formatter.parse(param);
            timestamp = (int) (d.getTime() / 1000);
        } catch (Exception e) {
            Logger.error(e);
        }

        return timestamp;
    }

    public static int dateToTimestamp(String param) {
        int timestamp = 0;

        try {
            // Same as dateTimeToTimestamp without the time part, so the result is midnight UTC of
            // that day; failures give 0.
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = formatter.parse(param);
            timestamp = (int) (d.getTime() / 1000);
        } catch (Exception e) {
            Logger.error(e);
        }

        return timestamp;
    }

    public static void setAppContext(Context context) {
        AppHelper.appContext = context;
    }

    public static byte[] intToLeBytes(int value) {
        // Packs the int least significant byte first, e.g. 258 becomes {2, 1, 0, 0}.
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN);
        return b.putInt(value).array();
    }
    public static byte[] intToLeBytesCopy(int value) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN);
        return b.putInt(value).array();
    }

    public static boolean isDemoMode() {
        return demoMode;
    }

    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> list = pm.getInstalledApplications(0);
        for (ApplicationInfo ai : list) {
            if (ai.packageName.equals(packagename))
                return true;
        }
        return false;
    }

    /**
     * The flag is set and the side menu rebuilt before the demo provider is started or stopped.
     * Without a current profile or a demo provider, only the flag changes.
     */
    public static void setDemoMode(boolean demoMode) {
        AppHelper.demoMode = demoMode;
        MainActivity.refreshMenu();

        if ((ProfileMgr.getCurrentProfile() != null)&&(ProfileMgr.getCurrentProfile().getDemoProvider() != null)) {
            if (AppHelper.isDemoMode()) {
                if (MainActivity.instance != null)
                    MainActivity.instance.checkProfileChanged();
                ProfileMgr.getCurrentProfile().getDemoProvider().startTicking();
            } else
                ProfileMgr.getCurrentProfile().getDemoProvider().cancelTicker();
        }
    }
    static public void showToast(final String message) {
        // Posts to the main looper, so it can be called from any thread, and uses the application
        // context instead of an activity.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> Toast.makeText(GhostApp.getAppContext(), message, Toast.LENGTH_SHORT).show());
    }

    public static void showToastOnUiThread(Activity activity, String message) {
        // A null activity means nothing is shown; otherwise the toast runs on that activity's UI
        // thread with the long duration.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public static byte setBit(byte num, int i, boolean value){
        // Builds a one-bit mask from index i and sets or clears it, e.g. num 0x01 with i 3 and
        // true gives 0x09, and with i 0 and false gives 0x00.
        byte k = (byte) (1 << i);
        if(value)
            return (byte) (num | k);
        else
            return (byte) (num & ~k);
    }
}
