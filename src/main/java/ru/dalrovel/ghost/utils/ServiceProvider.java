package ru.dalrovel.ghost.utils;

import android.content.Context;

import util.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.model.Notification;
import ru.dalrovel.ghost.model.Profile;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.Task;
import ru.dalrovel.ghost.model.TaskManager;
import ru.dalrovel.ghost.tabs.EnterPukCodeFragment;
import ru.dalrovel.ghost.tabs.MainActivity;

/**
 * The network provider. Device commands go out as encrypted 0x85 frames through
 * sendCommandWithListener; the session frames (registration, auth, close) are built here. One
 * instance serves every profile.
 */
public class ServiceProvider extends BaseServiceProvider implements BaseProvider {

    // App -> server frame types. BaseServiceProvider sends 0x81 (registration stop) and 0x84
    // (plain data); 0x80, 0x82 and 0x83 carry the requests built here.
    private static final byte FRAME_REGISTRATION_REQ = (byte) 0x80;
    private static final byte FRAME_AUTH_REQ = (byte) 0x82;
    private static final byte FRAME_CLOSE_SESSION_REQ = (byte) 0x83;
    private static final byte FRAME_DATA_NOCR = (byte) 0x84;
    // Sent in a 0x84 frame; the server answers with the same HLP, "Pong" in processFrame.
    private static final byte HLP_PING = (byte) 0xFF;

    private static final byte REGISTRATION_INIT = 0;
    private static final byte REGISTRATION_ADD = 1;
    private static final byte REGISTRATION_BY_SMS = 0;
    private static final byte REGISTRATION_BY_CALL = 1;

    // Command codes. The on/off pairs are the SMS command codes; 0x90, 0xF1, 0xF7 and 0xFB are
    // the codes the settings screens wait for; a request uses the HLP of its answer.
    private static final int CMD_SERVICE_ON = 1;
    private static final int CMD_SERVICE_OFF = 2;
    private static final int CMD_PROTECTION_ON = 3;
    private static final int CMD_PROTECTION_OFF = 4;
    private static final int CMD_SEARCH_ON = 5;
    private static final int CMD_SEARCH_OFF = 6;
    private static final int CMD_ANXIETY_ON = 7;
    private static final int CMD_ANXIETY_OFF = 8;
    private static final int CMD_SIREN_ON = 9;
    private static final int CMD_SIREN_OFF = 10;
    private static final int CMD_TASK_LIST = 12;
    private static final int CMD_EVENT_COUNT = 13;
    private static final int CMD_EVENTS = 14;
    private static final int CMD_NOTIFICATION_SETTINGS = 15;
    private static final int CMD_LOCATION = 19;
    private static final int CMD_MALFUNCTION_DIAGNOSTIC = 28;
    private static final int CMD_MALFUNCTION_CLEAR = 29;
    private static final int CMD_USER_SETTINGS = 21;
    private static final int CMD_HEATER_START = 42;
    private static final int CMD_HEATER_STOP = 43;
    private static final int CMD_HEATER_CONTINUE = 44;
    private static final int CMD_ENGINE_START = 46;
    private static final int CMD_ENGINE_STOP = 47;
    private static final int CMD_TRUNK_OPEN = 60;
    private static final int CMD_ENGINE_BLOCKING_ON = 63;
    private static final int CMD_ENGINE_BLOCKING_OFF = 64;
    private static final int CMD_TRUNK_CLOSE = 65;
    private static final int CMD_ROAMING_FLAGS = 0x90;
    private static final int CMD_LANGUAGE = 0x91;
    private static final int CMD_DATE_TIME = 0xF1;
    private static final int CMD_HEATER_OFF = 0xF2;
    private static final int CMD_ENGINE_OFF = 0xF3;
    private static final int CMD_ENGINE_START_THRESHOLDS = 0xF4;
    private static final int CMD_FUEL_TANK_CAPACITY = 0xF5;
    private static final int CMD_CLIMATE_SYSTEM_OFF = 0xF6;
    private static final int CMD_USER_NOTIFICATION = 0xF7;
    private static final int CMD_SENSOR_SETTINGS = 0xF8;
    private static final int CMD_NOTIFICATION = 0xFB;
    private static final int CMD_TASK_CREATE = 0xFC;
    private static final int CMD_TASK_UPDATE = 0xFD;
    private static final int CMD_TASK_DELETE = 0xFE;

    private static ServiceProvider instance;

    public interface OnCloseSession {
        void onSessionClosed();
    }

    private ServiceProvider(Context context) {
        super(context);
    }

    public static synchronized ServiceProvider getInstance() {
        if (instance == null) {
            instance = new ServiceProvider(GhostApp.getAppContext());
        }
        return instance;
    }

