/*
 * Holds one stored profile, kept as an ORMLite table row, and the live device state received for
 * it, which is kept only in memory. The in-memory part only works after init(Context): it clears
 * the received flags, creates default state objects and allocates the notification array. Without
 * it, getNotification and the SMS path of getProvider have nothing to work with. Each state setter
 * stores its object and raises a matching received flag, which allSignificantInfoReceived and the
 * other *Received methods read. The version and serial setters also write JSON into columns and
 * save the row through ProfileMgr, except in demo mode. getProvider picks the channel: demo, SMS
 * or network.
 */
package ru.dalrovel.ghost.model;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import util.log.Logger;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.dalrovel.ghost.utils.BaseProvider;
import ru.dalrovel.ghost.utils.BaseServiceProvider;
import ru.dalrovel.ghost.utils.DemoProvider;
import ru.dalrovel.ghost.utils.NullServiceProvider;
import ru.dalrovel.ghost.utils.Prefs;
import ru.dalrovel.ghost.utils.ServiceProvider;
import ru.dalrovel.ghost.utils.SmsSenderFactory;
import ru.dalrovel.ghost.utils.reciver.StateSystem2Receiver;

@DatabaseTable
public class Profile implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable while the class shape stays
     * compatible; changing it makes earlier serialized forms fail to load.
     */
    private static final long serialVersionUID = -6230117704153541960L;
    //Поля для хранения в базе
    @DatabaseField(id = true)
    public int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String authPath;
    @DatabaseField
    private String securePath;
    @DatabaseField
    private String phoneNumber;
    @DatabaseField
    private String password;
    @DatabaseField
    private String accessCode;
    @DatabaseField
    private boolean isDefault;
    /**
     * Stored as an int rather than a boolean and kept exactly as passed to setIsHeaterAvailable,
     * with no range check.
     */
    @DatabaseField
    private int isHeaterAvailable;
    @DatabaseField
    private boolean isPass;
    @DatabaseField
    private boolean rouming;
    //битовые флаги состояния профиля, хранятся в базе
    @DatabaseField
    public int profileSavedState;
    /**
     * Mask for bit 0 of profileSavedState. The == 1 tests in isInternetManualDisconected and
     * removeBitField rely on this mask being exactly 1.
     */
    static final int INTERNET_MANUAL_DISCONECTED_FIELD = 1; // INDEX == 1;
    CarMalfunctionManager carMalfunctionManager;
    /**
     * This column and the five after it hold JSON from toJson() of the matching version or serial
     * object, written by the save* methods; no method in this class reads them back.
     */
    @DatabaseField
    public String softwareVersionString;
    @DatabaseField
    public String loaderAndCBRBVersionString;
    /**
     * Holds the JSON of PPOAndCANDRIVERVersion, written by savePPOAndCANDRIVERVersion, despite the
     * column name.
     */
    @DatabaseField
    public String candriverVersionString;
    @DatabaseField
    public String labelAndpLineVersionString;
    @DatabaseField
    public String shockSensorAnd_reserved_versionString;
    @DatabaseField
    public String stateSerialNumberString;
    /**
     * Copied from StateSerialNumber.serialText in saveStateSerialNumber; being non-null is what
     * haveInfoForDevice reports.
     */
    @DatabaseField
    public String serialNum;


    // Динамические данные. не сохраняются в базу
    private double lat = 0;
    /**
     * As with lat, 0 means no coordinate; isEnableMapCoord treats either one being exactly 0 as
     * having no position.
     */
    private double lon = 0;
    private DateTime dateTime;
    /**
     * Allocated by init with 255 slots, so valid ids are 0 to 254; a null slot means that
     * notification has not arrived yet.
     */
    private Notification notifications[];
    private boolean notificationProfileTelephone;
    private boolean notificationProfileSettings;
    private boolean notificationMultipleSensors;
    /**
     * Counts arrivals while in multiple-sensor mode; setNotification treats the batch as complete
     * on the 70th arrival.
     */
    private byte notificationMultipleSensorsCount;
    private boolean notificationSensorSettings;
    private NotificationTelephoneNumber notificationTelephoneNumber;
    private NotificationProfile notificationProfile;
    /**
     * The last SMS decision getProvider made from network availability; it starts false, so the
     * first call with no network counts as a change.
     */
    private boolean isSms = false;
    private ServiceProvider serviceProvider;
    private BaseProvider smsProvider;
    private DemoProvider demoProvider;
    /**
     * Set by init; getProvider uses it for the network check and to build the SMS sender, so it
     * must be set before getProvider runs outside demo mode.
     */
    private Context cont;
    private SoftwareVersion softwareVersion;
    private boolean softwareVersionReceived;
    private StateSystem stateSystem;
    private boolean stateSystemReceived;
    private StateSystem2 stateSystem2;
    private boolean stateSystem2Received;
    private StateSerialNumber stateSerialNumber;
    private StateService stateService;
    private boolean stateServiceReceived;
    private StateService2 stateService2;
    private boolean stateService2Received;
    private StateService3 stateService3;
    private boolean stateService3Received;
    private StateService4 stateService4;
    private boolean stateService4Received;
    private StateSensors stateSensors;
    private boolean stateSensorsReceived;
    private StateGSM stateGSM;
    private boolean stateGSMReceived;
    private Software2Version loaderAndCBRBVersion;
    private Software2Version PPOAndCANDRIVERVersion;
    private Software2Version labelAndpLineVersion;
    private Software2Version shockSensorAnd_reserved_Version;
    private StateAllServiceSystem2 stateAllServiceSystem2;
    private StateAllServiceSystem stateAllServiceSystem;
    private StateExtendedSettingsSystem stateExtendedSettingsSystem;
    private StateCarAlarm stateCarAlarm;
    private boolean stateBalanceReceived;

    /**
     * Получены ли все основные данные о состоянии.
     */
    public boolean allSignificantInfoReceived() {
        // Only six of the received flags count here; service3, service4, GSM and software version
        // are not required. The balance flag is raised only by setBalanceReceived.
        return stateSystemReceived && stateSystem2Received && stateServiceReceived && stateService2Received && stateSensorsReceived && stateBalanceReceived;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public String getAuthPath() {
        return authPath;
    }

    public CarMalfunctionManager getCarMalfunctionManager() {
        return carMalfunctionManager;
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    public DemoProvider getDemoProvider() {
        // Created on first use and cached; getProvider returns this same instance in demo mode.
        if (demoProvider == null) {
            demoProvider = new DemoProvider();
        }
        return demoProvider;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public int getIsHeaterAvailable() {
        return isHeaterAvailable;
    }

    public Software2Version getLabelAndpLineVersion() {
        return labelAndpLineVersion;
    }

    public double getLat() {
        return lat;
    }

    public Software2Version getLoaderAndCBRBVersion() {
        return loaderAndCBRBVersion;
    }

    public double getLon() {
        return lon;
    }

    public String getName() {
        return name;
    }

    public Notification getNotification(byte notificationId) {
        // notifications is null until init runs, so calling this earlier throws a
        // NullPointerException.
        Notification res = notifications[notificationId];
        // The default object is new on each call and is not stored, so changes made to it are
        // lost.
        return res == null
                ?
                new Notification() //не получали ещё нотификацию и вернём значения по умолчанию
                :
                res;
    }

    public NotificationProfile getNotificationProfile() {
        return notificationProfile;
    }

    public NotificationTelephoneNumber getNotificationTelephoneNumber() {
        return notificationTelephoneNumber;
    }

    public Software2Version getPPOAndCANDRIVERVersion() {
        return PPOAndCANDRIVERVersion;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public BaseProvider getProvider() {
        // Demo mode takes priority over the SMS and network checks; it returns before any
        // preference is read.
        if (AppHelper.isDemoMode()) {
            if (demoProvider == null) {
                demoProvider = new DemoProvider();
            }
            return demoProvider;
        }
        //проверим, если не в режиме SMS, но задан тумблер разрешения включения режима SMS
        if (!Prefs.isSmsStatus() && Prefs.isSmsSwitch()) {
            //если нет сети
            boolean needSmsMode = !BaseServiceProvider.isNetworkAvailable(cont);
            //если режим сети изменился
            if (needSmsMode != isSms) {
                //сохраним режим сети
                isSms = needSmsMode;
                //сохраним режим СМС
                Prefs.setSmsEnabled(needSmsMode);
                //оповестим интерфейс о смене режима
                Intent intent = new Intent(BCTags.uiIntentAction);
                intent.putExtra(BCTags.extraMessage, 9);
                // Uses the application context rather than cont, so the broadcast does not depend
                // on the context given to init.
                LocalBroadcastManager.getInstance(GhostApp.getAppContext()).sendBroadcast(intent);

                // When the network returns, this call only gives back an empty provider and closes
                // the loading dialog. Example: isSms was true and the network is back, so
                // needSmsMode is false. isSms and the preference become false and a
                // NullServiceProvider is returned. The next call sees no change, finds SMS
                // disabled and returns the ServiceProvider instance.
                if (!isSms) {
                    //если в режим GPRS, тогда прибьём Дислр загрузки
                    MainActivity.hideLoadingDialog();
                    return new NullServiceProvider(); //вернём пустой провайдер
                }
            }
        }
        // The SMS provider is built once from the phone number and access code current at that
        // moment; later setPhoneNumber or setAccessCode calls do not rebuild it.
        if (Prefs.isSmsEnabled()) {
            if (smsProvider == null) {
                smsProvider = new SmsSenderFactory(cont, phoneNumber, accessCode).getProvider();
            }
            return smsProvider;
        }
        if (serviceProvider == null) {
            serviceProvider = ServiceProvider.getInstance();
        }
        return serviceProvider;
    }

    public boolean getRouming() {
        return rouming;
    }

    public String getSecurePath() {
        return securePath;
    }

    public Software2Version getShockSensorAnd_reserved_Version() {
        return shockSensorAnd_reserved_Version;
    }

    public SoftwareVersion getSoftwareVersion() {
        return softwareVersion;
    }

    public StateAllServiceSystem getStateAllServiceSystem() {
        return stateAllServiceSystem;
    }

    public StateAllServiceSystem2 getStateAllServiceSystem2() {
        return stateAllServiceSystem2;
    }

    public StateCarAlarm getStateCarAlarm() {
        return stateCarAlarm;
    }

    public StateExtendedSettingsSystem getStateExtendedSettingsSystem() {
        return stateExtendedSettingsSystem;
    }

    public StateGSM getStateGSM() {
        return stateGSM;
    }

    public StateSensors getStateSensors() {
        return stateSensors;
    }

    public StateSerialNumber getStateSerialNumber() {
        return stateSerialNumber;
    }

    public StateService getStateService() {
        return stateService;
    }

    public StateService2 getStateService2() {
        return stateService2;
    }

    public StateService3 getStateService3() {
        return stateService3;
    }

    public StateService4 getStateService4() {
        return stateService4;
    }

    public StateSystem getStateSystem() {
        // Creates and keeps a default StateSystem if none exists, without raising
        // stateSystemReceived.
        if (stateSystem == null) {
            stateSystem = new StateSystem();
        }
        return stateSystem;
    }

    public StateSystem2 getStateSystem2() {
        // Unlike getStateSystem, the default here is new on every call and never stored, and
        // stateSystem2Received stays unchanged.
        return stateSystem2 == null
                ?
                new StateSystem2()
                :
                stateSystem2;
    }

    public boolean haveInfoForDevice() {
        return serialNum != null;
    }

    public void init(Context context) {
        // The received flags are cleared first. The state objects below are then replaced on every
        // call, while the version objects, serial number and StateAllServiceSystem2 are created
        // only if still null, so calling init again keeps them.
        setAllSignificantInfoNotReceived();
        resetReceiversSavedData();
        cont = context;
        stateSystem = new StateSystem();
        stateService = new StateService();
        stateService2 = new StateService2();
        stateService3 = new StateService3();
        stateService4 = new StateService4();
        stateGSM = new StateGSM();
        setStateSensors(new StateSensors());
        softwareVersion = new SoftwareVersion();
        if (loaderAndCBRBVersion == null) {
            loaderAndCBRBVersion = new Software2Version();
        }
        if (PPOAndCANDRIVERVersion == null) {
            PPOAndCANDRIVERVersion = new Software2Version();
        }
        if (labelAndpLineVersion == null) {
            labelAndpLineVersion = new Software2Version();
        }
        if (shockSensorAnd_reserved_Version == null) {
            shockSensorAnd_reserved_Version = new Software2Version();
        }
        if (stateSerialNumber == null) {
            stateSerialNumber = new StateSerialNumber();
        }
        if (stateAllServiceSystem2 == null) {
            stateAllServiceSystem2 = new StateAllServiceSystem2();
        }
        stateAllServiceSystem = new StateAllServiceSystem();
        stateExtendedSettingsSystem = new StateExtendedSettingsSystem();
        stateCarAlarm = new StateCarAlarm();
        dateTime = new DateTime();
        carMalfunctionManager = new CarMalfunctionManager();
        // Fresh array with all slots null, so every notification counts as not received after
        // init.
        notifications = new Notification[255];
    }

    public boolean isEnableMapCoord() {
        // Example: lat 55.7 and lon 0 gives false; only two non-zero values enable the map.
        return !((lat == 0) || (lon == 0));
    }

    public boolean isInternetManualDisconected() {
        // Masks bit 0. Example: profileSavedState 3 gives 3 & 1 = 1, which is true; 2 gives 0,
        // which is false.
        return (profileSavedState & INTERNET_MANUAL_DISCONECTED_FIELD) == 1;
    }

    public boolean isRegister() {
        // Only null counts as unregistered; empty strings still pass.
        return (authPath != null) && (securePath != null);
    }

    /**
     * @return флаг : в предпусковом режиме или отложенный пуск
     */
    public boolean isPreheatingMode() {
        // Short-circuits, so when the service state reports active preheating, StateCarAlarm is
        // not read; otherwise it needs init or setStateCarAlarm to have set it.
        return (
                getStateService().isPreheatingActive() ||
                        getStateCarAlarm().getByte("is_preheating_delay") == 1);
    }

    /**
     * Показывать ли сезонный комфортный режим в настройках:
     * только при значении season_comfort_mode меньше 3 и если это разрешает StateService4.
     */
    public boolean mustShowSeasonComfortInSettings() {
        // Reads season_comfort_mode from the current profile in ProfileMgr, not from this one, but
        // reads StateService4 from this profile. Example: a mode of 2 returns
        // isSeasonComfortActive(), while 3 returns false.
        return
                (ProfileMgr.getCurrentProfile().getStateAllServiceSystem2().getByte("season_comfort_mode") < 3)
                        ?
                        getStateService4().isSeasonComfortActive()
                        :
                        false;
    }

    public boolean mustUseLBSManualRequest() {
        // GPS_ENABLE also comes from the current profile in ProfileMgr; if that profile has no
        // StateSystem2 yet, a fresh default object is read. LBS settings come from this profile.
        return ProfileMgr.getCurrentProfile().getStateSystem2().getByte("GPS_ENABLE") != 1 && getStateExtendedSettingsSystem().isLbsManualRequestOff();
    }

    public boolean mustUseManualPreheat() {
        // All three must hold: automatic engine start, automatic heater, and manual preheat run
        // not disabled in the extended settings.
        return (
                getStateService().isAutomaticEngineEnabled() &&
                        getStateService().isAutomaticHeaterEnabled() &&
                        !getStateExtendedSettingsSystem().isPreheatManualRunDisabled());
    }

    public boolean notificationProfileSettingsReceived() {
        // True only after both setNotificationTelephoneNumber and setNotificationProfile have run
        // since the last reset.
        return notificationProfileTelephone && notificationProfileSettings;
    }

    public boolean notificationSensorSettingsReceived() {
        return notificationSensorSettings;
    }

    /**
     * Sends message code 5 to local receivers registered for uiIntentAction, through the
     * application context.
     */
    public void notifyStateSystemChange() {
        Logger.debug("notifyStateSystemChange");
        Intent intent = new Intent(BCTags.uiIntentAction);
        intent.putExtra(BCTags.extraMessage, 5);
        LocalBroadcastManager.getInstance(GhostApp.getAppContext()).sendBroadcast(intent);
    }

    void resetReceiversSavedData() {
        // A static field shared across all profiles, so initializing any profile resets it to -1.
        StateSystem2Receiver.lastValetDistanceOff = -1;
    }

    public void saveLabelAndpLineVersion(Software2Version s) {
        // In demo mode nothing is stored, but the matching setter has already replaced the
        // in-memory field.
        if (!AppHelper.isDemoMode()) {
            labelAndpLineVersionString = s.toJson();
            ProfileMgr.saveProfile(this);
        }
    }

    public void saveLoaderAndCBRBVersion(Software2Version s) {
        if (!AppHelper.isDemoMode()) {
            loaderAndCBRBVersionString = s.toJson();
            ProfileMgr.saveProfile(this);
        }
    }

    public void savePPOAndCANDRIVERVersion(Software2Version s) {
        if (!AppHelper.isDemoMode()) {
            // Writes into candriverVersionString; there is no separate column for this version.
            candriverVersionString = s.toJson();
            ProfileMgr.saveProfile(this);
        }
    }

    public void saveShockSensorAnd_reserved_Version(Software2Version s) {
        if (!AppHelper.isDemoMode()) {
            shockSensorAnd_reserved_versionString = s.toJson();
            ProfileMgr.saveProfile(this);
        }
    }

    public void saveSoftwareVersion(SoftwareVersion s) {
        if (!AppHelper.isDemoMode()) {
            softwareVersionString = s.toJson();
            ProfileMgr.saveProfile(this);
        }
    }

    public void saveStateSerialNumber(StateSerialNumber s) {
        if (!AppHelper.isDemoMode()) {
            stateSerialNumberString = s.toJson();
            // Both values are saved in one saveProfile call, after which haveInfoForDevice returns
            // true; in demo mode serialNum is left as it was.
            serialNum = s.serialText;
            ProfileMgr.saveProfile(this);
        }
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public void setAllSignificantInfoNotReceived() {
        // Clears nine flags; stateService4Received and the notification flags are left as they
        // are.
        stateSystemReceived = false;
        stateSystem2Received = false;
        stateServiceReceived = false;
        stateService2Received = false;
        stateService3Received = false;
        stateSensorsReceived = false;
        stateBalanceReceived = false;
        stateGSMReceived = false;
        softwareVersionReceived = false;
    }

    public void setAuthPath(String authPath) {
        this.authPath = authPath;
    }

    public void setBalanceReceived() {
        stateBalanceReceived = true;
    }

    public void setDateTime(DateTime dateTime) {
        this.dateTime = dateTime;
    }

    public void setInternetManualDisconected(boolean flag) {
        if (flag) {
            // Changes only the in-memory field; the caller has to save the profile for the change
            // to reach the database.
            profileSavedState = addBitField(profileSavedState, INTERNET_MANUAL_DISCONECTED_FIELD);
        } else {
            profileSavedState = removeBitField(profileSavedState, INTERNET_MANUAL_DISCONECTED_FIELD);
        }
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setIsHeaterAvailable(int isHeaterAvailable) {
        this.isHeaterAvailable = isHeaterAvailable;
    }

    public void setLabelAndpLineVersion(Software2Version labelAndpLineVersion) {
        this.labelAndpLineVersion = labelAndpLineVersion;
        saveLabelAndpLineVersion(labelAndpLineVersion);
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLoaderAndCBRBVersion(Software2Version loaderAndCBRBVersion) {
        this.loaderAndCBRBVersion = loaderAndCBRBVersion;
        saveLoaderAndCBRBVersion(loaderAndCBRBVersion);
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotification(Notification notification) {
        // The object is stored before counting, so it is readable even while the batch is
        // incomplete; a repeated id overwrites its slot but is still counted.
        notifications[notification.id] = notification;
        // Example: in multiple-sensor mode, arrivals 1 to 69 only count and the 70th marks sensor
        // settings received. Otherwise every arrival does this immediately. The change notice goes
        // through the current profile in ProfileMgr.
        if (notificationMultipleSensors) {
            notificationMultipleSensorsCount++;
            if (notificationMultipleSensorsCount == 70) {
                notificationSensorSettings = true;
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        } else {
            notificationSensorSettings = true;
            ProfileMgr.getCurrentProfile().notifyStateSystemChange();
        }
    }

    public void setNotificationProfile(NotificationProfile notificationProfile) {
        this.notificationProfile = notificationProfile;
        notificationProfileSettings = true;
    }

    public void setNotificationProfileSettingsNotReceived() {
        notificationProfileTelephone = false;
        notificationProfileSettings = false;
    }

    public void setNotificationSensorSettingsNotReceived(boolean multipleSensors) {
        // Must be called before requesting a batch so the count starts again from zero.
        notificationMultipleSensors = multipleSensors;
        notificationMultipleSensorsCount = 0;
        notificationSensorSettings = false;
    }

    public void setNotificationTelephoneNumber(NotificationTelephoneNumber notificationTelephoneNumber) {
        this.notificationTelephoneNumber = notificationTelephoneNumber;
        notificationProfileTelephone = true;
    }

    public void setPPOAndCANDRIVERVersion(Software2Version PPOAndCANDRIVERVersion) {
        this.PPOAndCANDRIVERVersion = PPOAndCANDRIVERVersion;
        savePPOAndCANDRIVERVersion(PPOAndCANDRIVERVersion);
    }

    public void setPhoneNumber(String phoneNumber) {
        // Stored in the form returned by AppHelper.normalizePhone, not as given.
        this.phoneNumber = AppHelper.normalizePhone(phoneNumber);
    }

    public void setRouming(boolean rouming) {
        this.rouming = rouming;
    }

    public void setSecurePath(String securePath) {
        this.securePath = securePath;
    }

    public void setShockSensorAnd_reserved_Version(Software2Version shockSensorAnd_reserved_Version) {
        this.shockSensorAnd_reserved_Version = shockSensorAnd_reserved_Version;
        saveShockSensorAnd_reserved_Version(shockSensorAnd_reserved_Version);
    }

    public void setSoftwareVersion(SoftwareVersion softwareVersion) {
        this.softwareVersion = softwareVersion;
        saveSoftwareVersion(softwareVersion);
        // The flag is raised even in demo mode, where saving is skipped.
        softwareVersionReceived = true;
    }

    public void setStateAllServiceSystem(StateAllServiceSystem stateAllServiceSystem) {
        this.stateAllServiceSystem = stateAllServiceSystem;
    }

    public void setStateAllServiceSystem2(StateAllServiceSystem2 stateAllServiceSystem2) {
        this.stateAllServiceSystem2 = stateAllServiceSystem2;
    }

    public void setStateCarAlarm(StateCarAlarm stateCarAlarm) {
        this.stateCarAlarm = stateCarAlarm;
    }

    public void setStateExtendedSettingsSystem(StateExtendedSettingsSystem stateExtendedSettingsSystem) {
        this.stateExtendedSettingsSystem = stateExtendedSettingsSystem;
    }

    public void setStateGSM(StateGSM stateGSM) {
        this.stateGSM = stateGSM;
        // Marks GSM state received; this flag is not part of allSignificantInfoReceived.
        stateGSMReceived = true;
    }

    public void setStateSensors(StateSensors stateSensors) {
        this.stateSensors = stateSensors;
        stateSensorsReceived = true;
    }

    public void setStateSerialNumber(StateSerialNumber stateSerialNumber) {
        this.stateSerialNumber = stateSerialNumber;
        saveStateSerialNumber(stateSerialNumber);
    }

    public void setStateService(StateService stateService) {
        this.stateService = stateService;
        stateServiceReceived = true;
    }

    public void setStateService2(StateService2 stateService2) {
        this.stateService2 = stateService2;
        stateService2Received = true;
    }

    public void setStateService3(StateService3 stateService3) {
        this.stateService3 = stateService3;
        stateService3Received = true;
    }

    public void setStateService4(StateService4 stateService4) {
        this.stateService4 = stateService4;
        // stateService4Received is raised here but no method in this class reads it.
        stateService4Received = true;
    }

    public void setStateSystem(StateSystem stateSystem) {
        this.stateSystem = stateSystem;
        stateSystemReceived = true;
    }

    public void setStateSystem2(StateSystem2 stateSystem2) {
        this.stateSystem2 = stateSystem2;
        stateSystem2Received = true;
    }

    public boolean softwareVersionReceived() {
        return softwareVersionReceived;
    }

    public boolean stateGSMReceived() {
        return stateGSMReceived;
    }

    int addBitField(int initialArrayField, int bit) {
        // OR sets the bit whether or not it was already set. Example: 2 | 1 = 3, and 3 | 1 = 3.
        return initialArrayField | bit;
    }

    int removeBitField(int initialArrayField, int bit) {
        // Clears the bit only when it is set, because XOR would otherwise turn it on. Example: 3 &
        // 1 = 1, so 3 ^ 1 gives 2. For 2, 2 & 1 = 0, so 2 is returned unchanged.
        return (initialArrayField & bit) == 1
                ?
                initialArrayField ^ bit
                :
                initialArrayField;
    }
}
