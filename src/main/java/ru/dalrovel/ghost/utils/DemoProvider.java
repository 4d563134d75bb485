/*
 * Simulates the car controller for demo mode by writing values straight into the current profile's
 * State objects instead of sending commands. The engine, heater, protection and toggle commands
 * change state mostly through runDelayed. There a worker thread sleeps 500 ms, writes the byte and
 * calls notifyStateSystemChange, and, except in the Silently helpers, sleeps 2 s more in
 * sendBroadcastUpdate before sending a local broadcast. A one-second ticker (startTicking, tick)
 * drives the heater and ventilation countdowns and the simulated engine temperature, and stops
 * itself once demo mode ends. Separate one-shot Timers start the engine 30 s after preheating and
 * switch car search off after searchCarDelayMs. Task calls just report 0, and the raw packet
 * methods do nothing.
 */
package ru.dalrovel.ghost.utils;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import util.log.Logger;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.model.StateService3;
import ru.dalrovel.ghost.model.Task;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.tecel.fancontrol.R;

public class DemoProvider implements BaseProvider {

    /**
     * Per-instance holder of the ticker Timer and the simulated engine temperature; the heater and
     * ventilation counters inside FakeParams are static, so every DemoProvider shares them.
     */
    FakeParams fakeParams = new FakeParams();
    /**
     * One-shot timer for the delayed engine start scheduled by startEngineAfterPreheating; it is
     * cleared by cancelHeaterTimer, which stopHeater calls while preheating and tick calls once
     * demo mode is off.
     */
    Timer heaterTimer;
    Timer searchCarTimer;
    /**
     * Simulated seconds per tick. The int counters use compound assignment, so heaterRemainingSec
     * -= timeScale * 1 computes in float and narrows back to int; with 1, each tick moves them by
     * exactly one second.
     */
    float timeScale = 1;
    /**
     * Delay before startSearchCarTimer switches car search off again: 30 000 ms.
     */
    int searchCarDelayMs = 30 * 1000;
    /**
     * Both messages are static finals looked up once, when the class is initialised, so they keep
     * the text resolved at that moment.
     */
    private static final String serviceErrorMessage = AppHelper.getStringResource("demo_service_on_error");
    private static final String protectionErrorMessage = AppHelper.getStringResource("demo_protection_on_error");

    /**
     * No task queue is kept: okListener, if given, gets 0 at once on the caller's thread, and
     * errorListener, queueIndex and moreToDelete are never used.
     */
    @Override
    public void deleteTask(final int queueIndex, final Listener okListener, final Listener errorListener, boolean moreToDelete) {
        if(okListener != null)
            okListener.onResult(0);
    }

    @Override
    public void sendFuelTankCapacity(final int capacity) {
        // These writes go straight into the states rather than through runDelayed, so there is no
        // notifyStateSystemChange call and no broadcast.
        StateService3 stateService3 = ProfileMgr.getCurrentProfile().getStateService3();
        final State stateService = ProfileMgr.getCurrentProfile().getStateService();
        // capacity is stored as the tank capacity. With an empty tank the fuel level stays at 35
        // as a percent; otherwise it is 35 % of capacity. For example 60 gives 21, truncated by
        // integer division.
        stateService3.setByte("fueltank_capacity", (byte)capacity);
        stateService.setByte("dimension_fuel_level", (byte)(stateService3.isFuelTankEmpty() ? 0 : 1));
        final int initialFuelLevelPercent = 35;
        stateService.setByte("fuel_level", (byte)(stateService3.isFuelTankEmpty() ? initialFuelLevelPercent : (initialFuelLevelPercent * capacity) / 100));
    }

    /**
     * Schedules one sensor byte for whichever profile is current when the worker wakes. Like each
     * set*State helper below, the write happens about 500 ms later, followed by
     * notifyStateSystemChange and then sendBroadcastUpdate on the same worker thread.
     */
    private void setSensorState(final String sensor, final Byte value) {
        runDelayed(new Runnable() {
            @Override
            public void run() {
                ProfileMgr.getCurrentProfile().getStateSensors().setByte(sensor, value);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
                // sendBroadcastUpdate sleeps 2 s first, so the UI broadcast follows the write by
                // about 2 s and the original call by about 2.5 s.
                sendBroadcastUpdate();
            }
        });
    }