    /**
     * States 1 (session created) and 3 (device connected) count as an open session.
     */
    public boolean isSessionOpened() {
        return isConnected() && (connectionState == 1 || connectionState == 3);
    }

    /**
     * Opens a fresh link and sends the current profile's auth string. The server answers with the
     * session key (0xC2, message 3).
     */
    @Override
    public void connect() {
        Profile profile = ProfileMgr.getCurrentProfile();
        // A car being registered has no auth string yet: its registration link is left as it is.
        if (profile.getAuthPath() == null) return;
        disconnect();
        Logger.debug("sendAuthRequest");
        sendFrame(FRAME_AUTH_REQ, profile.getAuthPath().getBytes());
    }

    public void refreshConnection() {
        connect();
    }

    /**
     * The 5 s watchdog found no traffic: a ping keeps the link alive.
     */
    public void onTimeout() {
        sendFrame(FRAME_DATA_NOCR, new byte[]{HLP_PING});
    }

    /**
     * The task layout depends on the software version, so the list is fetched once it is known.
     */
    public void onSoftwareVersionReceived() {
        TaskManager.reset();
        requestTaskList();
    }

    public void onSmsEnabled() {
        closeSession(true, null);
    }

    /**
     * Sends the close request, then (after it is written) drops the link if disconnectAfter is
     * set and calls listener. Without a link only those two steps run.
     */
    public void sendCloseSessionRequest(final boolean disconnectAfter, final OnCloseSession listener) {
        if (!isConnected()) {
            if (disconnectAfter) {
                disconnect();
            }
            if (listener != null) {
                listener.onSessionClosed();
            }
            return;
        }
        sendFrameWithCallback(FRAME_CLOSE_SESSION_REQ, new byte[]{}, new TCPClient.OnMessageSend() {
            @Override
            public void onSent(byte[] message) {
                if (disconnectAfter) {
                    disconnect();
                }
                if (listener != null) {
                    listener.onSessionClosed();
                }
            }
        });
    }

    public void closeSession(boolean disconnectAfter, OnCloseSession listener) {
        sendCloseSessionRequest(disconnectAfter, listener);
    }

    public void disconnect(boolean disconnectAfter, OnCloseSession listener) {
        closeSession(disconnectAfter, listener);
    }

    /**
     * Suspending closes the session; resuming opens it again.
     */
    public void setSuspendedAsync(boolean suspended, OnCloseSession listener) {
        if (suspended) {
            closeSession(true, listener);
        } else {
            connect();
        }
    }

    public void sendOprRequestInit(String phoneNumber, String accessCode) {
        sendRegistrationRequest(REGISTRATION_INIT, REGISTRATION_BY_SMS, phoneNumber, accessCode);
    }

    public void sendOprRequestAdd(String phoneNumber, String accessCode) {
        sendRegistrationRequest(REGISTRATION_ADD, REGISTRATION_BY_SMS, phoneNumber, accessCode);
    }

    public void sendRegistrationSms(String phoneNumber, String accessCode) {
        sendRegistrationRequest(REGISTRATION_INIT, REGISTRATION_BY_SMS, phoneNumber, accessCode);
    }

    public void startRegistrationCall(String phoneNumber, String accessCode) {
        sendRegistrationRequest(REGISTRATION_ADD, REGISTRATION_BY_CALL, phoneNumber, accessCode);
    }

    /**
     * Frame: [kind][how the device is reached][access code, 4 bytes LE][device phone number]. The
     * device checks the code; it is also the seed that decrypts the secret the registration returns
     * (0xC1).
     */
    private void sendRegistrationRequest(byte kind, byte method, String phoneNumber, String accessCode) {
        disconnect();
        keySeed = Integer.parseInt(accessCode);
        registered = false;
        authStepCount = 0;
        byte[] phone = phoneNumber.getBytes();
        byte[] data = new byte[phone.length + 6];
        data[0] = kind;
        data[1] = method;
        System.arraycopy(AppHelper.intToLeBytes(keySeed), 0, data, 2, 4);
        System.arraycopy(phone, 0, data, 6, phone.length);
        sendFrame(FRAME_REGISTRATION_REQ, data);
    }

    /**
     * data: year - 2000, month, day, hour, minute and a sync byte. showProgress opens the loading
     * dialog that the date/time screen closes on this command's finish.
     */
    public void setDateTime(byte[] data, boolean showProgress) {
        if (showProgress) {
            MainActivity.clearLoadingMessage();
        }
        sendCommand(CMD_DATE_TIME, data);
    }

    public void sendDateTime(byte[] data, boolean showProgress) {
        setDateTime(data, showProgress);
    }

    public void setLanguage(byte language) {
        sendCommand(CMD_LANGUAGE, new byte[]{language});
    }

    public void setRoamingFlags(byte flags) {
        MainActivity.clearLoadingMessage();
        sendCommand(CMD_ROAMING_FLAGS, new byte[]{flags});
    }

