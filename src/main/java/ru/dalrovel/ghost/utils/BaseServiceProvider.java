/*
 * Runs the client side of a framed TCP protocol with the LLID server: it builds outgoing frames,
 * checks and decodes incoming ones, and passes the results to the current profile and to local
 * broadcasts for the UI. Commands go through sendCommandWithListener, which pads the payload, adds
 * a CRC16 and encrypts it with a key built from the stored 24-byte secret and the session key.
 * sendFrameWithCallback then wraps the bytes in a type/length/CRC8 frame and creates the TCPClient
 * when needed. Incoming bytes reach processFrame through onReceived; it checks the CRC8,
 * dispatches on the frame type and, for data frames, on a sub-type byte to one parser per state
 * block. Several values carry over from frame to frame: connectionState, the session key, the auth
 * and secret strings, the listener map, the fragment buffer and the base-station list.
 */
package ru.dalrovel.ghost.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import util.log.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.dalrovel.ghost.Config;
import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.logs.Event;
import ru.dalrovel.ghost.model.DateTime;
import ru.dalrovel.ghost.model.NotificationProfile;
import ru.dalrovel.ghost.model.NotificationTelephoneNumber;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.Software2Version;
import ru.dalrovel.ghost.model.SoftwareVersion;
import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.model.StateAllServiceSystem;
import ru.dalrovel.ghost.model.StateAllServiceSystem2;
import ru.dalrovel.ghost.model.StateCarAlarm;
import ru.dalrovel.ghost.model.StateExtendedSettingsSystem;
import ru.dalrovel.ghost.model.StateGSM;
import ru.dalrovel.ghost.model.StateSensors;
import ru.dalrovel.ghost.model.StateSerialNumber;
import ru.dalrovel.ghost.model.StateService;
import ru.dalrovel.ghost.model.StateService2;
import ru.dalrovel.ghost.model.StateService3;
import ru.dalrovel.ghost.model.StateService4;
import ru.dalrovel.ghost.model.StateSystem;
import ru.dalrovel.ghost.model.StateSystem2;
import ru.dalrovel.ghost.model.TaskManager;
import ru.dalrovel.ghost.tabs.DebugFragment;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.jsonrpc.LocationServiceDataSource;
import ru.dalrovel.ghost.utils.jsonrpc.LocationServiceRepository;
import ru.dalrovel.ghost.utils.jsonrpc.entity.DMSLat;
import ru.dalrovel.ghost.utils.jsonrpc.entity.DMSLon;
import ru.dalrovel.ghost.utils.jsonrpc.entity.response.GetLocationResponse;
import ru.dalrovel.ghost.utils.reciver.DateTimeReceiver;
import ru.dalrovel.ghost.utils.reciver.LabelAndpLineVersionReceiver;
import ru.dalrovel.ghost.utils.reciver.LoaderAndCBPBVersionReceiver;
import ru.dalrovel.ghost.utils.reciver.NotificationProfileReceiver;
import ru.dalrovel.ghost.utils.reciver.NotificationReceiver;
import ru.dalrovel.ghost.utils.reciver.NotificationTelephoneNumberReceiver;
import ru.dalrovel.ghost.utils.reciver.PPOAndCANDRIVERVersionReceiver;
import ru.dalrovel.ghost.utils.reciver.SerialNumberReceiver;
import ru.dalrovel.ghost.utils.reciver.ShockSensorAnd_reserved_Receiver;
import ru.dalrovel.ghost.utils.reciver.SoftwareVersionReceiver;
import ru.dalrovel.ghost.utils.reciver.StateAllServiceSystem2Receiver;
import ru.dalrovel.ghost.utils.reciver.StateAllServiceSystemReceiver;
import ru.dalrovel.ghost.utils.reciver.StateCarAlarmReceiver;
import ru.dalrovel.ghost.utils.reciver.StateExtendedSettingsSystemReceiver;
import ru.dalrovel.ghost.utils.reciver.StateGSMReceiver;
import ru.dalrovel.ghost.utils.reciver.StateSensorsReceiver;
import ru.dalrovel.ghost.utils.reciver.StateService2Receiver;
import ru.dalrovel.ghost.utils.reciver.StateService3Receiver;
import ru.dalrovel.ghost.utils.reciver.StateService4Receiver;
import ru.dalrovel.ghost.utils.reciver.StateServiceReceiver;
import ru.dalrovel.ghost.utils.reciver.StateSystem2Receiver;
import ru.dalrovel.ghost.utils.reciver.StateSystemReceiver;
import ru.dalrovel.ghost.utils.reciver.TaskManagerReceiver;

/**
 * Base class handling TCP communication with the LLID server
 */
public class BaseServiceProvider implements TCPClient.OnMessageReceived {

    /**
     * Starts from the Config-based defaults; the constructor and every new TCPClient in
     * sendFrameWithCallback replace host and port with the values from Prefs.
     */
    public static String serverHost = getServerHost();

    public static int serverPort = getServerPort();

    /**
     * One XTEACrypter serves as key hash, block cipher and CRC16 source for every crypto step in
     * this class.
     */
    protected XTEACrypter cipher;

    private TCPClient client;
    protected Context context;

    /**
     * Set by each sendCommandWithListener call; processing and finish reports whose first byte
     * differs from it are dropped, so only the most recent command gets a reply.
     */
    protected byte lastCommandType;
    protected String authString;
    protected String secretPass;
    /**
     * Refreshed both when a frame is sent and when one is received.
     */
    protected long lastReceiveTime;
    /**
     * The four session-key bytes in the reverse of their wire order; encryptWithSessionKey
     * reverses them again, so the key material ends up in wire order.
     */
    protected byte[] sessionKey;
    protected int sessionKeyValue;
    /**
     * Seed whose little-endian bytes are hashed into the key that decryptSecPass uses on the
     * secret-password frame.
     */
    protected int keySeed;
    protected int reservedCounter;

    /**
     * Counts the auth-pass and secret-pass frames received; when it reaches 2, processFrame sends
     * a 0x81 frame and resets it, so the two frames may arrive in either order.
     */
    protected int authStepCount = 0;
    /**
     * Set once both auth frames have arrived; the next closed state (0) broadcasts the credentials
     * and clears it.
     */
    protected boolean needsSessionReset = false;
    /**
     * Last state byte reported by a 0xC0 frame; disconnect sets it back to 0.
     */
    protected int connectionState = 0;
    protected boolean registered = false;

    /**
     * Keyed by the command type cast to a byte, so both append and lookup must use the same cast;
     * the map is the lock shared by the sending and receiving paths.
     */
    SparseArray<Listener> pendingListeners = new SparseArray<>();
    /**
     * Boxed short that goes into the first two bytes of each command in little-endian order;
     * incrementing past 32767 wraps to -32768.
     */
    private Short sequenceNumber = 0;
    protected static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Collects compound-data fragments between the first and the last fragment; null when no
     * collection is in progress.
     */
    ByteBuffer compoundBuffer = null;
    /**
     * Survives across MonitoringLbs frames so that stations sent in separate frames can be
     * gathered into one location request.
     */
    private List<BaseStation> baseStations;
    private LocationServiceRepository locationRepository;

