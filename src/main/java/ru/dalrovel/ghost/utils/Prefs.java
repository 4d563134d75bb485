/*
 * Static accessors over the app-private SharedPreferences file "GhostPrefs", reached through the
 * Context stored by setContext. Each getter reads one key with a default, and each setter writes
 * one key, mostly with commit() and for zoom, night mode and tariff with apply(). A few entries
 * add logic: SMS reads as off in demo mode, switching SMS on notifies the service provider and the
 * main screen, and server, mail and location settings fall back to defaults held by other classes.
 */
package ru.dalrovel.ghost.utils;

import android.content.Context;
import android.content.SharedPreferences;

import util.log.Logger;

import ru.dalrovel.ghost.Config;
import ru.dalrovel.ghost.mailgun.MailGun;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.jsonrpc.LocationServiceRepository;

public class Prefs {

    /**
     * Null until setContext runs; getPrefs dereferences it, so any accessor called before then
     * throws NullPointerException.
     */
    private static Context context;

    public static void setContext(Context ctx)
    {
        context = ctx;
    }

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private static SharedPreferences getPrefs() {
        return context.getSharedPreferences("GhostPrefs", Context.MODE_PRIVATE);
    }


    public static boolean isSmsSwitch() {
        SharedPreferences sp = getPrefs();
        return sp.getBoolean("smssw", false);
    }

    public static boolean isSmsStatus() {
        SharedPreferences sp = getPrefs();
        // smsst defaults to true, while smssw and sms default to false.
        return sp.getBoolean("smsst", true);
    }

    public static void setSmsStatus(boolean smsst) {
        // commit() writes synchronously and returns whether it succeeded; the result is ignored
        // here and in the other commit() setters.
        getPrefs().edit().putBoolean("smsst", smsst).commit();
    }

    public static boolean isSmsEnabled()
    {
        // Demo mode overrides the stored flag without changing it, so the saved choice applies
        // again once demo mode ends.
        if(AppHelper.isDemoMode())
            return false;
        SharedPreferences sp = getPrefs();
        return sp.getBoolean("sms", false);
    }

    public static void setSmsEnabled(boolean enabled)
    {
        // The previous value is read before the write so the change below can be detected.
        boolean wasEnabled = getPrefs().getBoolean("sms", false);
        getPrefs().edit().putBoolean("sms", enabled).commit();
        Logger.log("Prefs set SMS " + (enabled ? "true" : "false"));
        // Only a change from off to on notifies others; disabling, or enabling when already on,
        // just writes and logs.
        if(enabled && (wasEnabled != enabled)) {
            ServiceProvider.getInstance().onSmsEnabled();
            // The main-screen refresh is skipped when no MainActivity instance is set.
            if(MainActivity.instance!=null)
                MainActivity.instance.onProfileNameChanged();
        }
    }

    public static int getNewTariffMessage() {
        SharedPreferences sp = getPrefs();
        return sp.getInt("pref_new_tariff_message", 0);
    }

    public static void setNewTariffMessage(int new_tariff_id) {
        // apply() updates memory at once and writes to disk in the background.
        getPrefs().edit().putInt("pref_new_tariff_message", new_tariff_id).apply();
    }

    public static boolean isSoundOn() {
        SharedPreferences sp = getPrefs();
        return sp.getBoolean("soun_on_off", true);
    }

    public static void setSoundOnOff(boolean isSoundOn) {
        getPrefs().edit().putBoolean("soun_on_off", isSoundOn).commit();
    }

    public static int getSelectedMap() {
        // Always 0 unless Config.useStoredMapSelection. With Config.resetGoogleMapSelection, a
        // stored 1 is reset to 0 and saved.
        if(!Config.useStoredMapSelection)
            return 0;
        SharedPreferences sp = getPrefs();
        // Defaults to 0 when nothing is stored.
        int selection = sp.getInt("selected_map", 0);
        if(Config.resetGoogleMapSelection && (selection == 1)) {
            setSelectedMap(0);
            return 0;
        }
        return selection;
    }

    public static void setSelectedMap(int provider) {
        getPrefs().edit().putInt("selected_map", provider).commit();
    }

    public static String getPrizrakLanguage() {
        SharedPreferences sp = getPrefs();
        return sp.getString("prizrak_language", "");
    }

    public static void setPrizrakLanguage(String language) {
        getPrefs().edit().putString("prizrak_language", language).commit();
    }

    public static String getMobileLanguage() {
        SharedPreferences sp = getPrefs();
        return sp.getString("mobile_language", "");
    }

    public static void setMobileLanguage(String language) {
        getPrefs().edit().putString("mobile_language", language).commit();
    }

    public static void setEventFilters(String filters) {
        getPrefs().edit().putString("EVENT_FILTERS", filters).commit();
    }

    public static float getOsmMapZoom() {
        // Both map zoom levels default to 12.
        return getPrefs().getFloat("osm_map_zoom", 12);
    }

    public static void setOsmMapZoom(float zoom) {
        getPrefs().edit().putFloat("osm_map_zoom", zoom).apply();
    }

    public static float getYaMapZoom() {
        return getPrefs().getFloat("ya_map_zoom", 12);
    }

    public static void setYaMapZoom(float zoom) {
        getPrefs().edit().putFloat("ya_map_zoom", zoom).apply();
    }

    public static boolean isYaMapNightMode() {
        return getPrefs().getBoolean("ya_map_night_mode", false);
    }

    public static void setYaMapNightMode(boolean isNightMode) {
        getPrefs().edit().putBoolean("ya_map_night_mode", isNightMode).apply();
    }

    public static int getServerPort() {
        // A stored port takes precedence over BaseServiceProvider's.
        return getPrefs().getInt("SERVER_PORT", BaseServiceProvider.getServerPort());
    }

    public static String getServerHost() {
        // Falls back to BaseServiceProvider's host when none is stored.
        return getPrefs().getString("SERVER_HOST", BaseServiceProvider.getServerHost());
    }

    /**
     * Base URL of the support mail API; MailGun's own when none is stored.
     */
    public static String getMailApiUrl() {
        return getPrefs().getString("MAIL_API_URL", MailGun.BASE_URL);
    }

    /**
     * URL of the JSON-RPC location (LBS) service; LocationServiceRepository's own when none is stored.
     */
    public static String getLbsServiceUrl() {
        return getPrefs().getString("LBS_SERVICE_URL", LocationServiceRepository.DEFAULT_URL);
    }

    public static void setPass(boolean pass) {
        getPrefs().edit().putBoolean("is_pass", pass).commit();
    }

    public static boolean isPass() {
        return getPrefs().getBoolean("is_pass", false);
    }

    public static void setPassword(String password) {
        getPrefs().edit().putString("password", password).commit();
    }

    public static String getPassword() {
        return getPrefs().getString("password", "");
    }

    public static int getProfileId() {
        // -1 when no profile id has been stored.
        return getPrefs().getInt("profile_id", -1);
    }

    public static void setProfileId(int newId) {
        getPrefs().edit().putInt("profile_id", newId).commit();
    }

    public static boolean isGoSmsShow() {
        return getPrefs().getBoolean("go_sms_show", false);
    }

    public static void setGoSmsShow(boolean isGoSmsShow) {
        getPrefs().edit().putBoolean("go_sms_show", isGoSmsShow).commit();
    }
}
