/*
 * Keeps a static cache of vehicle profiles read through DBHelper's profile DAO, and tracks which
 * one is current and which carries the default flag. Most getters fill the cache through
 * loadProfiles while it is still null, but getProfileById and getProfileByName search only a cache
 * that is already loaded. loadProfiles restores the current profile from the id stored in Prefs.
 * In demo mode a built-in profile filled with fixed State bytes takes its place. Saves and deletes
 * go to the DAO first and then update the cached list.
 */
package ru.dalrovel.ghost.model;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import util.log.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.tabs.EventLogFragment;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.dalrovel.ghost.utils.BaseProvider;
import ru.dalrovel.ghost.utils.BaseServiceProvider;
import ru.dalrovel.ghost.utils.DBHelper;
import ru.dalrovel.ghost.utils.Prefs;

public class ProfileMgr {

    /**
     * Cached profiles in ascending id order; null means not loaded yet, which is what the getters
     * test for. saveProfile appends new profiles with a larger id, so the order holds.
     */
    private static List<Profile> profiles;
    /**
     * Null until loadProfiles finds the id stored in Prefs, or until setCurrentProfile or demo
     * mode sets it.
     */
    private static Profile currentProfile;
    /**
     * Id of the built-in demo profile, which is never added to profiles or saved.
     */
    private static int demoProfileId = 1;
    private static Profile demoProfile;
    private static String demoBalanceText = AppHelper.getStringResource("demo_balance");