    public void setResolutionSiren(boolean enabled) {
        setSirenEnabled(enabled);
    }

    public void requestTaskList() {
        sendCommand(CMD_TASK_LIST, null);
    }

    public void readTasks() {
        requestTaskList();
    }

    public void sendRequests() {
        requestTaskList();
    }

    public void requestUserSettings(byte user) {
        ProfileMgr.getCurrentProfile().setNotificationProfileSettingsNotReceived();
        sendCommand(CMD_USER_SETTINGS, new byte[]{user});
    }

    public void requestSensorSettings(byte item) {
        ProfileMgr.getCurrentProfile().setNotificationSensorSettingsNotReceived(false);
        sendCommand(CMD_NOTIFICATION_SETTINGS, new byte[]{item});
    }

    public void requestCustomSettings() {
        ProfileMgr.getCurrentProfile().setNotificationSensorSettingsNotReceived(true);
        sendCommand(CMD_NOTIFICATION_SETTINGS, null);
    }

    /**
     * phoneNumber is 7 bytes, two digits a byte with 0xF filling; null leaves the number empty.
     */
    public void saveUserNotification(byte user, byte profile, byte[] phoneNumber) {
        byte[] data = new byte[9];
        data[0] = user;
        data[1] = profile;
        for (int i = 0; i < 7; i++) {
            data[2 + i] = phoneNumber != null ? phoneNumber[i] : (byte) 0xFF;
        }
        MainActivity.clearLoadingMessage();
        sendCommand(CMD_USER_NOTIFICATION, data);
    }

    /**
     * The notification bytes have the layout NotificationReceiver reads: id; bit 0 enabled, bit 1
     * alarm, bits 2-4 profile; bits 2-4 zone, bits 5-7 level.
     */
    public void saveNotification(byte user, Notification notification) {
        byte flags = (byte) ((notification.enabled ? 1 : 0) | (notification.alarm & 0x1) << 1 | (notification.profile & 0x7) << 2);
        byte levels = (byte) ((notification.zone & 0x7) << 2 | (notification.level & 0x7) << 5);
        MainActivity.clearLoadingMessage();
        sendCommand(CMD_NOTIFICATION, new byte[]{user, notification.id, flags, levels});
    }

    public void sendGetEvents(short index, short count) {
        ByteBuffer data = ByteBuffer.allocate(4);
        data.order(ByteOrder.LITTLE_ENDIAN);
        data.putShort(index);
        data.putShort(count);
        sendCommand(CMD_EVENTS, data.array());
    }

    public void sendGetEventCount() {
        sendCommand(CMD_EVENT_COUNT, null);
    }

    /**
     * Hands a finished command's result to okListener when it is 0, else to errorListener.
     */
    private Listener resultListener(final Listener okListener, final Listener errorListener) {
        return new Listener() {
            @Override
            public boolean onResult(int result) {
                Listener listener = result == 0 ? okListener : errorListener;
                return listener != null && listener.onResult(result);
            }
        };
    }

    // The task and settings commands open the loading overlay, as setDateTime does: the screens
    // close it once the car's state confirms the change, and a refusal shows there.
    @Override
    public void deleteTask(int queueIndex, Listener okListener, Listener errorListener, boolean moreToDelete) {
        MainActivity.clearLoadingMessage();
        sendCommandWithListener(CMD_TASK_DELETE, new byte[]{(byte) queueIndex, (byte) (moreToDelete ? 1 : 0)}, resultListener(okListener, errorListener));
    }

    @Override
    public void createTask(Task task, Listener okListener, Listener errorListener) {
        MainActivity.clearLoadingMessage();
        sendCommandWithListener(CMD_TASK_CREATE, task.toBytes(), resultListener(okListener, errorListener));
    }

    @Override
    public void updateTask(Task task, Listener okListener, Listener errorListener) {
        MainActivity.clearLoadingMessage();
        sendCommandWithListener(CMD_TASK_UPDATE, task.toBytes(), resultListener(okListener, errorListener));
    }

    @Override
    public void sendFuelTankCapacity(int capacity) {
        MainActivity.clearLoadingMessage();
        sendCommand(CMD_FUEL_TANK_CAPACITY, new byte[]{(byte) capacity});
    }

    @Override
    public void startHeater() {
        sendCommand(CMD_HEATER_START, null);
    }

    @Override
    public void stopHeater() {
        sendCommand(CMD_HEATER_STOP, null);
    }

    @Override
    public void continueHeater() {
        sendCommand(CMD_HEATER_CONTINUE, null);
    }

    @Override
    public void protectionOn() {
        sendCommand(CMD_PROTECTION_ON, null);
    }

