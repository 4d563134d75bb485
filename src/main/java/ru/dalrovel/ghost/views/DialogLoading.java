/*
 * Shows a full-screen overlay while a command to the car system is carried out, with a progress
 * bar, a status line and Cancel or Back buttons. show, showCommand, showForCommand and setListener
 * store the command name and a value in commandName and commandValue, then showWithTimeout makes
 * the overlay visible on the UI thread and starts a timeout that reports failure. The outcome
 * comes back through showResult: 0 hides the overlay and may play a pending sound, and any other
 * value swaps in the Back button. Cancel sends the opposite command and reopens the overlay for
 * it. stateSystemUpdated lets a shock-sensor change on older firmware count as success.
 */
package ru.dalrovel.ghost.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.model.StateSensors;
import ru.dalrovel.ghost.model.StateSystem;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.dalrovel.ghost.utils.Listener;
import ru.dalrovel.ghost.utils.Prefs;
import ru.dalrovel.ghost.utils.SoundMgr;
import ru.tecel.fancontrol.R;

public class DialogLoading extends LinearLayout {
    View loadingView;
    TextView loadingText;
    TextView logView;
    ScrollView logScroll;
    /**
     * Name of the command in progress; null when the overlay was opened through setListener or
     * before any command, and then the generic loading text is shown.
     */
    String commandName;
    /**
     * Value the status text and the Cancel action are chosen from; showForCommand reads it from
     * the profile state, showCommand passes it in, and describeCommand sets it to -1 for a name or
     * value it has no text for.
     */
    Byte commandValue;
    Button cancelButton;
    Button backButton;
    /**
     * When set, a successful result leaves the overlay open and the timeout running, and Back
     * reports 13 to it; show and showCommand clear it.
     */
    Listener listener = null;
    View progressBar;
    /**
     * Timeout of the current command; each show replaces it, and hide and a result without a
     * listener cancel it.
     */
    Timer timer;

    public DialogLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadingView = View.inflate(getContext(), R.layout.loading_screen, null);
        cancelButton = loadingView.findViewById(R.id.btnCancelCommand);
        backButton = loadingView.findViewById(R.id.btnBack);
        logView = loadingView.findViewById(R.id.loggi);
        logScroll = loadingView.findViewById(R.id.loggi_scroll);
        loadingText = loadingView.findViewById(R.id.textLoading);
        progressBar = loadingView.findViewById(R.id.progressBar2);
        // The layout is inflated with no parent, so it is given MATCH_PARENT parameters here to
        // cover this whole view.
        loadingView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        addView(loadingView);
        // Consumes clicks so that views under the overlay do not receive them
        loadingView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // The layout preview stops here, before showResult reads preferences and the current
        // profile.
        if (isInEditMode()) {
            return;
        }