    /**
     * If the cache was never loaded, iterating null throws and the exception is only logged, so no
     * flag changes.
     */
    public static void clearDefaultFlags() {
        try {
            for (Profile profile : profiles) {
                profile.setIsDefault(false);
                saveProfile(profile);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Builds the in-memory demo profile: fixed id, empty access code and phone number, a localised
     * name, then one State object per group with preset raw device bytes. For example,
     * battery_voltage 74 reads as 74 / 10 + 5 = 12.4 through State.formatVoltage, and -1 keeps a
     * field at the 0xFF unknown marker.
     */
    private static void createDemoProfile(){
        demoProfile = new Profile();
        demoProfile.id = demoProfileId;
        demoProfile.setAccessCode("");
        demoProfile.setPhoneNumber("");
        demoProfile.setName(AppHelper.getStringResource("main_menu_demo_mode"));
        demoProfile.init(GhostApp.getAppContext());
        //inject demo state
        StateSystem stateSystem = new StateSystem();
        stateSystem.setByte("modeProtection", (byte) 0);
        stateSystem.setByte("modeService", (byte) 2);
        stateSystem.setByte("anxiety", (byte) 2);
        stateSystem.setByte("ignition", (byte) 0);
        stateSystem.setByte("searchCarInParking", (byte) 2);
        stateSystem.setByte("engineBlockingUser", (byte) 1);
        stateSystem.setByte("driverDoor", (byte) 2);
        stateSystem.setByte("frontPassengerDoor", (byte) 2);
        stateSystem.setByte("rearLeftDoor", (byte) 2);
        stateSystem.setByte("rearRightDoor", (byte) 2);
        stateSystem.setByte("trunk", (byte) 2);
        stateSystem.setByte("hood", (byte) 2);
        stateSystem.setByte("parkingBrake", (byte) 2);
        demoProfile.setStateSystem(stateSystem);
        StateService stateService = new StateService();
        stateService.setByte("fuel_level", (byte) 35);
        stateService.setByte("dimension_fuel_level", (byte) 0);
        stateService.setByte("battery_voltage", (byte) 74);
        stateService.setByte("engine_temperature", (byte) 40);
        stateService.setByte("salon_temperature", (byte) 40);
        stateService.setByte("automatic_engine_start", (byte) 1);
        stateService.setByte("automatic_heater_start", (byte) 1);
        demoProfile.setStateService(stateService);
        StateService3 stateService3 = new StateService3();
        stateService3.setByte("fueltank_capacity", (byte) 0);
        demoProfile.setStateService3(stateService3);
        StateSensors stateSensors = new StateSensors();
        stateSensors.setByte("shock_sensor_activation", (byte) 1);
        stateSensors.setByte("shock_sensor_warning", (byte) 1);
        stateSensors.setByte("shock_sensor_sensetivity_activation", (byte) 4);
        stateSensors.setByte("shock_sensor_sensetivity_warning", (byte) 4);
        stateSensors.setByte("bulk_sensor", (byte) 1);
        stateSensors.setByte("add1_sensor_activation", (byte) 1);
        stateSensors.setByte("add1_sensor_warning", (byte) 1);
        stateSensors.setByte("add2_sensor_activation", (byte) 1);
        stateSensors.setByte("add2_sensor_warning", (byte) 1);
        stateSensors.setByte("shock_sensor_temporarily_disable", (byte) 0);
        stateSensors.setByte("bulk_sensor_temporarily_disable", (byte) 0);
        stateSensors.setByte("shock_sensor_volume_off", (byte) 0);
        stateSensors.setByte("add1_sensor_temporarily_disable", (byte) 0);
        stateSensors.setByte("add2_sensor_temporarily_disable", (byte) 0);
        demoProfile.setStateSensors(stateSensors);
        StateService2 stateService2 = new StateService2();
        stateService2.setByte("speed_car", (byte) 0);
        // Through State.formatRpm, -1 becomes an empty string instead of a speed.
        stateService2.setByte("engine_rpm", (byte) -1);
        stateService2.setByte("starter_working_time", (byte) 0);
        stateService2.setByte("starter_time_to_off", (byte) 0);
        stateService2.setByte("heater_working_time", (byte) 0);
        stateService2.setByte("heater_time_to_off", (byte) 0);
        stateService2.setByte("heater_time_to_off_sec", (byte) 0);
        stateService2.setByte("starter_extension_time", (byte) 2);
        stateService2.setByte("heater_extension_time", (byte) 2);
        stateService2.setByte("starter_shutdown_condition", (byte) 1);
        stateService2.setByte("heater_shutdown_condition", (byte) 1);
        demoProfile.setStateService2(stateService2);
        StateService4 stateService4 = new StateService4();
        stateService4.setByte("ventilation_extension_time", (byte) 2);
        demoProfile.setStateService4(stateService4);
        StateExtendedSettingsSystem stateExtendedSettingsSystem = new StateExtendedSettingsSystem();
        // The 600-second timeout is split into a little-endian byte pair: low 600 % 256 = 88, high
        // 600 / 256 = 2, and toMinutes reads 88 | 2 << 8 = 600 back as 10 minutes.
        Long ventilationTimeoutSeconds = 600L;
        stateExtendedSettingsSystem.setByte("ventilation_run_time_period_to_off_low", (byte) (ventilationTimeoutSeconds % 256));
        stateExtendedSettingsSystem.setByte("ventilation_run_time_period_to_off_high", (byte) (ventilationTimeoutSeconds / 256));
        demoProfile.setStateExtendedSettingsSystem(stateExtendedSettingsSystem);
        StateSystem2 stateSystem2 = new StateSystem2();
        stateSystem2.setByte("STARTUP_LAUNCH", (byte) 1);
        stateSystem2.setByte("TEMP_BEHIND", (byte) 38);
        demoProfile.setStateSystem2(stateSystem2);
        StateGSM stateGSM = new StateGSM();
        stateGSM.setByte("gsm_signal_level", (byte) 5);
        stateGSM.setByte("allow_critical_voice_notifications", (byte) 1);
        stateGSM.setByte("allow_critical_sms_notifications", (byte) 1);
        stateGSM.setByte("allow_voice_notifications", (byte) 0);
        stateGSM.setByte("allow_sms_notifications", (byte) 1);
        stateGSM.setByte("allow_roaming_internet", (byte) 0);
        demoProfile.setStateGSM(stateGSM);
        SoftwareVersion softwareVersion = new SoftwareVersion();
        // getVersionString reads this pair as high.low, so the demo shows 12.202. 202 is stored as
        // the signed byte -54 and is turned back into 202 as unsigned.
        softwareVersion.setByte("gsm_software_version_low", (byte) 202);
        softwareVersion.setByte("gsm_software_version_high", (byte) 12);
        softwareVersion.setByte("gsm_software_revision_low", (byte) 202);
        softwareVersion.setByte("gsm_software_revision_high", (byte) 12);
        demoProfile.setSoftwareVersion(softwareVersion);
        StateAllServiceSystem allServiceSystem = new StateAllServiceSystem();
        allServiceSystem.setByte("engine_temp_to_turn_off_heater", (byte) 53);
        allServiceSystem.setByte("heater_run_time_period_to_off_low", (byte) 8);
        allServiceSystem.setByte("heater_run_time_period_to_off_high", (byte) 7);
        allServiceSystem.setByte("engine_preheat_temp", (byte) -1);
        allServiceSystem.setByte("engine_preheat_time_period_low", (byte) -1);
        allServiceSystem.setByte("engine_preheat_time_period_high", (byte) -1);
        allServiceSystem.setByte("engine_temp_to_turn_off_engine", (byte) 53);
        allServiceSystem.setByte("engine_run_time_period_to_off_low", (byte) 8);
        allServiceSystem.setByte("engine_run_time_period_to_off_high", (byte) 7);
        allServiceSystem.setByte("engine_temp_for_task_by_temp", (byte) -1);
        allServiceSystem.setByte("acc_voltage_for_task_by_voltage", (byte) -1);
        allServiceSystem.setByte("engine_temp_to_turn_off_add1", (byte) -1);
        allServiceSystem.setByte("add1_run_time_period_to_off_low", (byte) -1);
        allServiceSystem.setByte("add1_run_time_period_to_off_high", (byte) -1);
        allServiceSystem.setByte("engine_temp_task_to_off_add1_by_temp", (byte) -1);
        allServiceSystem.setByte("acc_voltage_for_task_to_off_add1_by_voltage", (byte) -1);
        allServiceSystem.setByte("engine_temp_to_turn_off_add2", (byte) -1);
        allServiceSystem.setByte("add2_run_time_period_to_off_low", (byte) -1);
        allServiceSystem.setByte("add2_run_time_period_to_off_high", (byte) -1);
        allServiceSystem.setByte("engine_temp_task_to_off_add2_by_temp", (byte) -1);
        allServiceSystem.setByte("acc_voltage_for_task_to_off_add2_by_voltage", (byte) -1);
        demoProfile.setStateAllServiceSystem(allServiceSystem);
        NotificationProfile notificationProfile = new NotificationProfile();
        notificationProfile.setByte("user_profile1", (byte) 0);
        notificationProfile.setByte("user_profile2", (byte) 0);
        notificationProfile.setByte("user_profile3", (byte) 0);
        demoProfile.setNotificationProfile(notificationProfile);
        NotificationTelephoneNumber notificationTelephoneNumber = new NotificationTelephoneNumber();
        demoProfile.setNotificationTelephoneNumber(notificationTelephoneNumber);
        //set balance
        broadcastMessage(213, demoBalanceText);
        StateCarAlarm carAlarm = new StateCarAlarm();
        carAlarm.setByte("video_reg_state", (byte) 2);
        demoProfile.setStateCarAlarm(carAlarm);
    }

    /**
     * Removes a profile and moves the default and current selections to a remaining profile where
     * one exists. This is done while the cached list still contains the profile being removed.
     * Only SQLException is caught; other exceptions reach the caller.
     */
    public static void deleteProfile(Profile profile) {
        try {
            if (getDefaultProfile() == null && getProfiles().size() != 0) {
                // With no default yet, the first profile becomes default unless it is the one
                // being deleted and a second exists. [A, B] deleting A makes B default; [A]
                // deleting A flags A itself, which is then removed.
                Profile newDefault = profiles.get(profiles.get(0).equals(profile) && profiles.size() > 1 ? 1 : 0);
                newDefault.setIsDefault(true);
                saveProfile(newDefault);
            } else if (getDefaultProfile() != null) {
                // When the default is being deleted, all flags are cleared and the first other
                // profile in list order gets the flag. With no other profile the loop finds
                // nothing and the deleted one keeps its flag.
                if (getDefaultProfile().equals(profile) && getProfiles().size() != 0) {
                    for (int i = 0; i < profiles.size(); i++) {
                        Profile other = profiles.get(i);
                        if (!other.equals(profile)) {
                            clearDefaultFlags();
                            other.setIsDefault(true);
                            saveProfile(other);
                            break;
                        }
                    }
                }
                // Points current, and the id in Prefs, at whatever getDefaultProfile now returns.
                // If the deleted profile was the only one it is still the default here, so current
                // is cleared further down.
                if (currentProfile != null && currentProfile.equals(profile) && getProfiles().size() != 0 ){
                    Profile defaultProfile = getDefaultProfile();
                    Prefs.setProfileId(defaultProfile.id);
                    currentProfile = defaultProfile;
                }
            }
            // Removes the stored secondary password for this id, then the database row, then the
            // cached entry, which is matched by equals.
            BaseServiceProvider.deleteSecPass(profile.id);
            DBHelper.getInstance(GhostApp.getAppContext()).getProfileDao().delete(profile);
            getProfiles().remove(profile);

            // Only reached while current still points at the removed profile, that is, when no
            // replacement was chosen above.
            if(currentProfile!=null && currentProfile.equals(profile)) {
                currentProfile = null;
            }
        } catch (SQLException e) {
            Logger.error(e);
        }
    }

    /**
     * An id of 0 means a new profile: it gets the next id, is inserted and is appended to the
     * cache; otherwise the row is updated. Errors are only logged, so the returned profile may not
     * be stored. After a failed insert the id stays assigned and the profile is not in the cache.
     */
    public static Profile saveProfile(Profile profile) {
        try {
            if (profile.id == 0) {
                profile.id = nextProfileId();
                DBHelper.getInstance(GhostApp.getAppContext()).getProfileDao().create(profile);
                getProfiles().add(profile);
            } else {
                DBHelper.getInstance(GhostApp.getAppContext()).getProfileDao().update(profile);
            }
        } catch (Exception e){Logger.error(e);}
        return profile;
    }

    /**
     * Returns the first flagged profile in cache order (lowest id first), or null when none is
     * flagged. If loading left the cache null, the loop's exception is logged and null is
     * returned.
     */
    public static Profile getDefaultProfile() {
        if (profiles == null) {
            loadProfiles(GhostApp.getAppContext());
        }
        Profile returnProfile = null;
        try {
            for (Profile profile : profiles) {
                if (profile.getIsDefault()) {
                    returnProfile = profile;
                    break;
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return returnProfile;
    }

    /**
     * One more than the highest cached id, found by scanning the whole list. Ids 1, 4, 2 give 5;
     * an empty or unloadable cache gives 1.
     */
    public static int nextProfileId(){
        if(profiles == null){
            loadProfiles(GhostApp.getAppContext());
        }
        int nextId = 0;
        for(int i = 0; profiles != null && i<profiles.size(); i++){
            if(nextId < profiles.get(i).id){
                nextId = profiles.get(i).id;
            }
        }
        nextId++;
        return nextId;
    }

    /**
     * Loads only while no current profile is set. Outside demo mode, if no profile matches Prefs,
     * every call repeats the query and still returns null.
     */
    public static Profile getCurrentProfile() {
        if(currentProfile == null){
            loadProfiles(GhostApp.getAppContext());
        }
        return currentProfile;
    }

    /**
     * Never triggers loading, so it returns null before the first load as well as for an unknown
     * id.
     */
    public static Profile getProfileById(int profileId){
        if(profiles!=null) {
            for (Profile profile : profiles) {
                if (profile.id == profileId) {
                    return profile;
                }
            }
        }
        return null;
    }

    public static Profile getProfileByName(String name){
        if(profiles!=null){
            for(Profile profile: profiles){
                // Each cached profile needs a non-null name here, since getName() is the receiver
                // of equals.
                if(profile.getName().equals(name)){
                    return profile;
                }
            }
        }
        return null;
    }

    /**
     * Throws NullPointerException if getCurrentProfile still yields null.
     */
    public static BaseProvider getCurrentProvider() {
        return getCurrentProfile().getProvider();
    }

    /**
     * Never returns null. If loading leaves the cache unset, an empty list becomes the cache, and
     * later add and remove calls change that list.
     */
    public static List<Profile> getProfiles() {
        if(profiles == null){
            loadProfiles(GhostApp.getAppContext());
        }
        if(profiles == null){
            profiles = new ArrayList<Profile>();
        }
        return profiles;
    }

    /**
     * Clears current, queries all profiles by ascending id, and selects the one whose id matches
     * Prefs; only that profile gets init(context). A failed query leaves no current profile, and
     * profiles keeps its old value. In demo mode a freshly built demo profile then becomes
     * current, whatever Prefs holds.
     */
    public static void loadProfiles(Context context) {
        currentProfile = null;
        try {
            profiles = DBHelper.getInstance(GhostApp.getAppContext()).getProfileDao().queryBuilder().orderBy("id", true).query();
            int profileId = Prefs.getProfileId();
            for(Profile profile: profiles){
                if(profile.id == profileId){
                    currentProfile = profile;
                    profile.init(context);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        if (AppHelper.isDemoMode()){
            createDemoProfile();
            currentProfile = demoProfile;
        }
    }

    /**
     * In-process broadcast on BCTags.uiIntentAction carrying the integer type and the string
     * attachment; only receivers registered with LocalBroadcastManager get it.
     */
    private static void broadcastMessage(int messageType, String attachment){
        Logger.debug("Broadcasting message");
        Intent intent = new Intent(BCTags.uiIntentAction);
        intent.putExtra(BCTags.extraMessage, messageType);
        intent.putExtra(BCTags.extraAttach, attachment);
        LocalBroadcastManager.getInstance(GhostApp.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Null is allowed and stores -1 in Prefs. In demo mode Prefs is left alone and init is
     * skipped. Tasks, events and log counters are reset on every call, even when the same profile
     * is set again.
     */
    public static void setCurrentProfile(Context context, Profile currentProfile) {
        ProfileMgr.currentProfile = currentProfile;
        if (!AppHelper.isDemoMode()) {
            Prefs.setProfileId(currentProfile == null ? -1 : currentProfile.id);
        }
        if (currentProfile != null && !AppHelper.isDemoMode()){
            currentProfile.init(context);
        }
        TaskManager.reset();
        EventMgr.getInstance().clearEvents();
        EventLogFragment.resetCounters();
    }
}