    private void setServiceState(final String item, final Byte value) {
        runDelayed(new Runnable() {
            @Override
            public void run() {
                ProfileMgr.getCurrentProfile().getStateService().setByte(item, value);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
                sendBroadcastUpdate();
            }
        });
    }

    /**
     * Silent variant: the same write and notification, but no broadcast. Only the per-second tick
     * path calls the Silently helpers.
     */
    private void setServiceStateSilently(final String item, final Byte value) {
        runDelayed(new Runnable() {
            @Override
            public void run() {
                ProfileMgr.getCurrentProfile().getStateService().setByte(item, value);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        });
    }

    private void setService2State(final String item, final Byte value) {
        runDelayed(new Runnable() {
            @Override
            public void run() {
                ProfileMgr.getCurrentProfile().getStateService2().setByte(item, value);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
                sendBroadcastUpdate();
            }
        });
    }

    private void setService2StateSilently(final String item, final Byte value) {
        runDelayed(new Runnable() {
            @Override
            public void run() {
                ProfileMgr.getCurrentProfile().getStateService2().setByte(item, value);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        });
    }

    private void setService4State(final String item, final Byte value) {
        runDelayed(new Runnable() {
            @Override
            public void run() {
                ProfileMgr.getCurrentProfile().getStateService4().setByte(item, value);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
                sendBroadcastUpdate();
            }
        });
    }

    private void setService4StateSilently(final String item, final Byte value) {
        runDelayed(new Runnable() {
            @Override
            public void run() {
                ProfileMgr.getCurrentProfile().getStateService4().setByte(item, value);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
            }
        });
    }

    private void setSystemState(final String item, final Byte value) {
        runDelayed(new Runnable() {
            @Override
            public void run() {
                ProfileMgr.getCurrentProfile().getStateSystem().setByte(item, value);
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
                sendBroadcastUpdate();
            }
        });
    }

    /**
     * Switches service mode on or off unless protection is armed. A refusal hides the loading
     * dialog and shows a toast on the calling thread, unlike isBlockedByServiceMode, which posts
     * to the main looper.
     */
    @Override
    public void setServiceMode(final boolean isEnabled) {
        State stateSystem = ProfileMgr.getCurrentProfile().getStateSystem();
        // protectionOn writes modeProtection 1 and protectionOff writes 0, after which the switch
        // is allowed.
        if (stateSystem.getByte("modeProtection") == 1 || stateSystem.getByte("modeProtection") == 2) {
            MainActivity.hideLoadingDialog();
            showToast(protectionErrorMessage);
            return;
        }
        // On writes 1, the value isBlockedByServiceMode tests for; off writes 2.
        setSystemState("modeService", (byte) (isEnabled ? 1 : 2));
    }

    /**
     * Blocked in service mode. stopEngine() writes the matching stopped-engine values back.
     */
    @Override
    public void startEngine() {
        if(isBlockedByServiceMode())
            return;
        setSystemState("ignition", (byte)5);
        setServiceState("automatic_engine_start", (byte)3);
        // While the ticker runs, tick rewrites engine_temperature every second from
        // fakeParams.engineTemp, which this method leaves unchanged, so 140 shows only until the
        // next silent write lands.
        setServiceState("engine_temperature", (byte)140);
        setServiceState("salon_temperature", (byte)72);
        setServiceState("battery_voltage", (byte)90);
        setService2State("engine_rpm", (byte)12);
        setService2State("starter_working_time", (byte)85);
        setService2State("starter_time_to_off", (byte)15);
        // The sound changes at once on the caller's thread, while the state writes above land
        // about 500 ms later.
        SoundMgr.setState(SoundMgr.engineStartType);
    }

    /**
     * The task is not stored; okListener gets 0 immediately and errorListener is never called.
     */
    @Override
    public void createTask(Task task, final Listener okListener, final Listener errorListener) {
        if (okListener != null) {
            okListener.onResult(0);
        }
    }

    /**
     * As in createTask: nothing changes and okListener gets 0.
     */
    @Override
    public void updateTask(Task task, final Listener okListener, final Listener errorListener) {
        if (okListener != null) {
            okListener.onResult(0);
        }
    }

    @Override
    public void setEngineBlocking(boolean enable) {
        if(isBlockedByServiceMode())
            return;
        // Enabling writes 3, disabling writes 1.
        setSystemState("engineBlockingUser", (byte) (enable ? 3 : 1));
    }

    /**
     * The car's trouble codes after a demo diagnostic run: P0300 and P0171, in the two-byte form
     * compound data 1 carries them (CarMalfunctionManager.parse).
     */
    @Override
    public void startMalfunctionDiagnostic() {
        setMalfunctionCodes(new byte[]{0x03, 0x00, 0x01, 0x71});
    }

    @Override
    public void startMalfunctionClear() {
        // An empty code array, so parse receives a zero-capacity buffer.
        setMalfunctionCodes(new byte[0]);
    }

    /**
     * Shared by diagnostic and clear: after the runDelayed pause it wraps the codes in a
     * ByteBuffer sized to them and hands it to the profile's malfunction manager, then notifies
     * and broadcasts like the set*State helpers.
     */
    private void setMalfunctionCodes(final byte[] codes) {
        runDelayed(new Runnable() {
            @Override
            public void run() {
                ProfileMgr.getCurrentProfile().getCarMalfunctionManager().parse(ByteBuffer.allocate(codes.length).put(codes));
                ProfileMgr.getCurrentProfile().notifyStateSystemChange();
                sendBroadcastUpdate();
            }
        });
    }

    /**
     * Heater step for one tick. In modes 1 and 3 it counts down the configured time. In mode 2 it
     * runs until the engine is warm. Either way it stops via startEngineAfterPreheating, or via stopHeater()
     * when that declines.
     */
    void updateHeaterTimer() {
        // The condition is reread on every tick, so a change to heater_shutdown_condition takes
        // effect on the next second.
        int mode = getHeaterShutdownCondition();
        if (mode == 1 || mode == 3) {
            FakeParams.heaterElapsedSec += timeScale * 1;
            // Remaining time is tested before it is decremented. Starting from 600 s, the 600th
            // tick brings it to 0 and the 601st ends the run.
            if (FakeParams.heaterRemainingSec <= 0) {
                if(!startEngineAfterPreheating())
                    stopHeater();
                return;
            }
            FakeParams.heaterRemainingSec -= timeScale * 1;
            // Engine temperature rises one step per tick until it reaches 150; tick then writes it
            // to engine_temperature.
            if (fakeParams.engineTemp < 150)
                fakeParams.engineTemp += 1;
            // Shown as whole minutes plus five-second steps: 599 s remaining gives
            // heater_time_to_off 9 and heater_time_to_off_sec 59 / 5 = 11.
            setService2StateSilently("heater_working_time", (byte) (FakeParams.heaterElapsedSec / 60));
            setService2StateSilently("heater_time_to_off", (byte) (FakeParams.heaterRemainingSec / 60));
            setService2StateSilently("heater_time_to_off_sec", (byte) ((FakeParams.heaterRemainingSec % 60) / 5));
        }
        else if (mode == 2) {
            State stateService = ProfileMgr.getCurrentProfile().getStateService();
            // Stops once the engine_temperature that tick writes from fakeParams.engineTemp
            // exceeds engine_temp_to_turn_off_heater, the threshold stored by
            // setHeaterOffParameters. A reading of -1 is not compared.
            if (stateService.getByte("engine_temperature") != -1 &&
                    stateService.getByte("engine_temperature") > ProfileMgr.getCurrentProfile().getStateAllServiceSystem().getByte("engine_temp_to_turn_off_heater")) {
                if(!startEngineAfterPreheating())
                    stopHeater();
                return;
            }
            // This mode has no countdown: only elapsed time and temperature move.
            FakeParams.heaterElapsedSec += timeScale * 1;
            if (fakeParams.engineTemp < 150)
                fakeParams.engineTemp += timeScale * 1;
        }
    }

    /**
     * Used by tick whenever automatic_heater_start is not 3: one step down per tick, stopping at
     * 40, the value engineTemp starts at.
     */
    void cooldownEngineTemp() {
        if (fakeParams.engineTemp > 40)
            fakeParams.engineTemp -= timeScale * 1;
    }

    /**
     * When preheating is active, ends heating and hands over to a delayed engine start, returning
     * true. Otherwise it returns false, so the caller falls back to stopHeater.
     */
    boolean startEngineAfterPreheating() {
        if(ProfileMgr.getCurrentProfile().getStateService().isPreheatingActive()) {
            // Once this write lands, tick stops calling updateHeaterTimer.
            setServiceState("automatic_heater_start", (byte) 1);
            setService2State("heater_working_time", (byte) 0);
            setService2State("heater_time_to_off", (byte) 0);
            // Cancelling first keeps at most one delayed start pending.
            cancelHeaterTimer();
            heaterTimer = new Timer();
            heaterTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread 30 s later. It clears preheating_mode, then calls
                    // startEngine, which checks service mode again at that point.
                    setServiceState("preheating_mode", (byte)-1);
                    startEngine();
                }
            }, 30 * 1000);
            return true;
        }
        return false;
    }

    /**
     * Clears preheating_mode after the runDelayed pause whether or not preheating was active; it
     * always returns true, and stopEngine ignores the result.
     */
    boolean stopPreheating() {
        setServiceState("preheating_mode", (byte)-1);
        return true;
    }

    @Override
    public void stopHeater() {
        if(isBlockedByServiceMode())
            return;
        // The pending delayed engine start is cancelled only while preheating is active.
        if(ProfileMgr.getCurrentProfile().getStateService().isPreheatingActive()) {
            cancelHeaterTimer();
            setServiceState("preheating_mode", (byte)-1);
        }
        // Any value other than 3 makes tick switch from updateHeaterTimer to cooldownEngineTemp.
        setServiceState("automatic_heater_start", (byte)1);
        setService2State("heater_working_time", (byte)0);
        setService2State("heater_time_to_off", (byte)0);
        setService2State("heater_time_to_off_sec", (byte)0);
    }

    @Override
    public void startHeater() {
        if(isBlockedByServiceMode())
            return;
        // Starting the heater by hand ends preheating first.
        if(ProfileMgr.getCurrentProfile().getStateService().isPreheatingActive())
            setServiceState("preheating_mode", (byte)-1);
        // 3 is the value tick checks before running updateHeaterTimer.
        setServiceState("automatic_heater_start", (byte)3);
        int mode = getHeaterShutdownCondition();
        if (mode == 1 || mode == 3) {
            // The configured period comes from the low and high bytes that setHeaterOffParameters
            // stores. For 20 minutes the countdown starts at 1200 s and heater_time_to_off shows
            // 20.
            int minutes = getHeaterRunPeriodMinutes();
            FakeParams.heaterElapsedSec = 0;
            FakeParams.heaterRemainingSec = minutes * 60;
            setService2State("heater_working_time", (byte) 0);
            setService2State("heater_time_to_off", (byte) minutes);
            setService2State("heater_time_to_off_sec", (byte) 0);
            FakeParams.heaterElapsedSec = 0;
            FakeParams.heaterRemainingSec = minutes * 60;
            tick();
        }
        else if (mode == 2) {
            // Mode 2 ends on engine temperature, not time, so the countdown and its three shown
            // fields are set to -1.
            FakeParams.heaterRemainingSec = -1;
            setService2State("heater_working_time", (byte) -1);
            setService2State("heater_time_to_off", (byte) -1);
            setService2State("heater_time_to_off_sec", (byte) -1);
            FakeParams.heaterRemainingSec = -1;
            tick();
        }
    }

    /**
     * Adds one more configured period to the time left, with no service-mode check. With 125 s
     * left and a 20-minute period this gives 1325 s, heater_time_to_off 22 and
     * heater_time_to_off_sec (1325 % 60) / 5 = 1.
     */
    @Override
    public void continueHeater() {
        FakeParams.heaterRemainingSec += getHeaterRunPeriodMinutes() * 60;
        setService2State("heater_time_to_off", (byte) (FakeParams.heaterRemainingSec / 60));
        setService2State("heater_time_to_off_sec", (byte) ((FakeParams.heaterRemainingSec % 60) / 5));
    }

    /**
     * Once nothing remains, stopVentilation sets ventilation_system_start to 1, which ends the
     * counting in tick.
     */
    void updateVentilationTimer() {
        // Elapsed time advances on every tick, including the one that ends the run.
        FakeParams.ventilationElapsedSec += timeScale * 1;
        if (FakeParams.ventilationRemainingSec > 0) {
            FakeParams.ventilationRemainingSec -= timeScale * 1;
            setService4StateSilently("ventilation_working_time", (byte) (FakeParams.ventilationElapsedSec / 60));
            setService4StateSilently("ventilation_time_to_off", (byte) (FakeParams.ventilationRemainingSec / 60));
            // Uses the same whole-minute plus five-second-step format as the heater fields.
            setService4StateSilently("ventilation_time_to_off_sec", (byte) ((FakeParams.ventilationRemainingSec % 60) / 5));
        } else {
            stopVentilation();
        }
    }

    /**
     * Called by updateVentilationTimer when time runs out. It zeroes the minute fields but leaves
     * ventilation_time_to_off_sec as last written.
     */
    public void stopVentilation() {
        if(isBlockedByServiceMode())
            return;
        setService4State("ventilation_system_start", (byte) 1);
        setService4State("ventilation_working_time", (byte)0);
        setService4State("ventilation_time_to_off", (byte)0);
    }

    @Override
    public void protectionOn() {
        if(isBlockedByServiceMode())
            return;
        // anxiety is written directly, with no delay, notification or broadcast, so it changes
        // before modeProtection lands about 500 ms later; protectionOff does the same.
        ProfileMgr.getCurrentProfile().getStateSystem().setByte("anxiety", (byte) 2);
        // setServiceMode refuses to switch while this value is 1.
        setSystemState("modeProtection", (byte)1);
        SoundMgr.setState(SoundMgr.protectionOnType);
    }

    @Override
    public void stopEngine() {
        if(isBlockedByServiceMode())
            return;
        // Ends any preheating as well; stopPreheating writes preheating_mode whether or not
        // preheating was active.
        stopPreheating();
        setSystemState("ignition", (byte)0);
        setServiceState("automatic_engine_start", (byte)1);
        // Like startEngine's value, this holds only until tick's next silent write from
        // fakeParams.engineTemp.
        setServiceState("engine_temperature", (byte)40);
        setServiceState("salon_temperature", (byte)40);
        setServiceState("battery_voltage", (byte)74);
        setService2State("engine_rpm", (byte)-1);
        setService2State("starter_working_time", (byte)0);
        setService2State("starter_time_to_off", (byte)0);
        SoundMgr.setState(SoundMgr.engineStopType);
    }

    @Override
    public void protectionOff() {
        if(isBlockedByServiceMode())
            return;
        ProfileMgr.getCurrentProfile().getStateSystem().setByte("anxiety", (byte) 2);
        setSystemState("modeProtection", (byte)0);
        // Disarming also clears each temporary sensor disable, each through its own delayed write
        // and broadcast.
        setSensorState("shock_sensor_temporarily_disable", (byte)0);
        setSensorState("bulk_sensor_temporarily_disable", (byte)0);
        setSensorState("shock_sensor_volume_off", (byte)0);
        setSensorState("add1_sensor_temporarily_disable", (byte)0);
        setSensorState("add2_sensor_temporarily_disable", (byte)0);
        SoundMgr.setState(SoundMgr.protectionOffType);
    }

    @Override
    public void sendPacketD(byte[] payload) {
    }

    @Override
    public void sendRawD(byte[] payload) {
    }

    /**
     * command[1] packs two 1-based indexes, 0xF leaving that value unchanged: the low nibble
     * indexes settings_temp and the high nibble indexes settings_time. For 0x21 the temperature
     * comes from siteCels[0] and the hours from siteHrs[1].
     */
    @Override
    public void sendEngineOffCommand(byte[] command) {
        String[] siteCels = GhostApp.getAppContext().getResources().getStringArray(R.array.settings_temp);
        String[] siteHrs = GhostApp.getAppContext().getResources().getStringArray(R.array.settings_time);
        byte status = command[1];
        byte progresCels = (byte)(status&0x0F);
        // Shifting a byte sign-extends, so the mask is what keeps just the nibble: 0xF1 gives 15,
        // not -1.
        byte progressHours = (byte)((status>>4)&0x0F);
        if (progresCels != 0xF) {
            // Temperatures are stored as the parsed entry plus 50, so an entry of "20" is stored
            // as 70. Index 0 is not valid, since it would read element -1.
            Byte temperature = (byte)(50 + (int)Byte.parseByte(siteCels[(int) progresCels - 1]));
            ProfileMgr.getCurrentProfile().getStateAllServiceSystem().setByte("engine_temp_to_turn_off_engine", temperature);
        }

        if (progressHours != 0xF) {
            // Hours become minutes and are split into two bytes: "5" gives 300, stored as low 44
            // and high 1.
            int timeInMinutes = (int)Byte.parseByte(siteHrs[(int)progressHours - 1]) * 60;
            ProfileMgr.getCurrentProfile().getStateAllServiceSystem().setByte("engine_run_time_period_to_off_low", (byte)(timeInMinutes & 0x00FF));
            ProfileMgr.getCurrentProfile().getStateAllServiceSystem().setByte("engine_run_time_period_to_off_high", (byte)((timeInMinutes >> 8) & 0x00FF));
        }
    }

    @Override
    public void sendPacketF(byte[] command) {
    }

    /**
     * Same layout as sendEngineOffCommand, but it sets the heater's temperature and run time.
     */
    @Override
    public void setHeaterOffParameters(byte[] command) {
        String[] heaterCels = GhostApp.getAppContext().getResources().getStringArray(R.array.settings_heater_temp);
        String[] siteHrs = GhostApp.getAppContext().getResources().getStringArray(R.array.settings_time);
        byte status = command[1];
        byte progresCels = (byte)(status&0x0F);
        byte progressHours = (byte)((status>>4)&0x0F);
        if (progresCels != 0xF) {
            // engine_temp_to_turn_off_heater is the threshold that updateHeaterTimer compares
            // engine_temperature against in mode 2.
            Byte temperature = (byte)(50 + (int)Byte.parseByte(heaterCels[(int) progresCels - 1]));
            ProfileMgr.getCurrentProfile().getStateAllServiceSystem().setByte("engine_temp_to_turn_off_heater", temperature);
        }

        if (progressHours != 0xF) {
            int timeInMinutes = (int)Byte.parseByte(siteHrs[(int)progressHours - 1]) * 60;
            // getHeaterRunPeriodMinutes reads these two bytes back for startHeater and
            // continueHeater.
            ProfileMgr.getCurrentProfile().getStateAllServiceSystem().setByte("heater_run_time_period_to_off_low", (byte)(timeInMinutes & 0x00FF));
            ProfileMgr.getCurrentProfile().getStateAllServiceSystem().setByte("heater_run_time_period_to_off_high", (byte)((timeInMinutes >> 8) & 0x00FF));
        }
    }

    @Override
    public void handleResponseI(byte[] command) { }

    @Override
    public void writeDataQ(byte[] data) { }

    @Override
    public void sendCommandY(byte[] data) {

    }

    /**
     * Nothing changes and the listener is never called, unlike setServiceMode above.
     */
    @Override
    public void setServiceModeWithCode(final boolean enable, final int code, final int mode, final Listener listener) {
    }

    @Override
    public void setSearchMode(boolean toggle) {
        if(isBlockedByServiceMode())
            return;
        // On writes 1, off writes 2.
        setSystemState("searchCarInParking", toggle ? (byte)1 : (byte)2);
        // Switching on starts a 30 s timer that calls setSearchMode(false) from its own thread.
        if (toggle)
            startSearchCarTimer();
        else
            cancelSearchCarTimer();
    }

    @Override
    public void setSirenEnabled(boolean toggle) {
        if(isBlockedByServiceMode())
            return;
        setSystemState("resolutionSiren", toggle ? (byte)1 : (byte)2);
    }

    @Override
    public void setAnxiety(boolean toggle) {
        if(isBlockedByServiceMode())
            return;
        setSystemState("anxiety", toggle ? (byte)1 : (byte)2);
    }

    @Override
    public void setTrunkOpen(boolean toggle) {
        if(isBlockedByServiceMode())
            return;
        setSystemState("trunk", toggle ? (byte)1 : (byte)2);
    }

    @Override
    public void setFlagP(boolean toggle) { }

    @Override
    public void connect() { }

    @Override
    public void requestLocation() { }

    @Override
    public void requestManualCoordinates() { }

    /**
     * The sensor screen writes the demo sensor state itself, so nothing is changed here.
     */
    @Override
    public void setImpactSensors(byte[] values) { }

    @Override
    public void setLeanMoveSensors(byte[] values) { }

    @Override
    public void setAdd1Sensors(byte[] values) { }

    @Override
    public void setAdd2Sensors(byte[] values) { }

    /**
     * Same layout as sendEngineOffCommand: data[1] packs two 1-based indexes, the low nibble into
     * the start temperatures and the high nibble into the start voltages, 0xF leaving a value
     * unchanged. Voltages are stored as tenths of a volt above 5 V, so "12.4" becomes 74.
     */
    @Override
    public void sendEngineStartThresholds(byte[] data) {
        String[] tempValues = GhostApp.getAppContext().getResources().getStringArray(R.array.settings_temp_on);
        String[] voltValues = GhostApp.getAppContext().getResources().getStringArray(R.array.settings_ACB_on);
        byte tempLevel = (byte)(data[1]&0x0F);
        byte voltLevel = (byte)((data[1]>>4)&0x0F);
        if (tempLevel != 0xF) {
            Byte temperature = (byte)(50 + (int)Byte.parseByte(tempValues[(int) tempLevel - 1]));
            ProfileMgr.getCurrentProfile().getStateAllServiceSystem().setByte("engine_temp_for_task_by_temp", temperature);
        }
        if (voltLevel != 0xF) {
            Byte voltage = (byte)Math.round((Float.parseFloat(voltValues[(int) voltLevel - 1]) - 5) * 10);
            ProfileMgr.getCurrentProfile().getStateAllServiceSystem().setByte("acc_voltage_for_task_by_voltage", voltage);
        }
    }

    /**
     * data[0] packs two 1-based indexes, the time in bits 0-2 and the temperature in bits 3-5, 7
     * leaving a value unchanged. The screen writes the mode (data[1]) itself.
     */
    @Override
    public void sendClimateSystemOffMode(byte[] data) {
        String[] tempValues = GhostApp.getAppContext().getResources().getStringArray(R.array.settings_climate_start_temp);
        String[] timeValues = GhostApp.getAppContext().getResources().getStringArray(R.array.settings_climate_pass_time);
        byte timeStep = (byte)(data[0]&0x07);
        // Example: data[0] = 0x0A selects time entry 2 and temperature entry 1.
        byte tempStep = (byte)((data[0]>>3)&0x07);
        if (tempStep != 0x07) {
            // Same plus-50 temperature storage as sendEngineOffCommand, but written into the
            // service 4 state.
            Byte temperature = (byte)(50 + (int)Byte.parseByte(tempValues[(int) tempStep - 1]));
            ProfileMgr.getCurrentProfile().getStateService4().setByte("climate_system_temp_to_on", temperature);
        }
        if (timeStep != 0x07) {
            // The pass time is stored as the parsed number itself, with no offset.
            ProfileMgr.getCurrentProfile().getStateService4().setByte("climate_system_pass_time", (byte)Integer.parseInt(timeValues[(int) timeStep - 1]));
        }
    }

    // Runs the given task on a new thread after a short delay
    private void runDelayed(final Runnable runnable) {
        // Every call starts its own thread, so several writes issued by one command each land
        // about 500 ms later, with no fixed order among them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the task still runs, just sooner.
                    Logger.logException(e);
                }
                runnable.run();
            }
        }).start();
    }

    /**
     * Toast.makeText needs a thread with a Looper; callers on timer threads reach it through the
     * main-looper post in isBlockedByServiceMode.
     */
    private void showToast(final String message) {
        Toast.makeText(GhostApp.getAppContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Turns the low and high bytes stored by setHeaterOffParameters into minutes through
     * State.toMinutes.
     */
    private int getHeaterRunPeriodMinutes() {
        State stateSystem = ProfileMgr.getCurrentProfile().getStateAllServiceSystem();
        Byte runPeriodMinutesLow = stateSystem.getByte("heater_run_time_period_to_off_low");
        Byte runPeriodMinutesHigh = stateSystem.getByte("heater_run_time_period_to_off_high");
        return stateSystem.toMinutes(runPeriodMinutesLow, runPeriodMinutesHigh);
    }

    /**
     * Replaces any running ticker, so only one runs at a time. The first tick comes after 1 s,
     * then one per second on the Timer's thread.
     */
    void startTicking() {
        cancelTicker();
        fakeParams.timer = new Timer();
        fakeParams.timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        }, 1000, 1000);
    }

    void cancelTicker() {
        // Cancelling and nulling the field makes repeat calls harmless, as in the two cancel
        // helpers below.
        if(fakeParams.timer != null) {
            fakeParams.timer.cancel();
            fakeParams.timer = null;
        }
    }

    void cancelHeaterTimer() {
        if(heaterTimer != null) {
            heaterTimer.cancel();
            heaterTimer = null;
        }
    }

    /**
     * Restarting cancels the previous timer, so the 30 s count starts again from the latest
     * switch-on.
     */
    void startSearchCarTimer() {
        cancelSearchCarTimer();
        searchCarTimer = new Timer();
        searchCarTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                setSearchMode(false);
            }
        }, searchCarDelayMs);
    }

    void cancelSearchCarTimer() {
        if(searchCarTimer != null) {
            searchCarTimer.cancel();
            searchCarTimer = null;
        }
    }

    /**
     * Read fresh from the service 2 state on each call; startHeater and updateHeaterTimer branch
     * on the values 1, 2 and 3.
     */
    int getHeaterShutdownCondition() {
        State state = ProfileMgr.getCurrentProfile().getStateService2();
        return state.getByte("heater_shutdown_condition");
    }

    // Shows an error and returns true while the service mode is on. The search timer and a
    // pending engine start reach it on their timer threads, so the error is shown on the UI thread.
    boolean isBlockedByServiceMode() {
        if(ProfileMgr.getCurrentProfile().getStateSystem().getByte("modeService") == 1) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.hideLoadingDialog();
                    showToast(serviceErrorMessage);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Runs once per second from the ticker, and also directly from startHeater on the caller's thread.
     * Once demo mode is off it cancels its own ticker and the heater timer.
     */
    void tick() {
        if(!AppHelper.isDemoMode()) {
            cancelTicker();
            cancelHeaterTimer();
            return;
        }
        // Only 3, which startHeater writes, advances the heater; any other value cools the engine
        // down.
        if (ProfileMgr.getCurrentProfile().getStateService().getByte("automatic_heater_start") == 3) {
            updateHeaterTimer();
        }
        else
            cooldownEngineTemp();
        // Written on every tick, heater or not, without a broadcast, overwriting the
        // engine_temperature values that startEngine and stopEngine set.
        setServiceStateSilently("engine_temperature", (byte) fakeParams.engineTemp);
        // Ventilation counts only while ventilation_system_start is 3; stopVentilation writes 1.
        if (ProfileMgr.getCurrentProfile().getStateService4().getByte("ventilation_system_start") == 3) {
            updateVentilationTimer();
        }
    }

    /**
     * Blocks its caller for 2 s, then sends the update intent through LocalBroadcastManager, so
     * only receivers inside this app get it. Its only callers are runDelayed worker threads.
     */
    void sendBroadcastUpdate() {
        try {
            Thread.sleep(2000);
        }
        catch (InterruptedException e) {
            Logger.logException(e);
        }
        Intent myIntent = new Intent(BCTags.uiIntentAction);
        myIntent.putExtra(BCTags.extraMessage, 6);
        myIntent.putExtra(BCTags.extraParam, 0);
        LocalBroadcastManager.getInstance(GhostApp.getAppContext()).sendBroadcast(myIntent);
    }

    /**
     * timer and engineTemp belong to each instance, while the four counters are static and shared.
     * The counters start at -1, and startHeater resets the heater pair.
     */
    public static class FakeParams {
        static int heaterElapsedSec = -1;
        static int heaterRemainingSec = -1;
        static int ventilationElapsedSec = -1;
        static int ventilationRemainingSec = -1;
        Timer timer;
        int engineTemp = 40;
    }
}