        // With no listener and no command name this hides the progress bar, Cancel and the overlay
        // itself, so the view starts hidden.
        showResult(0);
    }

    /**
     * Only acts for modeAllSensors on firmware with a GSM revision below 3017: once the shock
     * sensor's armed state differs from commandValue, the command counts as done. Example:
     * commandValue 0 and the sensor becomes armed, so 0 != 1, commandValue becomes 1, the text
     * reads SHOCK_SENSOR_ENABLED and showResult(0) closes the overlay.
     */
    public void stateSystemUpdated(StateSystem state) {
        if (commandName != null && commandName.equals("modeAllSensors")) {
            boolean value = false;
            if (commandValue.byteValue() != ((value = StateSensors.isShockSensorArmed()) ? (byte) 0x01 : 0)) {
                // If the profile or its software version is null, nothing happens.
                if (ProfileMgr.getCurrentProfile() != null
                        && ProfileMgr.getCurrentProfile().getSoftwareVersion() != null
                        && !(ProfileMgr.getCurrentProfile().getSoftwareVersion().getGsmSoftwareRevision() >= 3017)) {
                    value = StateSensors.isShockSensorArmed();
                    commandValue = (value ? (byte) 0x01 : (byte) 0);
                    if (commandValue.byteValue() == 1)
                        setLogs(AppHelper.getStringResource("SHOCK_SENSOR_ENABLED"));
                    else
                        setLogs(AppHelper.getStringResource("SHOCK_SENSOR_DISABLED"));
                    showResult(0);
                }
            }
        }
    }

    /**
     * 0 means success; any other value means failure, for example 16 from the timeout. With a
     * listener set and result 0 neither branch runs, so the overlay and its timeout stay.
     */
    public void showResult(int result) {
        if (loadingView == null) {
            return;
        }
        if (result == 0 && listener == null) {
            progressBar.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);

            // The success text is written only in demo mode or when the device language differs
            // from the phone language; otherwise the status line keeps its earlier text.
            if (AppHelper.isDemoMode() ||
                    (Prefs.getPrizrakLanguage().compareTo(Prefs.getMobileLanguage()) != 0)) {
                setLogs(AppHelper.getStringResource("COMMAND_EXECUTION_SUCCESS"));
            }

            State state = ProfileMgr.getCurrentProfile().getStateSystem();
            // A nonzero SoundMgr state marks a pending sound. The start sound plays only if
            // ignition now reads 5 and the pending type is engine start, the stop sound only if it
            // is not 5 and the type is engine stop. The state is reset either way, so a sound
            // plays at most once per command.
            if ("ignition".equals(commandName) && SoundMgr.getState() != 0) {
                if (state.getByte("ignition").byteValue() == 5
                        && SoundMgr.getState() == SoundMgr.engineStartType) {
                    SoundMgr.playEngineStart();
                } else if (state.getByte("ignition").byteValue() != 5
                        && SoundMgr.getState() == SoundMgr.engineStopType) {
                    SoundMgr.playEngineStop();
                }
                SoundMgr.setState(0);
            } else if ("modeProtection".equals(commandName) && SoundMgr.getState() != 0) {
                // Same rule for protection: the "on" sound needs state 1 and the "on" type, the
                // "off" sound needs state 0 and the "off" type.
                if (state.getByte("modeProtection").byteValue() == 1
                        && SoundMgr.getState() == SoundMgr.protectionOnType) {
                    SoundMgr.playProtectionOn();
                } else if (state.getByte("modeProtection").byteValue() == 0
                        && SoundMgr.getState() == SoundMgr.protectionOffType) {
                    SoundMgr.playProtectionOff();
                }
                SoundMgr.setState(0);
            }
            // With a command the overlay stays up for 2 seconds so the result can be read. This
            // local Timer is not the timeout field, so hide does not stop it.
            if (commandName != null) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the timer's thread, so the view change is posted to
                        // the Activity's UI thread; the context must be an Activity.
                        if (getContext() != null) {
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }, 2000);
            } else
                loadingView.setVisibility(GONE);
        } else if (result != 0) {
            // On failure Back replaces Cancel, since the command can no longer be reversed from
            // here.
            backButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(GONE);
            if ((Prefs.getPrizrakLanguage().compareTo(Prefs.getMobileLanguage()) != 0)) {
                setLogs(AppHelper.getStringResource("COMMAND_EXECUTION_ERROR"));
            }
            progressBar.setVisibility(View.GONE);
            // Back restores the default text and the progress bar for the next show, then reports
            // 13 to the listener if there is one.
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadingView.setVisibility(View.GONE);
                    loadingText.setText(R.string.loading_command);
                    progressBar.setVisibility(VISIBLE);
                    if (listener != null) {
                        listener.onResult(13);
                    }
                }
            });
        }
        // Stops the timeout so it cannot report an error after the result; with a listener set the
        // timeout keeps running.
        if (timer != null && listener == null) {
            timer.cancel();
        }
    }

    /**
     * Clears the listener and reads the current value for the name before showing, with a
     * 60-second timeout.
     */
    public void show(String name) {
        listener = null;
        showForCommand(name, 60000);
    }

    /**
     * Takes the value as given instead of reading it; Cancel uses this to show the opposite
     * command.
     */
    public void showCommand(String name, Byte value) {
        listener = null;
        showWithTimeout(name, value, 60000);
    }

    /**
     * Name and value are stored at once on the calling thread, and the view work is posted to the
     * UI thread, so this can be called from any thread.
     */
    public void showWithTimeout(final String name, Byte value, final int timeout) {
        if (loadingView == null || getContext() == null) {
            return;
        }
        commandName = name;
        this.commandValue = value;
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(VISIBLE);
                // Processing names, and a null name, get neither Cancel nor Back.
                if (isCommandProcessing(name)) {
                    cancelButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                } else {
                    backButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    setupCancelButton();
                }
                loadingView.setVisibility(VISIBLE);
                // In SMS mode the generic sending text replaces the command description and Cancel
                // is hidden.
                if (!Prefs.isSmsEnabled()) {
                    setLogs(describeCommand(name));
                } else {
                    setLogs(AppHelper.getStringResource("SENDING_SMS_COMMAND"));
                    cancelButton.setVisibility(View.GONE);
                }

                // A cancelled Timer cannot be scheduled again, so the old one is stopped and a new
                // one made; only the latest command's timeout can fire.
                if (timer != null) {
                    timer.cancel();
                }
                // Reports an execution error if no result arrives within the timeout
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (getContext() != null) {
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setLogs(AppHelper.getStringResource("COMMAND_EXECUTION_ERROR"));
                                    // Any nonzero code makes showResult show the failure state;
                                    // the broadcast sends 10 under the app's extra message key.
                                    showResult(16);
                                    Intent intent = new Intent(BCTags.uiIntentAction);
                                    intent.putExtra(BCTags.extraMessage, 10);
                                    LocalBroadcastManager.getInstance(GhostApp.getAppContext()).sendBroadcast(intent);
                                }
                            });
                        }
                    }
                }, timeout);
            }
        });

    }

    /**
     * Cancel sends the opposite of the shown command through the provider and reopens the overlay
     * with showCommand and the value whose text describes that opposite. Example: modeProtection
     * with value 0 reads MODE_PROTECTION_ON; Cancel calls protectionOff and shows value 1, which
     * reads MODE_PROTECTION_OFF.
     */
    private void setupCancelButton() {
        cancelButton.setEnabled(true);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The timer is noted before the branches: the click runs on the UI thread, where
                // runOnUiThread runs at once, so any showCommand below has already replaced timer
                // when it is compared at the end.
                final Timer shown = timer;
                if (commandName.equals("modeProtection")) {
                    if (commandValue.byteValue() == 0) {
                        ProfileMgr.getCurrentProvider().protectionOff();
                        // Clears any pending sound so the original command's sound is not played
                        // for the opposite one.
                        SoundMgr.setState(0);
                        showCommand(commandName, (byte) 0x01);
                    } else if (commandValue.byteValue() == 1 || commandValue.byteValue() == 2) {
                        ProfileMgr.getCurrentProvider().protectionOn();
                        SoundMgr.setState(0);
                        showCommand(commandName, (byte) 0x00);
                    }
                }

                if (commandName.equals("anxiety")) {
                    if (commandValue.byteValue() == 2) {
                        ProfileMgr.getCurrentProfile().getProvider().setAnxiety(false);
                        showCommand(commandName, (byte) 0x01);
                    } else if (commandValue.byteValue() == 1) {
                        ProfileMgr.getCurrentProfile().getProvider().setAnxiety(true);
                        showCommand(commandName, (byte) 0x02);
                    }
                }

                if (commandName.equals("ignition")) {
                    // A value other than 5 means an engine start was shown, so Cancel stops the
                    // engine and shows 5 (ENGINE_OFF). For a stop command there is no opposite,
                    // and the overlay just closes.
                    if (commandValue.byteValue() != 5) {
                        ProfileMgr.getCurrentProvider().stopEngine();
                        SoundMgr.setState(0);
                        showCommand(commandName, (byte) 0x05);
                    } else {
                        hide();
                    }
                }

                if (commandName.equals("engineBlockingUser")) {
                    if (commandValue.byteValue() == 1) {
                        ProfileMgr.getCurrentProvider().setEngineBlocking(false);
                        showCommand(commandName, (byte) 0x02);
                    } else if (commandValue.byteValue() == 2) {
                        ProfileMgr.getCurrentProvider().setEngineBlocking(true);
                        showCommand(commandName, (byte) 0x01);
                    }
                }
                if (commandName.equals("automatic_heater_start")) {
                    // 3 reads HEATER_OFF, so Cancel starts the heater and shows 1; any other value
                    // reads HEATER_ON, so Cancel stops it and shows 3.
                    if (commandValue.byteValue() == 3) {
                        ProfileMgr.getCurrentProvider().startHeater();
                        showCommand(commandName, (byte) 0x01);
                    } else {
                        ProfileMgr.getCurrentProvider().stopHeater();
                        showCommand(commandName, (byte) 0x03);
                    }
                }
                if (commandName.equals("modeService")) {
                    if (commandValue.byteValue() == 2) {
                        ProfileMgr.getCurrentProvider().setServiceMode(false);
                        showCommand(commandName, (byte) 0x01);
                    } else if (commandValue.byteValue() == 1) {
                        ProfileMgr.getCurrentProvider().setServiceMode(true);
                        showCommand(commandName, (byte) 0x02);
                    }
                }
                if (commandName.equals("searchCarInParking")) {
                    if (commandValue.byteValue() == 2) {
                        ProfileMgr.getCurrentProvider().setSearchMode(false);
                        showCommand(commandName, (byte) 0x01);
                    } else if (commandValue.byteValue() == 1) {
                        ProfileMgr.getCurrentProvider().setSearchMode(true);
                        showCommand(commandName, (byte) 0x02);
                    }
                }
                if (commandName.equals("trunk")) {
                    if (commandValue.byteValue() == 2) {
                        ProfileMgr.getCurrentProvider().setTrunkOpen(false);
                        showCommand(commandName, (byte) 0x01);
                    } else if (commandValue.byteValue() == 1) {
                        ProfileMgr.getCurrentProvider().setTrunkOpen(true);
                        showCommand(commandName, (byte) 0x02);
                    }
                }
                if (commandName.equals("resolutionSiren")) {
                    if (commandValue.byteValue() == 2) {
                        ProfileMgr.getCurrentProvider().setSirenEnabled(false);
                        showCommand(commandName, (byte) 0x01);
                    } else if (commandValue.byteValue() == 1) {
                        ProfileMgr.getCurrentProvider().setSirenEnabled(true);
                        showCommand(commandName, (byte) 0x02);
                    }
                }
                // Blocks repeated clicks; setupCancelButton enables it again the next time Cancel
                // is shown.
                view.setEnabled(false);
                // -1 is set by describeCommand for a name or value it does not describe, and a
                // command with no reverse above leaves the timeout as it was: Cancel then only
                // closes the overlay.
                if (commandValue.byteValue() == -1 || timer == shown)
                    hide();
            }
        });
    }

    /**
     * True for a null name and for the two processing texts from resources. Such overlays have no
     * buttons, including the one opened by setListener.
     */
    boolean isCommandProcessing(String name) {
        if (name == null) {
            return true;
        }
        if (name.compareTo(GhostApp.getAppContext().getResources().getString(R.string.settings_command_processing)) == 0 ||
                name.compareTo(GhostApp.getAppContext().getResources().getString(R.string.get_manual_lbs_processing)) == 0) {
            return true;
        }
        return false;
    }

    /**
     * The text depends on the fields commandName and commandValue; the name parameter is not read.
     */
    private String describeCommand(String name) {
        // With no command, the generic loading text is used.
        if (commandName != null) {
            if (commandName.equals("modeProtection")) {
                if (commandValue.byteValue() == 0) {
                    return AppHelper.getStringResource("MODE_PROTECTION_ON");
                } else if (commandValue.byteValue() == 1 || commandValue.byteValue() == 2) {
                    return AppHelper.getStringResource("MODE_PROTECTION_OFF");
                }
            }
            if (commandName.equals("anxiety")) {
                if (commandValue.byteValue() == 2) {
                    return AppHelper.getStringResource("ANXIETY_ON");
                } else if (commandValue.byteValue() == 1) {
                    return AppHelper.getStringResource("ANXIETY_OFF");
                }
            }
            if (commandName.equals("ignition")) {
                if (commandValue.byteValue() != 5) {
                    return AppHelper.getStringResource("ENGINE_ON");
                } else {
                    return AppHelper.getStringResource("ENGINE_OFF");
                }
            }
            if (commandName.equals("ignition_preheat")) {
                if (commandValue.byteValue() != 1) {
                    return AppHelper.getStringResource("ENGINE_PREHEAT_ON");
                } else {
                    return AppHelper.getStringResource("ENGINE_PREHEAT_OFF");
                }
            }
            if (commandName.equals("engineBlockingUser")) {
                if (commandValue.byteValue() == 1) {
                    return AppHelper.getStringResource("ENGINE_BLOCKING_ON");
                } else if (commandValue.byteValue() == 2) {
                    return AppHelper.getStringResource("ENGINE_BLOCKING_OFF");
                }
            }
            if (commandName.equals("automatic_heater_start")) {
                if (commandValue.byteValue() == 3) {
                    return AppHelper.getStringResource("HEATER_OFF");
                } else
                    return AppHelper.getStringResource("HEATER_ON");
            }
            if (commandName.equals("ventilation_system_start")) {
                if (commandValue.byteValue() == 3) {
                    return AppHelper.getStringResource("VENTILATION_OFF");
                } else
                    return AppHelper.getStringResource("VENTILATION_ON");
            }
            if (commandName.equals("modeService")) {
                if (commandValue.byteValue() == 2) {
                    return AppHelper.getStringResource("MODE_SERVICE_ON");
                } else if (commandValue.byteValue() == 1) {
                    return AppHelper.getStringResource("MODE_SERVICE_OFF");
                }
            }
            if (commandName.equals("videoRegMode")) {
                if (commandValue.byteValue() == 2) {
                    return AppHelper.getStringResource("VIDEO_REG_ON");
                } else if (commandValue.byteValue() == 1) {
                    return AppHelper.getStringResource("VIDEO_REG_OFF");
                }
            }
            // Firmware with GSM revision 3017 or later uses the all-sensors texts, older firmware
            // the shock-sensor texts. Values 2 and 1 choose the text directly; any other value
            // falls back to the live armed state. Example: value 0 with all sensors disarmed reads
            // ALL_SENSORS_ON.
            if (commandName.equals("modeAllSensors")) {
                if (ProfileMgr.getCurrentProfile() != null
                        && ProfileMgr.getCurrentProfile().getSoftwareVersion() != null
                        && ProfileMgr.getCurrentProfile().getSoftwareVersion().getGsmSoftwareRevision() >= 3017) {
                    if (commandValue.byteValue() == 2 || commandValue.byteValue() == 1) {
                        if (commandValue.byteValue() == 2) {
                            return AppHelper.getStringResource("ALL_SENSORS_ON");
                        } else if (commandValue.byteValue() == 1) {
                            return AppHelper.getStringResource("ALL_SENSORS_OFF");
                        }
                    } else if (!StateSensors.isAllSensorsArmed()) {
                        return AppHelper.getStringResource("ALL_SENSORS_ON");
                    } else if (StateSensors.isAllSensorsArmed()) {
                        return AppHelper.getStringResource("ALL_SENSORS_OFF");
                    }
                } else {
                    if (commandValue.byteValue() == 2 || commandValue.byteValue() == 1) {
                        if (commandValue.byteValue() == 2) {
                            return AppHelper.getStringResource("SHOCK_SENSOR_ON");
                        } else if (commandValue.byteValue() == 1) {
                            return AppHelper.getStringResource("SHOCK_SENSOR_OFF");
                        }
                    } else if (!StateSensors.isShockSensorArmed()) {
                        return AppHelper.getStringResource("SHOCK_SENSOR_ON");
                    } else if (StateSensors.isShockSensorArmed()) {
                        return AppHelper.getStringResource("SHOCK_SENSOR_OFF");
                    }
                }
            }
            if (commandName.equals("searchCarInParking")) {
                if (commandValue.byteValue() == 2) {
                    return AppHelper.getStringResource("SEARCH_MODE_ON");
                } else if (commandValue.byteValue() == 1) {
                    return AppHelper.getStringResource("SEARCH_MODE_OFF");
                }
            }
            if (commandName.equals("trunk")) {
                if (commandValue.byteValue() == 2) {
                    return AppHelper.getStringResource("TRUNK_OPEN");
                } else if (commandValue.byteValue() == 1) {
                    return AppHelper.getStringResource("TRUNK_CLOSE");
                }
            }
            if (commandName.equals("resolutionSiren")) {
                if (commandValue.byteValue() == 2) {
                    return AppHelper.getStringResource("SIREN_ENABLE");
                } else if (commandValue.byteValue() == 1) {
                    return AppHelper.getStringResource("SIREN_DISABLE");
                }
            }
            // These commands have one fixed text whatever their value.
            if (commandName.equals("continueEngineWork")) {
                return AppHelper.getStringResource("CONTINUE_ENGINE_WORK");
            }
            if (commandName.equals("continueHeaterWork")) {
                return AppHelper.getStringResource("CONTINUE_HEATER_WORK");
            }
            if (commandName.equals("continueVentilationWork")) {
                return AppHelper.getStringResource("CONTINUE_VENTILATION_WORK");
            }
            if (commandName.equals("startMalfunctionDiagnostic")) {
                return AppHelper.getStringResource("START_MALFUNCTION_DIAGNOSTIC");
            }
            if (commandName.equals("startMalfunctionClear")) {
                return AppHelper.getStringResource("START_MALFUNCTION_CLEAR");
            }
            if (commandName.equals("startSeasonComfort")) {
                return AppHelper.getStringResource("START_SEASON_COMFORT");
            }
            if (commandName.equals("stopSeasonComfort")) {
                return AppHelper.getStringResource("STOP_SEASON_COMFORT");
            }
            // Unknown command: show its name; cancelling then just closes the dialog
            commandValue = -1;
            // A known name whose value matches none of its branches also ends here, for example
            // anxiety with 0, so its raw name is shown.
            return commandName;
        }
        return getResources().getString(R.string.loading_command);
    }


    /**
     * Opens the overlay with no command name: generic text, no buttons and a 60-second timeout.
     * While a listener is set, success does not close the overlay.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        showForCommand(null, 60000);
    }

    /**
     * Reads the command's current value from where that name keeps it: the heater from the service
     * state, all sensors from the sensor state as 1 or 0, preheat from the profile flag, and any
     * other name from the system state. A null name keeps the previous value.
     */
    public void showForCommand(String name, int timeout) {
        if (name != null) {
            if (name.equals("automatic_heater_start")) {
                commandValue = ProfileMgr.getCurrentProfile().getStateService().getByte(name);
            } else if (name.equals("modeAllSensors")) {
                commandValue = (StateSensors.isAllSensorsArmed()) ? (byte) 0x01 : (byte) 0x00;
            } else if (name.equals("ignition_preheat")) {
                commandValue = (ProfileMgr.getCurrentProfile().isPreheatingMode()) ? (byte) 0x01 : (byte) 0x00;
            } else {
                commandValue = ProfileMgr.getCurrentProfile().getStateSystem().getByte(name);
            }
        }

        showWithTimeout(name, commandValue, timeout);
    }

    public void setLogs(String msg) {
        // msg must not be null, since trim is called on it.
        msg = msg.trim();
        loadingText.setText(msg);
    }

    /**
     * Also stops the timeout so no error appears later; the 2-second hide timer from showResult is
     * separate and still runs.
     */
    public void hide() {
        loadingView.setVisibility(View.GONE);
        if (timer != null) {
            timer.cancel();
        }
    }
}