    /**
     * The Prefs values replace the static defaults at once, so a provider built after the settings
     * change uses the new endpoint.
     */
    public BaseServiceProvider(Context context) {
        this.context = context;
        serverHost = Prefs.getServerHost();
        serverPort = Prefs.getServerPort();
        cipher = new XTEACrypter();
    }

    /**
     * Parse date and time state
     */
    private void parseDateTime(byte[] data) {
        // Each state parser follows one pattern: an anonymous receiver parses the bytes and calls
        // get with the decoded object, which is stored in the current profile before observers are
        // notified. A current profile must exist, as these callbacks do not check for null.
        DateTimeReceiver cDateTimeReceiver = new DateTimeReceiver() {
            @Override
            public void get(Object state) {
                ProfileMgr.getCurrentProfile().setDateTime((DateTime) state);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        };
        cDateTimeReceiver.parse(data);
    }

    /**
     * Parse GSM state
     */
    private void parseGsm(byte[] data) {
        StateGSMReceiver cStateGSMReceiver = new StateGSMReceiver() {
            @Override
            public void get(Object state) {
                ProfileMgr.getCurrentProfile().setStateGSM((StateGSM) state);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        };
        cStateGSMReceiver.parse(data);
    }

    /**
     * Parse car alarm state
     */
    private void parseCarAlarm(byte[] data) {
        StateCarAlarmReceiver cStateCarAlarmReceiver = new StateCarAlarmReceiver() {
            @Override
            public void get(Object state) {
                ProfileMgr.getCurrentProfile().setStateCarAlarm((StateCarAlarm) state);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        };
        cStateCarAlarmReceiver.parse(data);
    }

    /**
     * Parse state service 3
     */
    private void parseStateService3(byte[] data, int length) {
        StateService3Receiver cStateService3Receiver = new StateService3Receiver() {
            @Override
            public void get(Object state) {
                ProfileMgr.getCurrentProfile().setStateService3((StateService3) state);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        };
        cStateService3Receiver.parse(data);
    }

    /**
     * Parse state service 4
     */
    private void parseStateService4(byte[] data, int length) {
        StateService4Receiver cStateService4Receiver = new StateService4Receiver() {
            @Override
            public void get(Object state) {
                ProfileMgr.getCurrentProfile().setStateService4((StateService4) state);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        };
        cStateService4Receiver.parse(data);
    }

    /**
     * Passes debug data to the debug screen
     */
    private void parseDebug(byte[] data) {
        try {
            // Bytes 0, 1, 2 and 7 are read by absolute index, so a frame shorter than eight bytes
            // throws; the exception is logged and the debug screen gets nothing.
            ByteBuffer wrapper = ByteBuffer.wrap(data);
            wrapper.order(ByteOrder.LITTLE_ENDIAN);
            byte port = (byte) (wrapper.get(0) & 0xFF);
            byte direction = (byte) (wrapper.get(1) & 0xFF);
            byte status = (byte) (wrapper.get(2) & 0xFF);
            byte value = (byte) (wrapper.get(7) & 0xFF);
            DebugFragment.appendLog(value, port, direction, status);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Handle compound data frame
     */
    private void handleCompoundData(byte[] data, int length) {
        try {
            ByteBuffer wrapper = ByteBuffer.wrap(data);
            // Only compound id 1 is assembled; frames with any other id are ignored whole.
            byte compoundId = (byte) (wrapper.get(0) & 0xFF);
            if (compoundId == 1) {
                byte fragment = (byte) (wrapper.get(1) & 0xFF);
                // Byte 1 is the fragment number: 1 discards any partial collection and starts
                // anew, 4 completes it, and other values only append. A fragment that arrives with
                // no collection open also starts a fresh 400-byte buffer.
                if (fragment == 1) {
                    compoundBuffer = null;
                }
                if (compoundBuffer == null) {
                    compoundBuffer = ByteBuffer.allocate(400);
                }
                wrapper.order(ByteOrder.LITTLE_ENDIAN);
                // Copies from index 2 for length minus 3 bytes, leaving out the id byte, the
                // fragment byte and the final byte. A 20-byte fragment, for example, adds 17
                // bytes.
                compoundBuffer.put(data, 2, data.length - 3);
                // After the last fragment the buffer is passed on with its position at the end of
                // the written data, and is then dropped, so the next collection starts empty.
                if (fragment == 4) {
                    handleCompound(compoundId, compoundBuffer);
                    compoundBuffer = null;
                }
            }
        } catch (Exception e) {
            // Covers an overflow of the 400-byte buffer or a fragment too short to read; the
            // partial collection is discarded so the next first fragment starts clean.
            Logger.error(e);
            compoundBuffer = null;
        }
    }

    /**
     * Updates state after all compound fragments are received
     */
    private void handleCompound(byte compoundId, ByteBuffer buffer) {
        // Only id 1 feeds the malfunction manager, but profile observers are notified for any id.
        if (compoundId == 1) {
            ProfileMgr.getCurrentProfile().getCarMalfunctionManager().parse(buffer);
        }
        ProfileMgr.getCurrentProfile().notifyStateSystemChange();
    }

    /**
     * Selects one of two built-in endpoints through Config.useAlternateServer. Its result only
     * gives the static fields their first value.
     */
    public static String getServerHost() {
        return Config.useAlternateServer ? "203.0.113.1" : "server.example";
    }

    public static int getServerPort() {
        return Config.useAlternateServer ? 34002 : 34001;
    }

    private void parseEvent(byte[] data, int length) {
        Logger.debug("OP ");
        logHex("parseEventsLog", data);
        // The whole data block goes to Event and is broadcast as message 127 with the Event as its
        // attachment.
        Event cEvent = new Event(data);
        Logger.debug(cEvent.toString());
        broadcastEvent(cEvent);
    }

    private void parseEventsCount(byte[] data, int length) {
        // Only the first two bytes are read, as a little-endian signed short; bytes 0x05 0x01, for
        // example, give 261, which is broadcast as message 128.
        byte[] buffer = new byte[2];
        System.arraycopy(data, 0, buffer, 0, 2);
        ByteBuffer wrapper = ByteBuffer.wrap(buffer);
        wrapper.order(ByteOrder.LITTLE_ENDIAN);
        short count = wrapper.getShort();
        Logger.debug("EC: " + count);
        logHex("EVENTS COUNT", data);
        broadcastLogCode(count);
    }

    private void parseExtendedSettings(byte[] data) {
        // The settings block is stored first because the check that follows reads the profile
        // state it may have changed.
        new StateExtendedSettingsSystemReceiver() {
            @Override
            public void get(Object o) {
                ProfileMgr.getCurrentProfile().setStateExtendedSettingsSystem((StateExtendedSettingsSystem) o);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        }.parse(data);

        // When the profile asks for manual LBS requests, the profile's stored coordinates are
        // rebroadcast as message 214 instead of waiting for a GPS frame.
        if (ProfileMgr.getCurrentProfile().mustUseLBSManualRequest()) {
            broadcastLocation(214, ProfileMgr.getCurrentProfile().getLat(), ProfileMgr.getCurrentProfile().getLon());
        }
    }

    private void parseStateService2(byte[] data, int length) {
        new StateService2Receiver() {
            @Override
            public void get(Object o) {
                ProfileMgr.getCurrentProfile().setStateService2((StateService2) o);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        }.parse(data);
    }

    private void parseStateService(byte[] data, int length) {
        new StateServiceReceiver() {
            @Override
            public void get(Object o) {
                ProfileMgr.getCurrentProfile().setStateService((StateService) o);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        }.parse(data);
    }

    private void parseGps(byte[] data) {
        // Two groups of relative reads consume bytes 0–9: degrees, minutes, a little-endian short
        // minute fraction and a hemisphere byte, first for latitude and then for longitude.
        ByteBuffer wrapper = ByteBuffer.wrap(data);
        wrapper.order(ByteOrder.LITTLE_ENDIAN);

        double lat = parseCoordinate(wrapper.get(), wrapper.get(), wrapper.getShort(), wrapper.get());
        double lon = parseCoordinate(wrapper.get(), wrapper.get(), wrapper.getShort(), wrapper.get());

        // These reads use absolute indexes and do not move the buffer position, so they may look
        // again at bytes the coordinate reads already consumed.
        short latDegreesUnsigned = (short) (wrapper.get(0x00) & 0xff);
        short lonDegreesUnsigned = (short) (wrapper.get(0x05) & 0xff);
        short horizontalPrecision = (short) (wrapper.get(0x09) & 0xff);
        byte coordSource = (byte) (wrapper.get(0x0A) & 0x01);
        // The three branches cover every case between them: a set low bit of byte 10 gives mode 1;
        // otherwise mode 2 needs byte 9 non-zero with latitude degrees up to 90 and longitude
        // degrees up to 180, and anything else gives mode 3.
        if (coordSource == 1) {
            MainActivity.lbsMode = 1;
        } else if (coordSource == 0 && horizontalPrecision != 0 && latDegreesUnsigned <= 90 && lonDegreesUnsigned <= 180) {
            MainActivity.lbsMode = 2;
        } else if (coordSource == 0 && (horizontalPrecision == 0 || latDegreesUnsigned > 90 || lonDegreesUnsigned > 180)) {
            MainActivity.lbsMode = 3;
        }

        Logger.debug("GPS: state=" + MainActivity.lbsMode + " lat:" + lat + " lon:" + lon);

        broadcastLocation(214, lat, lon);
    }

    /**
     * Builds decimal degrees as degrees plus minutes/60, reading each part as unsigned. For
     * example degrees 55, minutes 45 and fraction 1234 give 45.1234 minutes and about 55.752057,
     * made negative when the hemisphere byte is 2 or 3.
     */
    private double parseCoordinate(byte degrees, byte minutes, short minutesFraction, byte hemisphere) {
        String sign = "";

        if (hemisphere == 2 || hemisphere == 3) {
            sign += "-";
        }
        // The fraction is an unsigned count of ten-thousandths of a minute, so 0xFFFF gives 6.5535
        // minutes, not a negative value.
        float minutesFractionFloat = (minutesFraction & 0xFFFF) / 10000.0f;
        float minutesAll = (minutes & 0xFF) + minutesFractionFloat;

        // The sign is added as text and the string is parsed back, so results that are computed in
        // float carry float rounding into the double.
        return Double.parseDouble(sign + ((degrees & 0xFF) + minutesAll / 60.0f));
    }

    /**
     * Notifying main activity about connection state changes
     */
    void notifyMainActivity(int state1, int state2) {
        // The activity is reached through a static field; while it is null the state change is
        // dropped, not queued.
        MainActivity mainActivity = MainActivity.instance;
        if (mainActivity == null) {
            return;
        }
        mainActivity.onConnectionStateChanged(state1, state2);
    }

    /**
     * Reacts to the current connection state
     */
    private void handleConnectionState() {
        // State 0 tears the connection down, and only state 7 changes a field; values with no
        // case, 2 among them, do nothing.
        switch (connectionState) {
            case 0:
                Logger.debug("S_CLOSED");
                disconnect();
                // Credentials gathered during the auth exchange are broadcast only once the server
                // has closed the session, and only once per exchange.
                if (needsSessionReset) {
                    broadcastSecPass();
                    needsSessionReset = false;
                }
                break;
            case 1:
                Logger.debug("S_CREATED - \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u043e\u0432\u0430\u043d\u044b \u0438 \u0441\u0435\u0441\u0441\u0438\u044f \u0441\u043e\u0437\u0434\u0430\u043d\u0430");
                break;
            case 3:
                Logger.debug("S_FULL_CONNECTED");
                break;
            case 4:
                Logger.debug("S_CRP_CREATED");
                break;
            case 5:
                Logger.debug("S_CRP_STARTED");
                break;
            case 6:
                Logger.debug("S_CRP_PASS_SENDED");
                break;
            case 7:
                Logger.debug("S_CRP_REGISTERED");
                registered = true;
                break;
        }
    }

    /**
     * Little-endian decoding of the first four bytes; {1, 2, 3, 4} gives 0x04030201. The array
     * needs at least four bytes.
     */
    protected int bytesToInt(byte[] bytes) {
        return ((bytes[0] & 0xFF)) |
                ((bytes[1] & 0xFF) << 8) |
                ((bytes[2] & 0xFF) << 16) |
                ((bytes[3] & 0xFF) << 24);
    }

    private void handleCommandFinish(byte[] data) {
        // Byte 0 is the command type and byte 1 the error code; a report for any command other
        // than the most recent one sent is ignored.
        byte commandType = data[0];
        if (commandType != lastCommandType) {
            return;
        }

        byte errorCode = data[1];

        // Message 6 always goes out with the error code and the command type, whether or not a
        // listener is waiting.
        broadcastIntTriple(6, errorCode, commandType);

        // A listener is removed before it is called, so it runs at most once per registration.
        // When it returns false, or when none is registered, the error code is broadcast as
        // message 7 for general handling.
        synchronized (pendingListeners) {
            Listener listener = pendingListeners.get(commandType);

            if (listener != null) {
                pendingListeners.remove(commandType);
                if (!listener.onResult(errorCode))
                    broadcastIntPair(7, errorCode);
            } else {
                broadcastIntPair(7, errorCode);
            }
        }
    }

    private void parseLoaderVersion(byte[] data) {
        new LoaderAndCBPBVersionReceiver() {
            @Override
            public void get(Object o) {
                ProfileMgr.getCurrentProfile().setLoaderAndCBRBVersion((Software2Version) o);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        }.parse(data);
    }

    private void parseShockSensorVersion(byte[] data) {
        new ShockSensorAnd_reserved_Receiver() {
            @Override
            public void get(Object o) {
                ProfileMgr.getCurrentProfile().setShockSensorAnd_reserved_Version((Software2Version) o);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        }.parse(data);
    }

    private void parseLabelAndpLineVersion(byte[] data) {
        new LabelAndpLineVersionReceiver() {
            @Override
            public void get(Object o) {
                ProfileMgr.getCurrentProfile().setLabelAndpLineVersion((Software2Version) o);

                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        }.parse(data);
    }

    private void parsePpoVersion(byte[] data) {
        new PPOAndCANDRIVERVersionReceiver() {
            @Override
            public void get(Object o) {
                ProfileMgr.getCurrentProfile().setPPOAndCANDRIVERVersion((Software2Version) o);

                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        }.parse(data);
    }

    private void parseSoftwareVersion(byte[] data) {
        new SoftwareVersionReceiver() {
            @Override
            public void get(Object o) {
                ProfileMgr.getCurrentProfile().setSoftwareVersion((SoftwareVersion) o);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        }.parse(data);
    }

    private void parseMonitoringLbs(byte[] data) {
        Logger.debug("MonitoringLbs");
        logHex("GHOSTL", data);
        BaseStation station = new BaseStation(data);
        // A station numbered 0 begins a new set, so a frame with any other number expects a list
        // already started by an earlier frame.
        if (station.getNumber() == 0) {
            baseStations = new ArrayList<>();
        }
        baseStations.add(station);
        Logger.debug("station: " + station.toString());
        // The location request goes out only when the list size matches the count carried by the
        // latest station, i.e. when the whole set has arrived.
        if (station.getCount() == baseStations.size()) {
            if (locationRepository == null) {
                locationRepository = LocationServiceRepository.createDefault();
            }

            // The receive-coordinates flag comes from the first station before filtering, so that
            // station's flag is used even if the filter drops it.
            boolean receiveCoord = false;
            if (baseStations.get(0) != null) {
                receiveCoord = baseStations.get(0).getReceiveCoord();
            }
            baseStations = filterValidStations(baseStations);
            locationRepository.getLocation(receiveCoord, baseStations, new LocationServiceDataSource.GetLocationCallback() {
                @Override
                public void onSuccess(GetLocationResponse location) {
                    byte[] data;
                    // The reply is packed as 11 bytes: five DMS bytes for latitude, five for
                    // longitude and a trailing 0xFF. When there is no geo point, ten zero bytes
                    // and 0x7F are sent instead.
                    if (location.getGeoPoint() != null) {
                        DMSLat cDMSLat = location.getGeoPoint().getLatitudeDms();
                        DMSLon cDMSLon = location.getGeoPoint().getLongitudeDms();
                        data = new byte[]{cDMSLat.getDegrees(), cDMSLat.getMinutes(), cDMSLat.getFractionLow(), cDMSLat.getFractionHigh(), cDMSLat.getHemisphere(),
                                cDMSLon.getDegrees(), cDMSLon.getMinutes(), cDMSLon.getFractionLow(), cDMSLon.getFractionHigh(), cDMSLon.getHemisphere(), (byte) 0xFF};
                    } else {
                        data = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x7F};
                    }
                    sendLocation(data);
                }

                @Override
                public void onError(int errorCode) {
                    Logger.debug("getLocation error: %d", errorCode);
                    AppHelper.showToast("Error: " + errorCode);
                }
            });
        }
    }

    private void parseNotificationProfile(byte[] data) {
        new NotificationProfileReceiver() {
            @Override
            public void get(Object o) {
                ProfileMgr.getCurrentProfile().setNotificationProfile((NotificationProfile) o);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        }.parse(data);
    }

    private void parseNotificationTelephone(byte[] data) {
        new NotificationTelephoneNumberReceiver() {
            @Override
            public void get(Object o) {
                ProfileMgr.getCurrentProfile().setNotificationTelephoneNumber((NotificationTelephoneNumber) o);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        }.parse(data);
    }

    private void parseAllServiceSystem2(byte[] data) {
        new StateAllServiceSystem2Receiver() {
            @Override
            public void get(Object o) {
                ProfileMgr.getCurrentProfile().setStateAllServiceSystem2((StateAllServiceSystem2) o);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        }.parse(data);
    }

    private void parseAllServiceSystem(byte[] data) {
        new StateAllServiceSystemReceiver() {
            @Override
            public void get(Object o) {
                ProfileMgr.getCurrentProfile().setStateAllServiceSystem((StateAllServiceSystem) o);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        }.parse(data);
    }

    public void parseBalance(byte[] data) {
        logHex("Balance bytes", data);
        ByteBuffer wrapper = ByteBuffer.wrap(data);
        wrapper.order(ByteOrder.LITTLE_ENDIAN);
        // The amount is a little-endian int in hundredths, formatted with two decimals in the
        // default locale; 12345, for example, becomes "123.45", or "123,45" under a locale with a
        // decimal comma.
        int intDollars = wrapper.getInt();
        String result = String.format("%.2f", intDollars / 100f);
        byte currencyId = wrapper.get();
        // Currency ids 0, 1, 2 and 4 append a localized suffix, while 3 and -1 (0xFF) replace the
        // whole text with "-". Any other id leaves the bare number.
        switch (currencyId) {
            case 0:
                result += " " + AppHelper.getStringResource("currency_dollars");
                break;
            case 1:
                result += " " + AppHelper.getStringResource("currency_hryvnia");
                break;
            case 2:
                result += " " + AppHelper.getStringResource("currency_roubles");
                break;
            case 4:
                result += " " + AppHelper.getStringResource("currency_euro_cents");
                break;
            case -1:
                result = "-";
                break;
            case 3:
                result = "-";
                break;
        }
        if (ProfileMgr.getCurrentProfile() != null) {
            ProfileMgr.getCurrentProfile().setBalanceReceived();
        }
        // The text is broadcast as message 213 whether or not a profile exists; only the profile
        // updates check for null.
        broadcastIntString(213, result);
        if (ProfileMgr.getCurrentProfile() != null) {
            ProfileMgr.getCurrentProfile().notifyStateSystemChange();
        }
    }

    private void parseTasks(byte[] data, int length) {

    }

    private void parseTask(byte[] data, int length) {
        // Decoded tasks are not stored here; the callback only broadcasts message 8 once the task
        // list has reached TaskManager.limit.
        TaskManagerReceiver cTaskManagerReceiver = new TaskManagerReceiver() {
            @Override
            public void get(Object state) {
                if (TaskManager.getTasks().size() == TaskManager.limit) {
                    broadcastCode(8);
                }
            }
        };
        cTaskManagerReceiver.parse(data);
    }

    private void parseNotification(byte[] data, int length) {
        NotificationReceiver cNotificationReceiver = new NotificationReceiver() {
            @Override
            public void get(Object state) {
            }
        };
        cNotificationReceiver.parse(data);
    }


    /**
     * Reads the 24-byte secret from the current profile's private file, "secpath" plus the profile
     * id, and falls back to "secpath1.dat" when no profile is set or its id is not positive.
     */
    private static byte[] loadSecPass() {
        byte[] secPass = new byte[24];
        String fileName = "secpath1.dat";

        if (ProfileMgr.getCurrentProfile() != null && ProfileMgr.getCurrentProfile().id > 0) {
            fileName = "secpath" + ProfileMgr.getCurrentProfile().id + ".dat";
        }

        try {
            FileInputStream fis = GhostApp.getAppContext().openFileInput(fileName);
            // A single read call is made; when the file is missing or a read fails, the error is
            // logged and the buffer keeps zeros in every unread byte.
            fis.read(secPass);
            fis.close();
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return secPass;
    }

    /**
     * Uses the same file naming as loadSecPass, so a secret saved under one profile is read back
     * only while that profile is current.
     */
    private static void saveSecPass(byte[] secPass) {
        String fileName = "secpath1.dat";
        if (ProfileMgr.getCurrentProfile() != null && ProfileMgr.getCurrentProfile().id > 0) {
            fileName = "secpath" + ProfileMgr.getCurrentProfile().id + ".dat";

        }
        try {
            FileOutputStream fos = GhostApp.getAppContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(secPass);
            fos.close();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Takes the profile id explicitly, so unlike load and save it never falls back to the
     * profile-1 file name.
     */
    public static void deleteSecPass(int profileId) {
        String fileName = "secpath" + profileId + ".dat";
        try {
            GhostApp.getAppContext().deleteFile(fileName);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Decrypts the first 24 bytes of pass in place as three 8-byte blocks, each with the key
     * hashed from the seed's little-endian bytes, and returns the same array.
     */
    protected byte[] decryptSecPass(byte[] pass, int seed) {
        int[] hash = cipher.hash(AppHelper.intToLeBytes(seed));
        byte[] data = new byte[8];
        System.arraycopy(pass, 0, data, 0, 8);
        cipher.decrypt(data, hash);
        System.arraycopy(data, 0, pass, 0, 8);
        System.arraycopy(pass, 8, data, 0, 8);
        cipher.decrypt(data, hash);
        System.arraycopy(data, 0, pass, 8, 8);
        System.arraycopy(pass, 16, data, 0, 8);
        cipher.decrypt(data, hash);
        System.arraycopy(data, 0, pass, 16, 8);
        return pass;
    }

    /**
     * CRC16 with a zero initial value over the first finalLen bytes of pdu.
     */
    private short computeCrc16(byte[] pdu, int finalLen) {
        return cipher.xCRC16((short) 0x0, pdu, 0, finalLen);
    }

    /**
     * Every broadcast helper sends a local, in-process Intent with the UI action and an integer
     * message code; they differ only in the extras attached.
     */
    private void broadcastCode(int message) {
        Logger.debug("Broadcasting message");
        Intent intent = new Intent(BCTags.uiIntentAction);
        intent.putExtra(BCTags.extraMessage, message);

        LocalBroadcastManager
                .getInstance(GhostApp.getAppContext())
                .sendBroadcast(intent);
    }

    private void broadcastLogCode(int count) {
        Logger.debug("Broadcasting message LOG");
        Intent intent = new Intent(BCTags.uiIntentAction);
        intent.putExtra(BCTags.extraMessage, 128);
        intent.putExtra(BCTags.extraAttach, count);

        LocalBroadcastManager
                .getInstance(GhostApp.getAppContext())
                .sendBroadcast(intent);
    }

    private void broadcastEvent(Event cEvent) {
        Logger.debug("Broadcasting message LOG");
        Intent intent = new Intent(BCTags.uiIntentAction);
        intent.putExtra(BCTags.extraMessage, 127);
        intent.putExtra(BCTags.extraAttach, cEvent);

        LocalBroadcastManager
                .getInstance(GhostApp.getAppContext())
                .sendBroadcast(intent);
    }

    /**
     * Carries both the auth string and the decrypted secret as extras under message code 1.
     */
    private void broadcastSecPass() {
        Logger.debug("Broadcasting message");
        Intent intent = new Intent(BCTags.uiIntentAction);
        intent.putExtra(BCTags.extraMessage, 1);
        intent.putExtra(BCTags.extraAuthPass, authString);
        intent.putExtra(BCTags.extraSecPass, secretPass);

        LocalBroadcastManager
                .getInstance(GhostApp.getAppContext())
                .sendBroadcast(intent);
    }

    private void broadcastIntString(int message, String text) {
        Logger.debug("Broadcasting message");
        Intent intent = new Intent(BCTags.uiIntentAction);
        intent.putExtra(BCTags.extraMessage, message);
        intent.putExtra(BCTags.extraAttach, text);

        LocalBroadcastManager
                .getInstance(GhostApp.getAppContext())
                .sendBroadcast(intent);
    }

    /**
     * Message 7 uses this helper to carry an error code that no listener handled.
     */
    private void broadcastIntPair(int message, int param) {
        Intent intent = new Intent(BCTags.uiIntentAction);
        intent.putExtra(BCTags.extraMessage, message);
        intent.putExtra(BCTags.extraParam, param);

        LocalBroadcastManager
                .getInstance(GhostApp.getAppContext())
                .sendBroadcast(intent);
    }

    /**
     * Always sends message code 666 with the decoded text and the command byte it belongs to.
     */
    private void broadcastStringMessage(String text, byte command) {
        Logger.debug("Broadcasting message LOG");
        Intent intent = new Intent(BCTags.uiIntentAction);
        intent.putExtra(BCTags.extraMessage, 666);
        intent.putExtra(BCTags.extraAttach, text);
        intent.putExtra(BCTags.extraCommand, command);

        LocalBroadcastManager
                .getInstance(GhostApp.getAppContext())
                .sendBroadcast(intent);
    }

    private void broadcastIntTriple(int message, int param1, int param2) {
        Intent intent = new Intent(BCTags.uiIntentAction);
        intent.putExtra(BCTags.extraMessage, message);
        intent.putExtra(BCTags.extraParam, param1);
        intent.putExtra(BCTags.extraParam2, param2);

        LocalBroadcastManager
                .getInstance(GhostApp.getAppContext())
                .sendBroadcast(intent);
    }

    /**
     * Latitude and longitude travel as double extras under the two parameter keys.
     */
    private void broadcastLocation(int message, double lat, double lon) {
        Intent intent = new Intent(BCTags.uiIntentAction);
        intent.putExtra(BCTags.extraMessage, message);
        intent.putExtra(BCTags.extraParam, lat);
        intent.putExtra(BCTags.extraParam2, lon);

        LocalBroadcastManager
                .getInstance(GhostApp.getAppContext())
                .sendBroadcast(intent);
    }

    protected void sendFrame(byte frameType, byte[] data) {
        sendFrameWithCallback(frameType, data, null);
    }

    /**
     * Frame layout: type byte, total-length byte, payload, then a CRC8 over everything before it.
     * A 16-byte payload, for example, gives a 19-byte frame with 19 in byte 1 and the CRC in byte
     * 18. The total length must fit in one byte.
     */
    protected void sendFrameWithCallback(byte frameType, byte[] data, TCPClient.OnMessageSend onSend) {
        lastReceiveTime = System.currentTimeMillis();

        int fullLen = data.length + 3;
        int crcLoc = fullLen - 1;
        byte[] pdu = new byte[fullLen];
        pdu[0] = frameType;
        pdu[1] = (byte) fullLen;

        System.arraycopy(data, 0, pdu, 2, data.length);
        pdu[crcLoc] = CRC8.compute(pdu, crcLoc);
        try {
            // The client is created lazily and replaced once stopped, so a send after a disconnect
            // reconnects to the endpoint currently stored in Prefs.
            if (client == null || client.isStopped()) {
                if (client != null)
                    Logger.debug("client.isClosed() %b", client.isStopped());
                else
                    Logger.debug("client is null");
                serverHost = Prefs.getServerHost();
                serverPort = Prefs.getServerPort();
                client = new TCPClient(serverHost, serverPort, this);
            }

            client.sendMessage(pdu, onSend);

            String frameName = "";
            if (frameType == -124) {
                frameName = "LLID_MA_DATA_NOCR";
            }
            Logger.debug("send tcp data: frameID=0x%02X %s data=%s, msg=%s", frameType, frameName, toHex(data), toHex(pdu));
        } catch (NullPointerException e) {
            Logger.error(e);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Requires sessionKey to be set by a session-key frame first. The key is the hash of 28 bytes:
     * the 24-byte stored secret followed by the session key in wire order. Only the first two
     * 8-byte blocks (16 bytes) are encrypted, in place.
     */
    protected byte[] encryptWithSessionKey(byte[] data) {
        byte[] secPass = loadSecPass();
        byte[] keySource = new byte[28];
        Logger.debug("securePAss L=" + secPass.length);

        System.arraycopy(secPass, 0, keySource, 0, secPass.length);
        // sessionKey holds the wire bytes reversed, so reading indexes 3 to 0 restores wire order;
        // wire bytes 01 02 03 04 land in keySource[24..27] as 01 02 03 04.
        keySource[24] = sessionKey[3];
        keySource[25] = sessionKey[2];
        keySource[26] = sessionKey[1];
        keySource[27] = sessionKey[0];

        int[] key = cipher.hash(keySource);

        byte[] block = new byte[8];

        System.arraycopy(data, 0, block, 0, 8);
        cipher.encrypt(block, key);
        System.arraycopy(block, 0, data, 0, 8);
        System.arraycopy(data, 8, block, 0, 8);
        cipher.encrypt(block, key);
        System.arraycopy(block, 0, data, 8, 8);
        return data;
    }

    public static void logHex(String tag, byte buffer[]) {
        Logger.debug(tag + " " + toHex(buffer));
    }

    /**
     * Two uppercase hex digits per byte, high nibble first; {0x0A, -1} gives "0AFF".
     */
    public static String toHex(byte[] bytes) {
        char[] buffer = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int unsignedByte = bytes[i] & 0xff;
            buffer[i * 2] = HEX_DIGITS[unsignedByte >>> 4];
            buffer[i * 2 + 1] = HEX_DIGITS[unsignedByte & 0x0f];
        }
        return new String(buffer);
    }

    private void parseSensors(byte[] data, int length) {
        StateSensorsReceiver cStateSensorsReceiver = new StateSensorsReceiver() {
            @Override
            public void get(Object state) {
                ProfileMgr.getCurrentProfile().setStateSensors((StateSensors) state);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        };
        cStateSensorsReceiver.parse(data);
    }

    private void parseStateSystem(byte[] data, int length) {
        StateSystemReceiver cStateSystemReceiver = new StateSystemReceiver() {
            @Override
            public void get(Object state) {
                ProfileMgr.getCurrentProfile().setStateSystem((StateSystem) state);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        };
        cStateSystemReceiver.parse(data);
    }

    private void parseStateSystem2(byte[] data, int length) {
        StateSystem2Receiver cStateSystem2Receiver = new StateSystem2Receiver() {
            @Override
            public void get(Object state) {
                ProfileMgr.getCurrentProfile().setStateSystem2((StateSystem2) state);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        };
        cStateSystem2Receiver.parse(data);
    }

    private void parseSerialNumber(byte[] data, int length) {
        SerialNumberReceiver cSerialNumberReceiver = new SerialNumberReceiver() {
            @Override
            public void get(Object state) {
                ProfileMgr.getCurrentProfile().setStateSerialNumber((StateSerialNumber) state);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        };
        cSerialNumberReceiver.parse(data);
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    /**
     * True only for an active, connected network of Wi-Fi or mobile type; any other connected type
     * counts as unavailable.
     */
    public static Boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        boolean wifiAvailable = false;
        boolean mobileAvailable = false;

        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            wifiAvailable = activeNetworkInfo.getType() == (ConnectivityManager.TYPE_WIFI);
            mobileAvailable = activeNetworkInfo.getType() == (ConnectivityManager.TYPE_MOBILE);
        }
        return wifiAvailable || mobileAvailable;
    }

    /**
     * Does nothing when no client exists, so connectionState is reset only when a live client is
     * actually stopped.
     */
    public void disconnect() {
        if (client != null) {
            client.stopClient();
            client = null;
            connectionState = 0;
        }
    }

    public void sendCommand(int commandType, byte[] cmdData) {
        this.sendCommandWithListener(commandType, cmdData, null);
    }

    /**
     * Prefixes the 11 location bytes with 0x82 and sends the 12 bytes unencrypted as frame 0x84
     * (LLID_MA_DATA_NOCR); the argument must hold at least 11 bytes.
     */
    public void sendLocation(byte[] cmdData) {
        byte[] buffer = new byte[12];
        buffer[0] = (byte) 0x82;
        System.arraycopy(cmdData, 0, buffer, 1, 11);
        this.sendFrame((byte) -124, buffer);
    }

    /**
     * The int is written big-endian and then reversed into little-endian order; 258, for example,
     * becomes 02 01 00 00. A null value sends the command with no payload.
     */
    public void sendCommandInt(int commandType, Integer cmdData) {
        byte[] data = cmdData != null
                ? ByteBuffer.allocate(4).putInt(cmdData).array()
                : null;

        if (data != null) {
            byte[] swapData = data.clone();
            for (int i = 0; i < swapData.length; i++) {
                data[i] = swapData[swapData.length - 1 - i];
            }
        }

        sendCommand(commandType, data);
    }

    public void sendCommandWithListener(int commandType, byte[] cmdData, Listener listener) {
        byte[] data;
        lastCommandType = (byte) commandType;

        int size = cmdData != null ? cmdData.length : 0;

        // Padding brings header byte 4 plus the payload to a multiple of 8, so pduSize is always a
        // multiple of 8. A 3-byte payload gives modular 4, padding 4, endIndex 8 and 16 bytes in
        // total; 0 to 7 payload bytes give 16, and 8 give 24.
        int modular = (size + 1) % 8;
        if (modular == 0) {
            modular = 8;
        }
        int padding = 8 - modular;
        int begIndex = 5;
        int endIndex = begIndex + size;
        int pduSize = padding + endIndex + 2 + 2;

        data = new byte[pduSize];

        // Layout: sequence number low and high, length excluding the last two bytes, 0x80, command
        // type, payload, zero padding, CRC16 high then low, and two zero bytes.
        data[0] = (byte) (sequenceNumber & 0xFF);
        data[1] = (byte) (sequenceNumber >> 8 & 0xFF);
        data[2] = (byte) (data.length - 2);
        data[3] = (byte) 0x80;
        data[4] = (byte) commandType;

        for (int i = begIndex; i < endIndex; i++) {
            data[i] = cmdData[i - begIndex];
        }
        data[data.length - 1] = (byte) 0x0;
        data[data.length - 2] = (byte) 0x0;

        // The CRC covers everything before its own two bytes, padding included, which is why the
        // check bytes and trailer are still zero at this point.
        short crc16 = computeCrc16(data, data.length - 4);
        data[data.length - 4] = (byte) (crc16 >> 8 & 0xFF);
        data[data.length - 3] = (byte) (crc16 & 0xFF);

        logHex("COMD DATA ", data);

        // Encryption runs after the CRC is written, so the checksum is over the plaintext; the
        // sequence number advances only after the frame has been built.
        data = encryptWithSessionKey(data);
        logHex("COMD DATA ENC ", data);
        sequenceNumber++;

        if (listener != null) {
            // The listener is registered before the frame is sent, so a fast finish report can
            // still find it.
            synchronized (pendingListeners) {
                pendingListeners.append((byte) commandType, listener);
            }
        }
        sendFrame((byte) -123, data);
    }

    @Override
    public void onReceived(byte[] message) {
        processFrame(message);
    }

    /**
     * byte 1 is the frame length, read as a signed byte, and frames shorter than 3 are rejected.
     * The CRC8 runs over all len bytes, trailing check byte included, and only a zero result is
     * accepted.
     */
    public void processFrame(byte[] buf) {
        lastReceiveTime = System.currentTimeMillis();

        final byte NACK = -1;

        int len = buf[1];
        if (len < 3) {
            Logger.debug("Error data < 3");
            return;
        }

        int realCrc8 = CRC8.compute(buf, len);
        if (realCrc8 != 0) {
            Logger.debug("Error Crc8");
            return;
        }

        byte frameType = buf[0];

        // Frame types are compared as signed bytes: -64 is 0xC0 (state), -63 0xC1 (secret pass),
        // -62 0xC2 (session key), -61 0xC3 (NACK), -60 0xC4 (auth pass), -59 0xC5 (data, no
        // crypto), -58 0xC6 (data, crypto) and -1 0xFF.
        switch (frameType) {
            case -64: {
                byte finalState = buf[2];
                Logger.debug("LLID_TMA_STATE [0x%02X] 0x%02X", frameType, finalState);

                // The activity gets the old state and the new one, so it must be called before
                // connectionState is updated below.
                notifyMainActivity(connectionState, finalState);
                // Only on the transition into state 3: a one-shot timer checks after 5 seconds
                // and, if the profile still lacks required information, refreshes the connection
                // and saves the profile with the manual-disconnect flag cleared.
                if (Config.checkSignificantInfo && connectionState != 3 && finalState == 3) {
                    final Timer checkTimer = new Timer();
                    checkTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (ProfileMgr.getCurrentProfile() != null && !ProfileMgr.getCurrentProfile().allSignificantInfoReceived()) {
                                ServiceProvider.getInstance().refreshConnection();
                                ProfileMgr.getCurrentProfile().setInternetManualDisconected(false);
                                ProfileMgr.saveProfile(ProfileMgr.getCurrentProfile());
                            }
                            checkTimer.cancel();
                        }
                    }, 5000);
                }
                // A drop from state 3 to 1 disconnects and restarts authentication on the UI
                // thread, as MainActivity.startAuth is an activity call.
                if (Config.restartAuthOnStateDrop && connectionState == 3 && finalState == 1 && MainActivity.instance != null) {
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ServiceProvider.getInstance().disconnect();
                            MainActivity.instance.startAuth();
                        }
                    });
                }
                // connectionState always ends up equal to finalState; the only case not assigned
                // is 0 to 0, where the value already matches. handleConnectionState then acts on
                // the new value.
                if (finalState == 0 && connectionState != 0 || finalState != 0) {
                    connectionState = finalState;
                }
                handleConnectionState();
            }
            break;
            case -63: {
                // The secret is the 24 bytes after the header, decrypted with keySeed and saved to
                // the profile file before it is kept as a string in the platform default charset.
                byte[] szPass = new byte[24];
                System.arraycopy(buf, 2, szPass, 0, 24);
                byte[] secPass = decryptSecPass(szPass, keySeed);
                saveSecPass(secPass);
                String msg = new String(secPass);
                Logger.debug("LLID_TMA_SECPASS [0x%02X]", frameType);
                this.secretPass = msg;
                authStepCount++;
            }
            break;
            case -62: {
                // Wire bytes 01 02 03 04 give sessionKeyValue 0x04030201 and sessionKey {04, 03,
                // 02, 01}; message 3 then tells the UI that commands can be encrypted.
                byte[] skey = new byte[4];
                System.arraycopy(buf, 2, skey, 0, 4);
                sessionKeyValue = bytesToInt(skey);
                sessionKey = new byte[4];
                for (int i = 0; i < 4; i++) {
                    sessionKey[3 - i] = skey[i];
                }
                Logger.debug("LLID_TMA_SKEY [0x%02X] %d", frameType, sessionKeyValue);

                broadcastCode(3);
            }
            break;
            case -61: {
                byte[] payload = new byte[len - 3];
                System.arraycopy(buf, 2, payload, 0, payload.length);
                String msg = new String(payload);
                Logger.debug("LLID_TMA_NACK [0x%02X] masg=%s", frameType, msg);
                broadcastCode(255);
            }
            break;

            case -60: {
                // The auth string is everything between the header and the CRC byte, decoded in
                // the platform default charset.
                byte[] nonce = new byte[len - 3];
                System.arraycopy(buf, 2, nonce, 0, nonce.length);
                String msg = new String(nonce);
                Logger.debug("LLID_TMA_AUT_PASS [0x%02X]", frameType);
                authString = msg;
                authStepCount++;
            }
            break;
            case -59: {
                // The payload is taken from index 3 to the end of the received buffer, not to the
                // length byte, and buf[2] selects the parser.
                byte[] dat = new byte[buf.length - 3];
                System.arraycopy(buf, 3, dat, 0, buf.length - 3);

                String name;
                switch (buf[2]) {
                    case 1:
                        name = "TASKS";
                        parseTasks(dat, dat.length);
                        break;
                    case 2:
                        name = "StateSystem";
                        parseStateSystem(dat, dat.length);
                        break;
                    case 3:
                        name = "StateService";
                        parseStateService(dat, dat.length);
                        break;
                    case 4:
                        name = "StateService2";
                        parseStateService2(dat, dat.length);
                        break;
                    case 5:
                        name = "StateSensors";
                        parseSensors(dat, dat.length);
                        break;
                    case 6:
                        name = "StateSerialNumber";
                        parseSerialNumber(dat, dat.length);
                        break;
                    case 7:
                        name = "LoaderAndCBPBVersion";
                        parseLoaderVersion(dat);
                        break;
                    case 8:
                        name = "PPOAndCANDRIVERVersion";
                        parsePpoVersion(dat);
                        break;
                    case 9:
                        name = "LabelAndpLineVersion";
                        parseLabelAndpLineVersion(dat);
                        break;
                    case 10:
                        name = "ShockSensorAnd_reserved_Version";
                        parseShockSensorVersion(dat);
                        break;
                    // Sub-type -1 (0xFF) is a keep-alive reply that is only logged.
                    case -1:
                        name = "Pong";
                        break;
                    // Sub-types 12 and 34 go to the same task parser.
                    case 12:
                    case 34:
                        name = "Task";
                        parseTask(dat, dat.length);
                        break;
                    case 13:
                        name = "EventsCount";
                        parseEventsCount(dat, dat.length);
                        break;
                    case 14:
                        name = "Event";
                        parseEvent(dat, dat.length);
                        break;
                    case 15:
                        name = "Notification";
                        parseNotification(dat, dat.length);
                        break;
                    case 16:
                        name = "CommandProcessingStatus";
                        handleCommandProcessing(dat);
                        break;
                    case 17:
                        name = "CommandFinishStatus";
                        handleCommandFinish(dat);
                        break;
                    case 18:
                        name = "SoftwareVersion";
                        parseSoftwareVersion(dat);
                        ServiceProvider.getInstance().onSoftwareVersionReceived();
                        break;
                    case 19:
                        name = "GPS";
                        parseGps(dat);
                        break;
                    case 20:
                        name = "Balance";
                        parseBalance(dat);
                        break;
                    case 21:
                        name = "NotificationTelephoneNumber";
                        parseNotificationTelephone(dat);
                        break;
                    case 22:
                        name = "NotificationProfile";
                        parseNotificationProfile(dat);
                        break;
                    case 23:
                        name = "AllServiceSystem";
                        parseAllServiceSystem(dat);
                        break;
                    case 25:
                        name = "ExpendedSettingsServicesSystem";
                        parseExtendedSettings(dat);
                        break;
                    case 38:
                        name = "StateService3";
                        parseStateService3(dat, dat.length);
                        break;
                    case 39:
                        name = "StateService4";
                        parseStateService4(dat, dat.length);
                        break;
                    case 26:
                        name = "StateAllServiceSystem2";
                        parseAllServiceSystem2(dat);
                        break;
                    case 28:
                        name = "CompoundData";
                        handleCompoundData(dat, dat.length);
                        break;
                    case 32:
                        name = "StateSystem2";
                        parseStateSystem2(dat, dat.length);
                        break;
                    case 35:
                        name = "DateTime";
                        parseDateTime(dat);
                        break;
                    case 36:
                        name = "GSM";
                        parseGsm(dat);
                        break;
                    case 37:
                        name = "CarAlarm";
                        parseCarAlarm(dat);
                        break;
                    // Falls through into default on purpose, so debug frames are parsed only in
                    // debug mode and always logged as "Unknown".
                    case 45:
                        if (Config.debugMode) {
                            parseDebug(dat);
                        }
                    default:
                        name = "Unknown";
                        break;
                    case 47:
                        name = "MonitoringLbs";
                        parseMonitoringLbs(dat);
                        break;
                }
                Logger.debug("LLID_TMA_DATA_NOCR [0x%02X] HLP=0x%02X [%s] raw=%s", frameType, buf[2], name, toHex(buf));
            }
            break;
            case -58:
                byte[] pdu = new byte[len - 3];
                Logger.debug("LLID_TMA_DATA_CR  [0x%02X] raw=%s", frameType, toHex(buf));
                System.arraycopy(buf, 2, pdu, 0, pdu.length);
                Intent intent = new Intent();
                GhostApp.getAppContext().sendBroadcast(intent);
                break;
            case NACK:
                Logger.debug("LLID_XX_NACK [0x%02X] raw=%s", frameType, toHex(buf));
                broadcastCode(255);
                break;
            default: {
                Logger.debug("LLID_UNKNOWM [0x%02X] raw=%s", frameType, toHex(buf));
            }
            break;
        }

        // Runs after any frame: once both the auth pass and the secret pass have arrived, an empty
        // 0x81 frame is sent and the reset flag is set, so the credentials are broadcast when the
        // next closed state arrives.
        if (authStepCount >= 2) {
            authStepCount = 0;
            byte[] data = new byte[]{};
            sendFrame((byte) -127, data);
            Logger.debug("LLID_MA_CPR_STOP_REQ send");
            needsSessionReset = true;
        }
    }

    /**
     * Drops stations whose cell id is 0, 0xFFFF or -1, and keeps the order of the rest.
     */
    private List<BaseStation> filterValidStations(List<BaseStation> baseStations) {
        List<BaseStation> result = new ArrayList<BaseStation>();
        for (BaseStation station : baseStations) {
            if (station.getCid() == 0 || station.getCid() == 0xFFFF || station.getCid() == -1) {
                continue;
            }
            result.add(station);
        }
        return result;
    }

    private void handleCommandProcessing(byte[] data) {
        String deviceLanguage = Prefs.getPrizrakLanguage();
        String systemLanguage = Prefs.getMobileLanguage();
        // The text is decoded only when the device and phone language settings are both non-empty
        // and equal; otherwise the report is ignored.
        if (deviceLanguage.length() != 0 && systemLanguage.length() != 0) {
            if (deviceLanguage.compareTo(systemLanguage) == 0) {
                byte commandType = data[0];
                if (commandType != lastCommandType) {
                    return;
                }
                // commandData is one byte shorter than data, and the copy moves one byte fewer
                // than that, so the last slot stays zero.
                byte[] commandData = new byte[data.length - 1];
                System.arraycopy(data, 1, commandData, 0, commandData.length - 1);
                String encoding = "Windows-1251";
                try {
                    State cStateGSM = ProfileMgr.getCurrentProfile().getStateGSM();
                    SoftwareVersion cSoftwareVersion = ProfileMgr.getCurrentProfile().getSoftwareVersion();
                    // Windows-1251 is used unless the GSM software revision is at least 3405 and
                    // the GSM state reports current_language 2 or 3; then Windows-1252 is used.
                    if (cSoftwareVersion != null && cSoftwareVersion.getGsmSoftwareRevision() >= 3405) {
                        if (cStateGSM == null || ((cStateGSM.getByte("current_language") != -1) && (cStateGSM.getByte("current_language") != 0) && (cStateGSM.getByte("current_language") != 1))) {
                            if (cStateGSM != null && (cStateGSM.getByte("current_language") == 2 || cStateGSM.getByte("current_language") == 3)) {
                                encoding = "Windows-1252";
                            }
                        }
                    }
                    // The decoded text goes out as message 666 with the command byte; an
                    // unsupported charset is logged and nothing is sent.
                    broadcastStringMessage(new String(commandData, encoding), commandType);
                } catch (UnsupportedEncodingException e) {
                    Logger.error(e);
                }
            }
        }
    }
}
