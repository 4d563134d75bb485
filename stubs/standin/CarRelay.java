// Stand-in for the relay server the app reaches over TCP (BaseServiceProvider/ServiceProvider) and for the car alarm behind it: it registers the car, opens sessions, keeps the car's state, applies the 0x85 commands and answers with the app's own framing, XTEA and CRCs (the app's XTEACrypter and CRC8 classes).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.dalrovel.ghost.utils.CRC8;
import ru.dalrovel.ghost.utils.XTEACrypter;

/**
 * Start: {@code bash build/relay.sh <port> [car phone] [access code]}, or in a test
 * {@code new CarRelay("+79990001122", "1234").start(0)} and point the app at {@link #port()} through
 * the GhostPrefs settings SERVER_HOST / SERVER_PORT. Binds 127.0.0.1 only.
 * <p>
 * Frames both ways are [type][len][payload][crc8] (len counts the whole frame). App to relay:
 * 0x80 registration [kind][method][code, 4 bytes LE][car phone], 0x81 registration done, 0x82 auth
 * [auth string], 0x83 close session, 0x84 data [HLP][data], 0x85 command (XTEA with the secret and
 * the session key). Relay to app: 0xC0 [state], 0xC1 secret, 0xC2 session key, 0xC3 nack text,
 * 0xC4 auth string, 0xC5 [HLP][data].
 * <p>
 * The car's state is one byte array per HLP ({@link #state}). A command handler
 * ({@link #commands}, one method each) changes it and returns the error code; the relay then sends
 * every HLP whose bytes changed and the HLP 17 [cmd, err] acknowledgement. The car answers each
 * command and registration {@link #answerDelayMs} after it arrives, as a car over GSM does.
 * {@link #onConnect} lists the HLPs sent after a session opens. Other answers (events, GPS,
 * tasks...) are sent by their handler with {@link Session#sendHlp}.
 */
public class CarRelay {

    /** Handles one 0x85 command: changes the state and returns the error code for HLP 17 (0 = done). */
    public interface Command {
        int run(Session session, byte[] args) throws IOException;
    }

    /** An answer the car sends later. */
    interface Answer {
        void run() throws IOException;
    }

    /** Handles a 0x84 data frame whose first byte is the key it is registered under. */
    public interface Data {
        void run(Session session, byte[] data) throws IOException;
    }

    public static final int ERR_OK = 0;
    public static final int ERR_UNKNOWN_COMMAND = 1;

    public final String phone;
    public final int code;
    /** The car's 24-byte secret; the app stores it as secpath<id>.dat once registered. */
    public final byte[] secret = new byte[24];
    /** The auth string the app sends back (0x82) to open a session. */
    public final String authString;
    /** HLP -> data bytes, the car's state. */
    public final Map<Integer, byte[]> state = Collections.synchronizedMap(new TreeMap<Integer, byte[]>());
    public final Map<Integer, Command> commands = new HashMap<>();
    public final Map<Integer, Data> data = new HashMap<>();
    /** HLPs sent in this order after a session opens. */
    public final List<Integer> onConnect = new ArrayList<>(Arrays.asList(35, 2, 32, 3, 4, 5, 36, 18, 20, 19, 39));
    /** Every command received, in order: [cmd][args...] as decrypted (args include the padding). */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
    /**
     * The car's event log, newest first: 10-byte records as the app's logs/Event reads them. The
     * index an event is sent with is its place here (1 = newest), so it moves as events are added.
     */
    public final List<byte[]> events = Collections.synchronizedList(new ArrayList<byte[]>());
    /** The car's OBD-II trouble codes, two bytes each, high byte first (compound data 1, HLP 28). */
    public volatile byte[] malfunctionCodes = {0x03, 0x00, 0x01, 0x71};
    /**
     * The base stations the car hears, {mcc, mnc, lac, cid, rssi}: cells of the LBS stand-in's table
     * (LbsServer.STATIONS), sent as HLP 47 when the car is asked for an LBS position.
     */
    public final List<int[]> baseStations = Collections.synchronizedList(new ArrayList<>(Arrays.asList(
            new int[]{250, 1, 7701, 10101, -61}, new int[]{250, 1, 7701, 10102, -73}, new int[]{250, 1, 7701, 10103, -85})));