    @Override
    public void protectionOff() {
        sendCommand(CMD_PROTECTION_OFF, null);
    }

    @Override
    public void startEngine() {
        sendCommand(CMD_ENGINE_START, null);
    }

    @Override
    public void stopEngine() {
        sendCommand(CMD_ENGINE_STOP, null);
    }

    /**
     * Service mode needs the PUK code: the attention dialog leads to the code screen, whose Send
     * calls setServiceModeWithCode.
     */
    @Override
    public void setServiceMode(boolean enabled) {
        EnterPukCodeFragment.showAttentionDialog(enabled);
    }

    @Override
    public void setSearchMode(boolean enabled) {
        sendCommand(enabled ? CMD_SEARCH_ON : CMD_SEARCH_OFF, null);
    }

    @Override
    public void setSirenEnabled(boolean enabled) {
        sendCommand(enabled ? CMD_SIREN_ON : CMD_SIREN_OFF, null);
    }

    @Override
    public void setEngineBlocking(boolean enabled) {
        sendCommand(enabled ? CMD_ENGINE_BLOCKING_ON : CMD_ENGINE_BLOCKING_OFF, null);
    }

    @Override
    public void setAnxiety(boolean enabled) {
        sendCommand(enabled ? CMD_ANXIETY_ON : CMD_ANXIETY_OFF, null);
    }

    @Override
    public void setTrunkOpen(boolean open) {
        sendCommand(open ? CMD_TRUNK_OPEN : CMD_TRUNK_CLOSE, null);
    }

    /**
     * Service mode with the PUK code: [code low][code high][distance mode].
     */
    @Override
    public void setServiceModeWithCode(boolean enable, int code, int mode, Listener listener) {
        byte[] data = new byte[]{(byte) (code & 0xFF), (byte) (code >> 8 & 0xFF), (byte) mode};
        sendCommandWithListener(enable ? CMD_SERVICE_ON : CMD_SERVICE_OFF, data, listener);
    }

    @Override
    public void sendEngineOffCommand(byte[] command) {
        MainActivity.clearLoadingMessage();
        sendCommand(CMD_ENGINE_OFF, command);
    }

    @Override
    public void setHeaterOffParameters(byte[] parameters) {
        MainActivity.clearLoadingMessage();
        sendCommand(CMD_HEATER_OFF, parameters);
    }

    @Override
    public void sendEngineStartThresholds(byte[] data) {
        MainActivity.clearLoadingMessage();
        sendCommand(CMD_ENGINE_START_THRESHOLDS, data);
    }

    @Override
    public void sendClimateSystemOffMode(byte[] data) {
        sendCommand(CMD_CLIMATE_SYSTEM_OFF, data);
    }

    /**
     * [sensor number][values[0]][values[1]]; sensors are numbered impact 0, lean/move 1, add1 2,
     * add2 3.
     */
    private void sendSensorSettings(int sensor, byte[] values) {
        MainActivity.clearLoadingMessage();
        sendCommand(CMD_SENSOR_SETTINGS, new byte[]{(byte) sensor, values[0], values[1]});
    }

    @Override
    public void setImpactSensors(byte[] values) {
        sendSensorSettings(0, values);
    }

    @Override
    public void setLeanMoveSensors(byte[] values) {
        sendSensorSettings(1, values);
    }

    @Override
    public void setAdd1Sensors(byte[] values) {
        sendSensorSettings(2, values);
    }

    @Override
    public void setAdd2Sensors(byte[] values) {
        sendSensorSettings(3, values);
    }

    @Override
    public void requestLocation() {
        sendCommand(CMD_LOCATION, null);
    }

    /**
     * The same request with 1: the device takes a fix from the base stations now.
     */
    @Override
    public void requestManualCoordinates() {
        sendCommand(CMD_LOCATION, new byte[]{1});
    }

    /**
     * The car runs its OBD-II diagnostic and answers with the codes (HLP 28, compound data 1).
     */
    @Override
    public void startMalfunctionDiagnostic() {
        sendCommand(CMD_MALFUNCTION_DIAGNOSTIC, null);
    }

    /**
     * The car clears its codes and answers with the emptied list (HLP 28).
     */
    @Override
    public void startMalfunctionClear() {
        sendCommand(CMD_MALFUNCTION_CLEAR, null);
    }

    // ========== Declared by BaseProvider, called nowhere: nothing to send ========== //

    @Override
    public void setFlagP(boolean value) {
    }

    @Override
    public void handleResponseI(byte[] data) {
    }

    @Override
    public void writeDataQ(byte[] data) {
    }

    @Override
    public void sendRawD(byte[] data) {
    }

    @Override
    public void sendPacketD(byte[] data) {
    }

    @Override
    public void sendPacketF(byte[] data) {
    }

    @Override
    public void sendCommandY(byte[] data) {
    }
}