    /** How long the car takes to answer a command or a registration (ms). */
    public volatile int answerDelayMs = 1000;
    /** The car: it applies and answers the commands in the order they came, each after the delay. */
    private final ScheduledExecutorService car = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "relay-car");
        t.setDaemon(true);
        return t;
    });

    private final XTEACrypter xtea = new XTEACrypter();
    private final List<Session> sessions = Collections.synchronizedList(new ArrayList<Session>());
    private ServerSocket server;

    public CarRelay(String phone, String code) {
        this.phone = phone;
        this.code = Integer.parseInt(code);
        SecureRandom random = new SecureRandom();
        random.nextBytes(secret);
        byte[] auth = new byte[8];
        random.nextBytes(auth);
        StringBuilder sb = new StringBuilder();
        for (byte b : auth) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        authString = sb.toString();
        initialState();
        initialCommands();
        data.put(0xFF, this::ping);
        data.put(0x82, this::lbsAnswer);
    }

    // ========== The car's state ========== //

    private void initialState() {
        // HLP 35 date/time: year-2000, month, day, hour, minute, flags (bit 0 GPS sync, bit 1 date not
        // set, bit 2 time not set): the car's clock, set when it starts
        Calendar now = Calendar.getInstance();
        state.put(35, new byte[]{(byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE), 0});
        // HLP 2 system: service off(2), protection off(0), anxiety off(2), search off(2); doors,
        // trunk, hood, locking, parking brake closed(2); siren allowed(1); ignition off, user blocking off(1)
        state.put(2, new byte[]{(byte) 0xA2, (byte) 0xAA, (byte) 0xAA, 0, 0x10, 0x08, 0, 0});
        // HLP 32 system 2: GPS on, startup launch; startup cause 0; temperature behind 38; valet distance
        state.put(32, new byte[]{(byte) 0x88, 0, 38, 0});
        // HLP 3 service: engine and heater auto start off(1); battery 74, engine 40, salon 40, fuel 35;
        // an engine temperature sensor (engine_temperature_changed)
        state.put(3, new byte[]{0, 0x09, 74, 40, 40, 35, 0x01, 0});
        // HLP 4 service 2: speed 0, rpm none(-1), heater/starter times 0, extensions 2, shutdown conditions 1
        state.put(4, new byte[]{0, -1, 0, 0, 0, 0, 0x22, 0x05});
        // HLP 5 sensors: shock, add1, add2 armed with warning, sensitivities 4, bulk sensor on
        state.put(5, new byte[]{0x05, 0x44, 0, 0, 0x05, 0x05, 0x04, 0});
        // HLP 36 GSM: signal 5, notifications allowed, internet allowed; language 1 (en)
        state.put(36, new byte[]{5, 0x57, 1});
        // HLP 18 software version: gsm 12.202, speech 1.0, gsm revision 3405 (0x0D4D), revision 3100 (0x0C1C)
        state.put(18, new byte[]{(byte) 202, 12, 0, 1, 0x4D, 0x0D, 0x1C, 0x0C});
        // HLP 19 GPS: the car's position, a current fix (see locate)
        locate(55.7520, 37.6175);
        // HLP 39 service 4: ventilation off(1); climate system off mode 1 (start by heater), pass time
        // and start temperature not set
        state.put(39, new byte[]{1, 0x20, 0, 0, -1, -1, 1, 0});
        // HLP 26 comfort functions: OBD-II check control on (byte 4 bit 6 = 0)
        state.put(26, new byte[6]);
        // HLP 37 car alarm: alarm button, tilt sensor sensitivity 4, reserve battery, service mode by PUK code
        state.put(37, new byte[]{(byte) 0x80, (byte) 0x94, 0, 0, 0, 0, 0, 0});
        // HLP 22 notification profiles of the three users: profile 0 each
        state.put(22, new byte[]{0, 0, 0});
        // HLP 20 balance: 123.45 (int LE, hundredths), currency 2 (roubles)
        state.put(20, new byte[]{0x39, 0x30, 0, 0, 2});
        // HLP 23 service settings: heater off at +50 (stored + 50) or after 20 min (seconds LE),
        // engine off at +60 or after 10 min, engine start at -20 or at 12.0 V (tenths above 5 V);
        // the preheat and add1/add2 fields not set
        state.put(23, new byte[]{100, (byte) 0xB0, 0x04, -1, -1, -1, 110, 0x58, 0x02, 30, 70,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1});
        // HLP 38 service 3: fuel tank capacity 0 (the level shows in percent)
        state.put(38, new byte[]{0, 0, 0, 0, 0});
        onConnect.addAll(Arrays.asList(23, 38, 26, 37));
        // the event log, oldest first: protection on, ventilation on from the phone, ventilation
        // off by its timer, alarm from the hood
        addEvent(79, 1, 24, 3, 5, 8, 30);
        addEvent(71, 0x0103, 24, 3, 5, 9, 0);
        addEvent(77, 0x0105, 24, 3, 5, 9, 20);
        addEvent(129, 1, 24, 3, 6, 23, 5);
    }

    /** Logs a new event: [index LE, set when sent][type][value LE][year-2000][month][day][hour][minute]. */
    public void addEvent(int type, int value, int year, int month, int day, int hour, int minute) {
        events.add(0, new byte[]{0, 0, (byte) type, (byte) value, (byte) (value >> 8),
                (byte) year, (byte) month, (byte) day, (byte) hour, (byte) minute});
    }

    /** Sets a bit field of a state byte: value in bits shift .. shift+width-1 of state[hlp][index]. */
    public void setField(int hlp, int index, int shift, int width, int value) {
        synchronized (state) {
            byte[] b = state.get(hlp).clone();
            int mask = ((1 << width) - 1) << shift;
            b[index] = (byte) ((b[index] & ~mask) | ((value << shift) & mask));
            state.put(hlp, b);
        }
    }

    public int getField(int hlp, int index, int shift, int width) {
        return (state.get(hlp)[index] >> shift) & ((1 << width) - 1);
    }

    // ========== Commands: one method each, registered here ========== //

    private void initialCommands() {
        commands.put(3, this::protectionOn);
        commands.put(4, this::protectionOff);
        // the main screen's commands: service 1/2, search 5/6, panic 7/8, siren 9/10, heater
        // 42/43/44, engine 46/47, trunk 60/65, engine blocking 63/64
        commands.put(1, (s, a) -> serviceMode(a, 1));
        commands.put(2, (s, a) -> serviceMode(a, 2));
        commands.put(5, (s, a) -> systemField(2, 0, 6, 2, 1));
        commands.put(6, (s, a) -> systemField(2, 0, 6, 2, 2));
        commands.put(7, (s, a) -> systemField(2, 0, 4, 2, 1));
        commands.put(8, (s, a) -> systemField(2, 0, 4, 2, 2));
        commands.put(9, (s, a) -> systemField(2, 4, 4, 2, 1));
        commands.put(10, (s, a) -> systemField(2, 4, 4, 2, 2));
        commands.put(42, this::heaterStart);
        commands.put(43, this::heaterStop);
        commands.put(44, this::heaterContinue);
        commands.put(46, this::engineStart);
        commands.put(47, this::engineStop);
        commands.put(60, (s, a) -> systemField(2, 2, 0, 2, 1));
        commands.put(65, (s, a) -> systemField(2, 2, 0, 2, 2));
        commands.put(63, (s, a) -> systemField(2, 5, 3, 3, 3));
        commands.put(64, (s, a) -> systemField(2, 5, 3, 3, 1));
        commands.put(12, this::taskList);
        commands.put(13, this::eventCount);
        commands.put(14, this::events);
        commands.put(28, this::malfunctionDiagnostic);
        commands.put(29, this::malfunctionClear);
        commands.put(0x91, this::language);
        commands.put(0xF1, this::dateTime);
        commands.put(19, this::location);
        commands.put(0x90, this::roamingFlags);
        commands.put(0xF6, this::climateSystemOffMode);
        commands.put(21, this::userNotification);
        commands.put(0xF7, this::saveUserNotification);
        commands.put(15, this::notificationSettings);
        commands.put(0xFB, this::saveNotification);
        commands.put(0xF2, this::heaterOff);
        commands.put(0xF3, this::engineOff);
        commands.put(0xF4, this::engineStartThresholds);
        commands.put(0xF5, this::fuelTankCapacity);
        commands.put(0xF8, this::sensorSettings);
        commands.put(0xFC, this::taskCreate);
        commands.put(0xFD, this::taskUpdate);
        commands.put(0xFE, this::taskDelete);
    }

    /** 3: protection on (StateSystem modeProtection 1); the alarm is reset (anxiety 2). */
    int protectionOn(Session s, byte[] args) {
        setField(2, 0, 2, 2, 1);
        setField(2, 0, 4, 2, 2);
        return ERR_OK;
    }

    /** 4: protection off (modeProtection 0). */
    int protectionOff(Session s, byte[] args) {
        setField(2, 0, 2, 2, 0);
        setField(2, 0, 4, 2, 2);
        return ERR_OK;
    }

    /** A command that sets one state field: search, panic, siren, trunk, engine blocking. */
    int systemField(int hlp, int index, int shift, int width, int value) {
        setField(hlp, index, shift, width, value);
        return ERR_OK;
    }

    /**
     * 1 on / 2 off [PUK code LE, 2 bytes][distance mode]: service mode (modeService 1 on, 2 off)
     * and the distance it turns off after (HLP 32 byte 3). This car's PUK code is its access code;
     * another is refused with error 2.
     */
    int serviceMode(byte[] args, int mode) {
        if (((args[0] & 0xFF) | (args[1] & 0xFF) << 8) != code) {
            return 2;
        }
        setField(2, 0, 0, 2, mode);
        setField(32, 3, 0, 8, args[2]);
        return ERR_OK;
    }

    /** 42: heater on (automatic_heater_start 3) for 20 minutes (HLP 4 working time, time to off). */
    int heaterStart(Session s, byte[] args) {
        setField(3, 1, 3, 3, 3);
        setField(4, 2, 0, 8, 0);
        setField(4, 3, 0, 8, 20);
        return ERR_OK;
    }

    /** 43: heater off (automatic_heater_start 1). */
    int heaterStop(Session s, byte[] args) {
        setField(3, 1, 3, 3, 1);
        setField(4, 2, 0, 8, 0);
        setField(4, 3, 0, 8, 0);
        return ERR_OK;
    }

    /** 44: the running heater gets 20 minutes more. */
    int heaterContinue(Session s, byte[] args) {
        setField(4, 3, 0, 8, getField(4, 3, 0, 8) + 20);
        return ERR_OK;
    }

    /** 46: engine started (ignition 5, automatic_engine_start 3, 600 rpm). */
    int engineStart(Session s, byte[] args) {
        setField(2, 5, 0, 3, 5);
        setField(3, 1, 0, 3, 3);
        setField(4, 1, 0, 8, 12);
        return ERR_OK;
    }

    /** 47: engine stopped (ignition 0, automatic_engine_start 1, no rpm). */
    int engineStop(Session s, byte[] args) {
        setField(2, 5, 0, 3, 0);
        setField(3, 1, 0, 3, 1);
        setField(4, 1, 0, 8, -1);
        return ERR_OK;
    }

    /** The car's 8 task slots, as the app's Task.toBytes writes a task; null: a free slot. */
    public final byte[][] tasks = new byte[8][];
    /** When each slot's timer started counting (ms; 0: not yet). */
    private final long[] taskSince = new long[8];
    /** Error code of a task the car cannot take: no free slot, or no task in the slot given. */
    public static final int ERR_TASK_REFUSED = 3;

    /**
     * 12: the task list, one HLP 12 per slot [slot][type][subtype][3 bytes][flags][minutes left LE]
     * (9 bytes: with the frame's CRC byte, the 10 that the app's TaskManagerReceiver reads); type
     * -1: free. An active timer (type 1, flags bit 4) reports the minutes left of its period
     * (minutes LE in bytes 3-4), counted from when it was set.
     */
    synchronized int taskList(Session s, byte[] args) throws IOException {
        for (int i = 0; i < tasks.length; i++) {
            byte[] t = Arrays.copyOf(tasks[i] != null ? tasks[i] : new byte[]{0, -1, 0, 0, 0, 0, 0}, 9);
            t[0] = (byte) i;
            int period = (t[3] & 0xFF) | (t[4] & 0xFF) << 8;
            if (t[1] == 1 && (t[6] & 0x10) != 0 && period > 0) {
                if (taskSince[i] == 0) taskSince[i] = System.currentTimeMillis();
                int left = period - (int) ((System.currentTimeMillis() - taskSince[i]) / 60000 % period);
                t[7] = (byte) left;
                t[8] = (byte) (left >> 8);
            }
            s.sendHlp(12, t);
        }
        return ERR_OK;
    }

    /** 0xFC [task]: the task goes into the first free slot; with none free it is refused. */
    synchronized int taskCreate(Session s, byte[] args) {
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i] == null) {
                tasks[i] = Arrays.copyOf(args, 7);
                tasks[i][0] = (byte) i;
                taskSince[i] = System.currentTimeMillis();
                return ERR_OK;
            }
        }
        return ERR_TASK_REFUSED;
    }

    /** 0xFD [task]: replaces the task in the slot its first byte names. */
    synchronized int taskUpdate(Session s, byte[] args) {
        if (args[0] < 0 || args[0] >= tasks.length || tasks[args[0]] == null) {
            return ERR_TASK_REFUSED;
        }
        tasks[args[0]] = Arrays.copyOf(args, 7);
        taskSince[args[0]] = System.currentTimeMillis();
        return ERR_OK;
    }

    /** 0xFE [slot][more to delete]: frees the slot. */
    synchronized int taskDelete(Session s, byte[] args) {
        if (args[0] < 0 || args[0] >= tasks.length || tasks[args[0]] == null) {
            return ERR_TASK_REFUSED;
        }
        tasks[args[0]] = null;
        taskSince[args[0]] = 0;
        return ERR_OK;
    }

    /**
     * 0xF2 [mode][time step << 4 | temperature step]: how the heater stops (HLP 4 byte 7 bits 0-1:
     * 1 after a time, 2 at an engine temperature, 3 either), after 5..60 min (steps 1-12) or at
     * +30..+80 (steps 1-6); step 15 leaves a value as it is.
     */
    int heaterOff(Session s, byte[] args) {
        setField(4, 7, 0, 2, args[0]);
        shutdownTimeAndTemperature(args[1], 1, 0, 20);
        return ERR_OK;
    }

    /** 0xF3 [mode][time step << 4 | temperature step]: the same for the engine (bits 2-3), +40..+90. */
    int engineOff(Session s, byte[] args) {
        setField(4, 7, 2, 2, args[0]);
        shutdownTimeAndTemperature(args[1], 7, 6, 30);
        return ERR_OK;
    }

    /** HLP 23: the time in seconds LE at timeAt, the temperature + 50 at tempAt. */
    private void shutdownTimeAndTemperature(byte steps, int timeAt, int tempAt, int tempBase) {
        int time = (steps >> 4) & 0x0F, temp = steps & 0x0F;
        synchronized (state) {
            byte[] b = state.get(23).clone();
            if (time != 15) {
                b[timeAt] = (byte) (time * 5 * 60);
                b[timeAt + 1] = (byte) (time * 5 * 60 >> 8);
            }
            if (temp != 15) b[tempAt] = (byte) (50 + tempBase + temp * 10);
            state.put(23, b);
        }
    }

    /**
     * 0xF4 [0][voltage step << 4 | temperature step]: engine start at -30..0 (steps 1-7, HLP 23
     * byte 9, + 50) or at 10.5..12.5 V (steps 1-5, byte 10, tenths above 5 V); 15: unchanged.
     */
    int engineStartThresholds(Session s, byte[] args) {
        int temp = args[1] & 0x0F, volt = (args[1] >> 4) & 0x0F;
        if (temp != 15) setField(23, 9, 0, 8, 50 - 35 + temp * 5);
        if (volt != 15) setField(23, 10, 0, 8, 50 + volt * 5);
        return ERR_OK;
    }

    /** 0xF5 [capacity]: the fuel tank's capacity in litres, 0 for a level in percent (HLP 38 byte 3). */
    int fuelTankCapacity(Session s, byte[] args) {
        setField(38, 3, 0, 8, args[0]);
        return ERR_OK;
    }

    /**
     * 0xF8 [sensor: impact 0, lean/move 1, add1 2, add2 3][warning bits 2-3, activation bits 4-5:
     * 1 on, 2 off, 3 unchanged][impact sensitivities 1-8: warning low nibble, activation high, 15
     * unchanged; the tilt sensor's in the high nibble]: HLP 5 (impact byte 0 and its sensitivities in
     * byte 1, lean/move byte 6 bits 2-3, add1 byte 4, add2 byte 5), the tilt sensitivity in HLP 37 byte 1.
     */
    int sensorSettings(Session s, byte[] args) {
        int sensor = args[0], at = new int[]{0, 6, 4, 5}[sensor];
        int activation = (args[1] >> 4) & 3, warning = (args[1] >> 2) & 3;
        if (activation != 3) setField(5, at, sensor == 1 ? 2 : 0, 2, activation);
        if (warning != 3 && sensor != 1) setField(5, at, 2, 2, warning);
        if (sensor == 0 && (args[2] & 0x0F) != 15) setField(5, 1, 4, 4, args[2] & 0x0F);
        if (sensor == 0 && (args[2] >> 4 & 0x0F) != 15) setField(5, 1, 0, 4, args[2] >> 4 & 0x0F);
        if (sensor == 1 && (args[2] >> 4 & 0x0F) != 15) setField(37, 1, 0, 4, args[2] >> 4 & 0x0F);
        return ERR_OK;
    }

    /** 13: the number of events in the log, HLP 13 [count LE]. */
    int eventCount(Session s, byte[] args) throws IOException {
        int n = events.size();
        s.sendHlp(13, new byte[]{(byte) n, (byte) (n >> 8)});
        return ERR_OK;
    }

    /** 14 [first index LE][count LE]: those events, one HLP 14 each. */
    int events(Session s, byte[] args) throws IOException {
        int first = (args[0] & 0xFF) | (args[1] & 0xFF) << 8;
        int count = (args[2] & 0xFF) | (args[3] & 0xFF) << 8;
        for (int i = Math.max(first, 1); i < first + count && i <= events.size(); i++) {
            byte[] e = events.get(i - 1).clone();
            e[0] = (byte) i;
            e[1] = (byte) (i >> 8);
            s.sendHlp(14, e);
        }
        return ERR_OK;
    }

    /** 28: OBD-II diagnostic run; the car reports its codes (HLP 28). */
    int malfunctionDiagnostic(Session s, byte[] args) throws IOException {
        sendMalfunctionCodes(s);
        return ERR_OK;
    }

    /** 29: clears the codes and reports the emptied list (HLP 28). */
    int malfunctionClear(Session s, byte[] args) throws IOException {
        malfunctionCodes = new byte[0];
        sendMalfunctionCodes(s);
        return ERR_OK;
    }

    /** Compound data 1 in its four fragments, HLP 28 [1][fragment][data]: the codes go in the first. */
    private void sendMalfunctionCodes(Session s) throws IOException {
        byte[] codes = malfunctionCodes;
        byte[] first = new byte[codes.length + 2];
        first[0] = 1;
        first[1] = 1;
        System.arraycopy(codes, 0, first, 2, codes.length);
        s.sendHlp(28, first);
        for (int fragment = 2; fragment <= 4; fragment++) {
            s.sendHlp(28, new byte[]{1, (byte) fragment});
        }
    }

    /** 0x91 [language]: the car's language (HLP 36 byte 2). */
    int language(Session s, byte[] args) {
        synchronized (state) {
            byte[] b = state.get(36).clone();
            b[2] = args[0];
            state.put(36, b);
        }
        return ERR_OK;
    }

    /**
     * 0xF1 [year-2000, month, day, hour, minute, sync]: sets the car's clock (HLP 35), now set, and
     * its GPS sync flag (byte 5 bit 0); minute 0xFF leaves the clock as it is and sets only the flag.
     */
    int dateTime(Session s, byte[] args) {
        synchronized (state) {
            byte[] b = args[4] == (byte) 0xFF ? state.get(35).clone()
                    : new byte[]{args[0], args[1], args[2], args[3], args[4], 0};
            b[5] = (byte) ((b[5] & ~1) | (args[5] & 1));
            state.put(35, b);
        }
        return ERR_OK;
    }

    /** 0x90 [flags]: the GSM notification and roaming flags, HLP 36 byte 1 bits 1-5. */
    int roamingFlags(Session s, byte[] args) {
        synchronized (state) {
            byte[] b = state.get(36).clone();
            b[1] = (byte) ((b[1] & 0x41) | (args[0] & 0x3E));
            state.put(36, b);
        }
        return ERR_OK;
    }

    /**
     * 0xF6 [temperature step << 3 | time step][mode]: the climate system's off mode (HLP 39 byte 6)
     * and, for steps 1-6 (7 = unchanged), its pass time 5..30 min (byte 4) and start temperature
     * +16..+26, stored + 50 (byte 5).
     */
    int climateSystemOffMode(Session s, byte[] args) {
        int time = args[0] & 0x07, temp = (args[0] >> 3) & 0x07;
        synchronized (state) {
            byte[] b = state.get(39).clone();
            b[6] = (byte) ((b[6] & ~0x07) | (args[1] & 0x07));
            if (time != 7) b[4] = (byte) (time * 5);
            if (temp != 7) b[5] = (byte) (50 + 14 + temp * 2);
            state.put(39, b);
        }
        return ERR_OK;
    }

    /**
     * Notification phone numbers of the three users, as HLP 21 sends them after the user byte:
     * 8 bytes, two digits a byte, 0xF filling (all 0xFF: none).
     */
    public final byte[][] notificationNumbers = {filled(8), filled(8), filled(8)};
    /** The car's notification settings, id -> [bit 0 enabled, bit 1 alarm, bits 2-4 profile][bits 2-4 zone, 5-7 level]. */
    public final Map<Integer, byte[]> notifications = Collections.synchronizedMap(new TreeMap<Integer, byte[]>());

    {
        // the whole set is the 70 notifications that the app counts
        for (int id = 0; id < 70; id++) {
            notifications.put(id, new byte[]{1, 0});
        }
    }

    private static byte[] filled(int n) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) 0xFF);
        return b;
    }

    /** 21 [user]: that user's number (HLP 21 [user][8 bytes]) and the users' profiles (HLP 22). */
    int userNotification(Session s, byte[] args) throws IOException {
        int user = args[0];
        byte[] b = new byte[9];
        b[0] = (byte) user;
        System.arraycopy(notificationNumbers[user], 0, b, 1, 8);
        s.sendHlp(21, b);
        s.sendHlp(22, state.get(22));
        return ERR_OK;
    }

    /** 0xF7 [user][profile][number, 7 bytes]: stores them and reports the number (HLP 21; 22 follows as changed). */
    int saveUserNotification(Session s, byte[] args) throws IOException {
        int user = args[0];
        notificationNumbers[user] = filled(8);
        System.arraycopy(args, 2, notificationNumbers[user], 0, 7);
        synchronized (state) {
            byte[] b = state.get(22).clone();
            b[user] = args[1];
            state.put(22, b);
        }
        return userNotification(s, args);
    }

    /** 15 [id]: that notification's settings, HLP 15 [id][2 bytes]; id 0 (or no id) asks for all of them. */
    int notificationSettings(Session s, byte[] args) throws IOException {
        for (Map.Entry<Integer, byte[]> e : new TreeMap<>(notifications).entrySet()) {
            if (args[0] == 0 || e.getKey() == (args[0] & 0xFF)) {
                s.sendHlp(15, new byte[]{(byte) (int) e.getKey(), e.getValue()[0], e.getValue()[1]});
            }
        }
        return ERR_OK;
    }

    /** 0xFB [user][id][2 bytes]: stores one notification's settings. */
    int saveNotification(Session s, byte[] args) {
        notifications.put(args[1] & 0xFF, new byte[]{args[2], args[3]});
        return ERR_OK;
    }

    /**
     * Puts the car at lat, lon: HLP 19 [lat: degrees, minutes, 1/10000 minutes LE, hemisphere 0 N /
     * 2 S][lon: the same, 1 E / 3 W][precision][bit 0: a current fix], as the app's parseGps reads it.
     */
    public void locate(double lat, double lon) {
        byte[] b = new byte[11];
        dms(b, 0, lat, lat < 0 ? 2 : 0);
        dms(b, 5, lon, lon < 0 ? 3 : 1);
        b[9] = 10;
        b[10] = 1;
        state.put(19, b);
    }

    /** The position HLP 19 holds, {lat, lon}. */
    public double[] position() {
        byte[] b = state.get(19);
        return new double[]{degrees(b, 0), degrees(b, 5)};
    }

    private static void dms(byte[] b, int at, double v, int hemisphere) {
        double a = Math.abs(v);
        int deg = (int) a;
        double min = (a - deg) * 60;
        int frac = (int) Math.round((min - (int) min) * 10000);
        b[at] = (byte) deg;
        b[at + 1] = (byte) min;
        b[at + 2] = (byte) frac;
        b[at + 3] = (byte) (frac >> 8);
        b[at + 4] = (byte) hemisphere;
    }

    private static double degrees(byte[] b, int at) {
        double v = (b[at] & 0xFF) + ((b[at + 1] & 0xFF) + ((b[at + 2] & 0xFF) | (b[at + 3] & 0xFF) << 8) / 10000.0) / 60;
        return b[at + 4] == 2 || b[at + 4] == 3 ? -v : v;
    }

    /**
     * 19 [1 = by the base stations]: the car reports where it is (HLP 19). Asked for an LBS fix, or
     * without GPS (HLP 32 GPS_ENABLE 0), it sends the base stations it hears instead, one HLP 47 each
     * [cid LE 4][lac LE 2][mcc, mnc BCD 3][-rssi << 1 | 1 when asked][count << 4 | number], and the
     * app's answer (lbsAnswer) becomes its position.
     */
    int location(Session s, byte[] args) throws IOException {
        boolean asked = args.length > 0 && args[0] == 1;
        if (!asked && getField(32, 0, 7, 1) == 1) {
            s.sendHlp(19, state.get(19));
            return ERR_OK;
        }
        List<int[]> cells = new ArrayList<>(baseStations);
        for (int n = 0; n < cells.size(); n++) {
            int[] c = cells.get(n);
            String mcc = String.format("%03d", c[0]), mnc = String.format("%02d", c[1]) + "F";
            s.sendHlp(47, new byte[]{(byte) c[3], (byte) (c[3] >> 8), (byte) (c[3] >> 16), (byte) (c[3] >> 24),
                    (byte) c[2], (byte) (c[2] >> 8),
                    (byte) Integer.parseInt(mcc.substring(0, 2), 16), (byte) Integer.parseInt(mcc.substring(2) + mnc.charAt(0), 16),
                    (byte) Integer.parseInt("" + mnc.charAt(2) + mnc.charAt(1), 16),
                    (byte) (-c[4] << 1 | (asked ? 1 : 0)), (byte) (cells.size() << 4 | n)});
        }
        return ERR_OK;
    }

    /**
     * 0x84 [0x82][lat 5 bytes][lon 5 bytes][0xFF, or 0x7F: no position]: the LBS position the app
     * got for the base stations. The car takes it as its position and reports it (HLP 19).
     */
    void lbsAnswer(Session s, byte[] d) throws IOException {
        log("LBS answer " + hex(d));
        if ((d[11] & 0xFF) == 0xFF) {
            byte[] b = Arrays.copyOfRange(d, 1, 11);
            locate(degrees(b, 0), degrees(b, 5));
            s.sendHlp(19, state.get(19));
        }
    }

    /** 0x84 [0xFF]: ping, answered with the same HLP (Pong). */
    void ping(Session s, byte[] d) throws IOException {
        s.sendHlp(0xFF, new byte[0]);
    }

    // ========== Server ========== //

    public CarRelay start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "relay-accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Stops listening and resets every connection, as a lost network does. */
    public void stop() {
        car.shutdownNow();
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Session s : new ArrayList<>(sessions)) {
            try {
                s.socket.setSoLinger(true, 0);
            } catch (IOException ignored) {
            }
            s.close();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Session s = new Session(socket);
                sessions.add(s);
                Thread t = new Thread(s::readLoop, "relay-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Sends state frames to every open session (for changes the car makes by itself). */
    public void push(int... hlps) throws IOException {
        synchronized (sessions) {
            for (Session s : sessions) {
                if (s.sessionKey != null) {
                    for (int hlp : hlps) {
                        s.sendHlp(hlp, state.get(hlp));
                    }
                }
            }
        }
    }

    /** Sends raw bytes to every open session, as they are (no CRC added). */
    public void pushRaw(byte[] bytes) throws IOException {
        synchronized (sessions) {
            for (Session s : sessions) {
                s.write(bytes);
            }
        }
    }

    static void log(String msg) {
        System.out.println("relay: " + msg);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    /** One app connection. */
    public class Session {
        private final Socket socket;
        private final OutputStream out;
        byte[] sessionKey;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            sessions.remove(this);
        }

        synchronized void write(byte[] bytes) throws IOException {
            out.write(bytes);
            out.flush();
        }

        /** Sends [type][len][payload][crc8]. */
        public void send(int type, byte[] payload) throws IOException {
            byte[] f = new byte[payload.length + 3];
            f[0] = (byte) type;
            f[1] = (byte) f.length;
            System.arraycopy(payload, 0, f, 2, payload.length);
            f[f.length - 1] = CRC8.compute(f, f.length - 1);
            write(f);
        }

        public void sendState(int connectionState) throws IOException {
            send(0xC0, new byte[]{(byte) connectionState});
        }

        /** Sends 0xC5 [hlp][data]. */
        public void sendHlp(int hlp, byte[] d) throws IOException {
            byte[] p = new byte[d.length + 1];
            p[0] = (byte) hlp;
            System.arraycopy(d, 0, p, 1, d.length);
            send(0xC5, p);
        }

        public void nack(String text) throws IOException {
            send(0xC3, text.getBytes(StandardCharsets.US_ASCII));
        }

        void readLoop() {
            try {
                InputStream in = socket.getInputStream();
                while (true) {
                    int type = in.read();
                    int len = in.read();
                    if (type < 0 || len < 3) {
                        break;
                    }
                    byte[] f = new byte[len];
                    f[0] = (byte) type;
                    f[1] = (byte) len;
                    for (int i = 2; i < len; i++) {
                        int b = in.read();
                        if (b < 0) {
                            return;
                        }
                        f[i] = (byte) b;
                    }
                    if (CRC8.compute(f, len) != 0) {
                        log("CRC8 mismatch, frame dropped: " + hex(f));
                        continue;
                    }
                    frame(type, Arrays.copyOfRange(f, 2, len - 1));
                }
            } catch (IOException e) {
                // connection closed
            } finally {
                close();
            }
        }

        private void frame(int type, byte[] p) throws IOException {
            switch (type) {
                case 0x80:
                    later(() -> registration(p));
                    break;
                case 0x81:
                    // registration finished: the registration session ends
                    sendState(0);
                    close();
                    break;
                case 0x82:
                    auth(new String(p, StandardCharsets.US_ASCII));
                    break;
                case 0x83:
                    log("session closed");
                    close();
                    break;
                case 0x84: {
                    Data handler = p.length > 0 ? data.get(p[0] & 0xFF) : null;
                    if (handler != null) {
                        handler.run(this, p);
                    } else {
                        log("data without handler: " + hex(p));
                    }
                    break;
                }
                case 0x85:
                    command(p);
                    break;
                default:
                    log("unknown frame 0x" + Integer.toHexString(type));
            }
        }

        /** [kind][method][code, 4 bytes LE][phone]: the car checks its phone and code. */
        private void registration(byte[] p) throws IOException {
            int c = (p[2] & 0xFF) | (p[3] & 0xFF) << 8 | (p[4] & 0xFF) << 16 | (p[5] & 0xFF) << 24;
            String ph = new String(p, 6, p.length - 6, StandardCharsets.US_ASCII);
            log("registration " + (p[0] == 0 ? "init" : "add") + " phone " + ph);
            if (!ph.equals(phone)) {
                nack("no device with this phone number");
                return;
            }
            if (c != code) {
                nack("wrong access code");
                return;
            }
            for (int st = 4; st <= 7; st++) {
                sendState(st);
            }
            send(0xC4, authString.getBytes(StandardCharsets.US_ASCII));
            // the secret, XTEA-encrypted with hash(code as 4 LE bytes), three 8-byte blocks
            int[] key = xtea.hash(new byte[]{(byte) code, (byte) (code >> 8), (byte) (code >> 16), (byte) (code >> 24)});
            byte[] enc = secret.clone();
            xtea.xEnc(enc, key);
            send(0xC1, enc);
        }

        private void auth(String auth) throws IOException {
            if (!auth.equals(authString)) {
                log("auth refused");
                nack("not registered");
                return;
            }
            sessionKey = new byte[4];
            new SecureRandom().nextBytes(sessionKey);
            send(0xC2, sessionKey);
            sendState(1);
            sendState(3);
            for (int hlp : onConnect) {
                sendHlp(hlp, state.get(hlp));
            }
            log("session open, state sent");
        }

        /**
         * Plaintext [seq lo][seq hi][len-2][0x80][cmd][args][pad][crc16 hi][crc16 lo][0][0], the
         * first 16 bytes XTEA-encrypted with hash(secret ++ session key as sent).
         */
        private void command(byte[] p) throws IOException {
            if (sessionKey == null) {
                nack("no session");
                return;
            }
            byte[] k = new byte[28];
            System.arraycopy(secret, 0, k, 0, 24);
            System.arraycopy(sessionKey, 0, k, 24, 4);
            byte[] d = p.clone();
            byte[] block = new byte[16];
            System.arraycopy(d, 0, block, 0, 16);
            xtea.xDec(block, xtea.hash(k));
            System.arraycopy(block, 0, d, 0, 16);
            int n = d.length;
            short crc = xtea.xCRC16((short) 0, d, 0, n - 4);
            if (((crc >> 8) & 0xFF) != (d[n - 4] & 0xFF) || (crc & 0xFF) != (d[n - 3] & 0xFF)) {
                log("command CRC16 mismatch, dropped");
                return;
            }
            int cmd = d[4] & 0xFF;
            byte[] args = Arrays.copyOfRange(d, 5, n - 4);
            later(() -> answer(cmd, args));
        }

        /** Runs an answer of the car's after its delay; it is dropped when the connection is gone. */
        private void later(Answer answer) {
            car.schedule(() -> {
                try {
                    answer.run();
                } catch (IOException e) {
                    // connection closed
                }
            }, answerDelayMs, TimeUnit.MILLISECONDS);
        }

        /** Applies a command, then sends the HLPs it changed and its acknowledgement (HLP 17). */
        private void answer(int cmd, byte[] args) throws IOException {
            byte[] rec = new byte[args.length + 1];
            rec[0] = (byte) cmd;
            System.arraycopy(args, 0, rec, 1, args.length);
            received.add(rec);
            Command handler = commands.get(cmd);
            Map<Integer, byte[]> before;
            synchronized (state) {
                before = new HashMap<>(state);
            }
            int err = handler != null ? handler.run(this, args) : ERR_UNKNOWN_COMMAND;
            log("command " + cmd + " args " + hex(args) + " -> " + err);
            for (Map.Entry<Integer, byte[]> e : new TreeMap<>(state).entrySet()) {
                if (!Arrays.equals(e.getValue(), before.get(e.getKey()))) {
                    sendHlp(e.getKey(), e.getValue());
                }
            }
            sendHlp(17, new byte[]{(byte) cmd, (byte) err});
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 34001;
        String phone = args.length > 1 ? args[1] : "+79990001122";
        String code = args.length > 2 ? args[2] : "1234";
        CarRelay relay = new CarRelay(phone, code).start(port);
        log("car " + phone + " code " + code + ", listening on 127.0.0.1:" + relay.port());
        Thread.currentThread().join();
    }
}
