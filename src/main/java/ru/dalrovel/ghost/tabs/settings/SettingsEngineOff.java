/*
 * Lets the user pick one of three engine stop conditions (by run time, by temperature, or both)
 * and sends the chosen one as a two-byte command through the current provider. Values flow from
 * the profile's system state into four pickers in refreshUi, and the picker indices read there
 * become the baseline that onScrollSettled compares against to enable or disable the save button.
 * Saving sets pendingSave; a later broadcast carrying the new state lets refreshUi confirm the
 * save, reload the pickers and hide the loading dialog. The receiver is registered only between
 * onResume and onPause, so state changes arriving while paused are not applied.
 */
package ru.dalrovel.ghost.tabs.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.model.StateAllServiceSystem;
import ru.dalrovel.ghost.tabs.BaseFragment;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.dalrovel.ghost.views.CustomPicker;
import ru.dalrovel.ghost.views.CustomPickerListener;
import ru.tecel.fancontrol.R;

/**
 * Экран выбора условий остановки двигателя
 */
public class SettingsEngineOff extends BaseFragment implements View.OnClickListener,
        CustomPickerListener {

    /**
     * Inflated layout; every view lookup in the class goes through it, so it must be set in
     * onCreateView before any other method runs.
     */
    private View rootView;

    /**
     * Scratch references reused for each condition row and its separator; they hold whichever row
     * was looked up last, not a fixed row.
     */
    private RelativeLayout lineLayout;
    private View underline;

    /**
     * Scratch reference for whichever picker is being read or written at the moment.
     */
    private CustomPicker activePicker = null;
    private Button actionButton;

    /**
     * Raw entries from the settings_temp and settings_time arrays; a picker's index is also an
     * index into these arrays, and the saved value is the array entry, not the decorated text
     * shown.
     */
    private String[] tempValues;
    private String[] timeValues;

    /**
     * Layout id of the expanded row, or 0 before any row has been expanded.
     */
    private int selectedLine = 0;

    /**
     * Null until the profile's system state has been read; onScrollSettled skips the change check
     * while it is null.
     */
    private StateAllServiceSystem systemState;

    /**
     * Picker indices taken right after loading the stored values; they serve as the unchanged
     * baseline for the save-button check.
     */
    private int timeIndex;
    private int tempIndex;
    private int timeIndex2;
    private int tempIndex2;

    /**
     * Stored stop condition: 1 time, 2 temperature, 3 both; -1 until refreshUi reads it.
     */
    private byte starterCondition;

    /**
     * Command byte taken from the selected row (1, 2 or 3) when saving.
     */
    private byte commandType;
    /**
     * Raw array entries sent on the last save; isSelectionSaved compares them with the state later
     * received.
     */
    private String timeValue;
    private String tempValue;

    /**
     * pendingReload and awaitingResponse drive the reload of picker values and the hiding of the
     * loading dialog; pendingSave marks a sent command not yet seen in the state; pickersReady
     * becomes true after the first onScrollSettled with state present.
     */
    private boolean pendingReload;
    private boolean awaitingResponse;
    private boolean pendingSave;
    private boolean pickersReady;

    /**
     * Reapplies row visibility, detects a confirmed save, and reloads the pickers from the state
     * only when they are not ready yet or a response is awaited.
     */
    private void refreshUi() {
        // The service state controls row visibility; the second service state holds the stored
        // stop condition.
        State state = ProfileMgr.getCurrentProfile().getStateService();
        State stateService2 = ProfileMgr.getCurrentProfile().getStateService2();

        lineLayout = rootView.findViewById(R.id.byTempLine);
        underline = rootView.findViewById(R.id.byTempUnderline);
        if (lineLayout != null && underline != null) {
            lineLayout.setOnClickListener(this);
            //скрываем настройку по температуре двигателя, если это не демо-режим и флаг engine_temperature_changed не установлен
            if (AppHelper.isDemoMode() || (state.getByte("engine_temperature_changed") == 1)) {
                lineLayout.setVisibility(View.VISIBLE);
                underline.setVisibility(View.VISIBLE);
            } else {
                lineLayout.setVisibility(View.GONE);
                underline.setVisibility(View.GONE);
            }
        }
        lineLayout = rootView.findViewById(R.id.byTimeTempLine);
        underline = rootView.findViewById(R.id.byTimeTempUnderline);
        if (lineLayout != null && underline != null) {
            lineLayout.setOnClickListener(this);
            //скрываем настройку по температуре двигателя, если это не демо-режим и флаг engine_temperature_changed не установлен
            if (AppHelper.isDemoMode() || (state.getByte("engine_temperature_changed") == 1)) {
                lineLayout.setVisibility(View.VISIBLE);
                underline.setVisibility(View.VISIBLE);
            } else {
                lineLayout.setVisibility(View.GONE);
                underline.setVisibility(View.GONE);
            }
        }

        // The state now matches what was sent, so the save counts as confirmed: awaitingResponse
        // forces the picker reload below and the save button is disabled until the user changes
        // something again.
        if ((pendingSave) && (isSelectionSaved(systemState))) {
            awaitingResponse = true;
            pendingSave = false;

            actionButton = rootView.findViewById(R.id.engine_off_cancel);
            if (actionButton != null) {
                actionButton.setEnabled(true);
            }
            actionButton = rootView.findViewById(R.id.engine_off_save);
            if (actionButton != null) {
                actionButton.setEnabled(false);
            }
        }

        //если пикеры уже инициализированы и ответ не ожидается, значения не обновляем
        if ((pickersReady) && (!awaitingResponse)) {
            return;
        }

        // Both time pickers show the same stored minutes, built from the low and high bytes; the
        // index each lands on is kept as its baseline.
        activePicker = rootView.findViewById(R.id.byTimeValue);
        if (activePicker != null) {
            activePicker.setCurrentValue(systemState.formatMinutes(systemState.getByte("engine_run_time_period_to_off_low"),
                    systemState.getByte("engine_run_time_period_to_off_high")));
            timeIndex = activePicker.getCurrentIndex();
        }
        activePicker = rootView.findViewById(R.id.byTimeValue2);
        if (activePicker != null) {
            activePicker.setCurrentValue(systemState.formatMinutes(systemState.getByte("engine_run_time_period_to_off_low"),
                    systemState.getByte("engine_run_time_period_to_off_high")));
            timeIndex2 = activePicker.getCurrentIndex();
        }
        // Both temperature pickers show the same stored temperature offset.
        activePicker = rootView.findViewById(R.id.byTempValue);
        if (activePicker != null) {
            activePicker.setCurrentValue(systemState.formatTempOffset(systemState.getByte("engine_temp_to_turn_off_engine")));
            tempIndex = activePicker.getCurrentIndex();
        }
        activePicker = rootView.findViewById(R.id.byTempValue2);
        if (activePicker != null) {
            activePicker.setCurrentValue(systemState.formatTempOffset(systemState.getByte("engine_temp_to_turn_off_engine")));
            tempIndex2 = activePicker.getCurrentIndex();
        }
        starterCondition = stateService2.getByte("starter_shutdown_condition");

        // Message 10 sets pendingReload, so the refresh that follows reloads the pickers but
        // leaves the loading dialog shown. In both branches the two flags end up cleared.
        if ((awaitingResponse) && (!pendingReload)) {
            MainActivity.hideLoadingDialog();
            awaitingResponse = false;
        } else {
            pendingReload = false;
            awaitingResponse = false;
        }
    }

    /**
     * Tells whether the received state already holds the values last saved for the selected row.
     * Each comparison is between the raw array entry sent and the text formatMinutes or
     * formatTempOffset builds, so a match needs both in the same form. For the combined row both
     * time and temperature must match; with no row selected it returns false.
     */
    private boolean isSelectionSaved(StateAllServiceSystem systemState) {
        if (selectedLine == R.id.byTimeLine) {
            byte engineOffTimeLow = systemState.getByte("engine_run_time_period_to_off_low");
            byte engineOffTimeHigh = systemState.getByte("engine_run_time_period_to_off_high");

            // compareTo equal to 0 here is plain string equality.
            return (timeValue.compareTo(systemState.formatMinutes(engineOffTimeLow, engineOffTimeHigh)) == 0);
        } else if (selectedLine == R.id.byTempLine) {
            byte engineTemp = systemState.getByte("engine_temp_to_turn_off_engine");
            return (tempValue.compareTo(systemState.formatTempOffset(engineTemp)) == 0);
        } else if (selectedLine == R.id.byTimeTempLine) {
            byte engineOffTimeLow = systemState.getByte("engine_run_time_period_to_off_low");
            byte engineOffTimeHigh = systemState.getByte("engine_run_time_period_to_off_high");
            boolean timeEq = (timeValue.compareTo(systemState.formatMinutes(engineOffTimeLow, engineOffTimeHigh)) == 0);
            return (timeEq && (tempValue.compareTo(systemState.formatTempOffset(
                    systemState.getByte("engine_temp_to_turn_off_engine"))) == 0));
        }
        return false;
    }

    /**
     * Builds the temperature picker lines: an entry "5" becomes "+5", a space, then the
     * settings_temp string; order and count follow the array, which keeps picker indices aligned
     * with tempValues.
     */
    private void fillTempPicker(CustomPicker picker) {
        ArrayList<String> lines = new ArrayList<>();
        for (int i = 0; i < tempValues.length; i++) {
            String item = "+" + tempValues[i] + " " + getResources().getString(R.string.settings_temp);
            lines.add(item);
        }
        picker.setValues(lines);
    }

    /**
     * Builds the time picker lines as each array entry, a space and the minutes string, keeping
     * indices aligned with timeValues.
     */
    private void fillTimePicker(CustomPicker picker) {
        ArrayList<String> lines = new ArrayList<>();
        for (int i = 0; i < timeValues.length; i++) {
            String item = timeValues[i] + " " + getResources().getString(R.string.settings_time_mins);
            lines.add(item);
        }
        picker.setValues(lines);
    }

    /**
     * Runs on every picker settle, every row tap and every resume: it expands a row the first
     * time, then enables save only when the selection differs from the stored condition and
     * values.
     */
    @Override
    public void onScrollSettled() {
        //раскрываем нужную строчку, в первый раз свернута по умолчанию все
        if ((selectedLine == 0) && (starterCondition > 0)) {
            if (starterCondition == 1) {
                collapseAll();
                expandLine(R.id.byTimeLine);
            } else if (starterCondition == 2) {
                collapseAll();
                expandLine(R.id.byTempLine);
            } else if (starterCondition == 3) {
                collapseAll();
                expandLine(R.id.byTimeTempLine);
            }
        } else if (selectedLine == 0) {
            collapseAll();
            expandLine(R.id.byTimeLine);
        }

        if (systemState == null) {
            //состояние системы ещё не получено
            return;
        }

        // Set here, not in refreshUi, so the pickers are filled from state once before later state
        // updates stop touching them.
        pickersReady = true;

        //проверяем были ли изменения относительно текущих значений
        boolean isEquals = false;
        // The selection equals the stored one only if the row matches starterCondition and every
        // picker in that row is still at its baseline index. With the combined row, a stored
        // condition of 3 and the time picker moved, isEquals becomes false and save is enabled.
        if (selectedLine == R.id.byTimeLine) {
            activePicker = rootView.findViewById(R.id.byTimeValue);
            isEquals = ((activePicker != null)
                    && (timeIndex == activePicker.getCurrentIndex())
                    && (starterCondition == 1));

        } else if (selectedLine == R.id.byTempLine) {
            activePicker = rootView.findViewById(R.id.byTempValue);
            isEquals = ((activePicker != null)
                    && (tempIndex == activePicker.getCurrentIndex())
                    && (starterCondition == 2));

        } else if (selectedLine == R.id.byTimeTempLine) {
            activePicker = rootView.findViewById(R.id.byTimeValue2);
            isEquals = ((activePicker != null)
                    && (timeIndex2 == activePicker.getCurrentIndex())
                    && (starterCondition == 3));

            if (isEquals) {
                activePicker = rootView.findViewById(R.id.byTempValue2);
                isEquals = ((activePicker != null)
                        && (tempIndex2 == activePicker.getCurrentIndex())
                        && (starterCondition == 3));
            }
        }

        //если есть изменения, разрешаем кнопку СОХРАНИТЬ
        actionButton = rootView.findViewById(R.id.engine_off_cancel);
        if (actionButton != null) {
            actionButton.setEnabled(true);
        }
        actionButton = rootView.findViewById(R.id.engine_off_save);
        if (actionButton != null) {
            actionButton.setEnabled(!isEquals);
        }

    }

    /**
     * Listens for UI broadcasts: message 10 marks that a response is pending and drops any pending
     * save confirmation; message 5 rereads the system state and refreshes. Other messages are
     * ignored.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int msg = intent.getIntExtra(BCTags.extraMessage, -1);
            switch (msg) {
                case 10:
                    pendingReload = true;
                    awaitingResponse = true;
                    pendingSave = false;
                    break;
                case 5:
                    //пришло обновлённое состояние системного сервиса
                    systemState = ProfileMgr.getCurrentProfile().getStateAllServiceSystem();
                    refreshUi();
                    break;
                default:
            }
        }

    };

    /**
     * Hides all three row contents and unchecks all three checkboxes; it does not reset
     * selectedLine, which expandLine sets afterwards.
     */
    public void collapseAll() {
        LinearLayout content = rootView.findViewById(R.id.byTimeContent);
        if (content != null) {
            content.setVisibility(View.GONE);
        }
        content = rootView.findViewById(R.id.byTempContent);
        if (content != null) {
            content.setVisibility(View.GONE);
        }
        content = rootView.findViewById(R.id.byTimeTempContent);
        if (content != null) {
            content.setVisibility(View.GONE);
        }

        CheckBox checkBox = rootView.findViewById(R.id.byTimeCheckbox);
        if (checkBox != null) {
            checkBox.setChecked(false);
        }
        checkBox = rootView.findViewById(R.id.byTempCheckbox);
        if (checkBox != null) {
            checkBox.setChecked(false);
        }
        checkBox = rootView.findViewById(R.id.byTimeTempCheckbox);
        if (checkBox != null) {
            checkBox.setChecked(false);
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping the time row while it is already selected does nothing, whereas tapping either
        // temperature row always collapses and re-expands it.
        if ((view.getId() == R.id.byTimeLine) && (view.getId() != selectedLine)) {
            collapseAll();
            expandLine(view.getId());
            // Rechecks the save button against the newly selected row.
            onScrollSettled();
        } else if (view.getId() == R.id.byTempLine) {
            collapseAll();
            expandLine(view.getId());
            onScrollSettled();
        } else if (view.getId() == R.id.byTimeTempLine) {
            collapseAll();
            expandLine(view.getId());
            onScrollSettled();

        } else if (view.getId() == R.id.engine_off_cancel) {
            getActivity().onBackPressed();

        } else if (view.getId() == R.id.engine_off_save) {
            // 0x0f is the nibble sent for a value not chosen by the selected row, and also what
            // stays if its picker is missing.
            byte offTime = 0x0f, offTemp = 0x0f;
            timeValue = null;
            tempValue = null;

            // In demo mode starterCondition is set here, since no device reply will update it.
            if (selectedLine == R.id.byTimeLine) {
                //для эмуляции обновляем состояние
                if (AppHelper.isDemoMode()) {
                    starterCondition = 1;
                }
                commandType = 1;
                offTime = 0x0f;
                offTemp = 0x0f;

                activePicker = rootView.findViewById(R.id.byTimeValue);
                if (activePicker != null) {
                    // Picker index plus one is the nibble sent: index 2 gives 3.
                    offTime = (byte) (activePicker.getCurrentIndex() + 1);
                    timeValue = timeValues[activePicker.getCurrentIndex()];
                }
            } else if (selectedLine == R.id.byTempLine) {
                //для эмуляции обновляем состояние
                if (AppHelper.isDemoMode()) {
                    starterCondition = 2;
                }
                commandType = 2;
                offTime = 0x0f;
                offTemp = 0x0f;

                activePicker = rootView.findViewById(R.id.byTempValue);
                if (activePicker != null) {
                    offTemp = (byte) (activePicker.getCurrentIndex() + 1);
                    tempValue = tempValues[activePicker.getCurrentIndex()];
                }

            } else {
                //для эмуляции обновляем состояние
                if (AppHelper.isDemoMode()) {
                    starterCondition = 3;
                }
                commandType = 3;
                offTime = 0x0f;
                offTemp = 0x0f;

                activePicker = rootView.findViewById(R.id.byTimeValue2);
                if (activePicker != null) {
                    offTime = (byte) (activePicker.getCurrentIndex() + 1);
                    timeValue = timeValues[activePicker.getCurrentIndex()];
                }
                activePicker = rootView.findViewById(R.id.byTempValue2);
                if (activePicker != null) {
                    offTemp = (byte) (activePicker.getCurrentIndex() + 1);
                    tempValue = tempValues[activePicker.getCurrentIndex()];
                }
            }

            // The second byte packs time in the high nibble and temperature in the low nibble.
            // Time index 2 with temperature left at 0x0f gives (3 << 4) | 15 = 0x3F; the combined
            // row with indices 4 and 1 gives 0x52. Only indices 0 to 14 fit, since & 0x0f turns 16
            // into 0.
            byte[] command = new byte[2];
            command[0] = commandType;
            command[1] = (byte) (((offTime & 0x0f) << 4) | (offTemp & 0x0f));
            // Set before sending so the next matching state counts as the confirmation of this
            // command.
            pendingSave = true;
            ProfileMgr.getCurrentProvider().sendEngineOffCommand(command);
            //для демо режима, имитируем что состояние обновится
            if (AppHelper.isDemoMode()) {
                // Demo mode writes the condition into the profile itself and refreshes at once,
                // which runs the same confirmation path in refreshUi.
                ProfileMgr.getCurrentProfile().getStateService2().setByte("starter_shutdown_condition", starterCondition);
                systemState = ProfileMgr.getCurrentProfile().getStateAllServiceSystem();
                refreshUi();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.settings_engine_off, null);

        // Resets all selection and response tracking, because a recreated view starts with no row
        // selected and unfilled pickers.
        systemState = null;
        selectedLine = 0;

        starterCondition = -1;
        timeValue = null;
        tempValue = null;

        pendingReload = false;
        awaitingResponse = false;
        pendingSave = false;
        pickersReady = false;

        // -1 matches no picker index until refreshUi reads the stored values.
        timeIndex = -1;
        tempIndex = -1;

        tempValues = getResources().getStringArray(R.array.settings_temp);
        timeValues = getResources().getStringArray(R.array.settings_time);

        // Title and back button are updated only when this screen is the activity's current
        // fragment.
        if (mainActivity.getCurrentFragment().getClass() == SettingsEngineOff.class) {
            mainActivity.updateBackButton(mainActivity.getCurrentFragment());
            mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_engine_settings_off));
        }

        State state = ProfileMgr.getCurrentProfile().getStateService();

        // Pickers are filled before refreshUi sets their current values, because setCurrentValue
        // needs the list to choose from.
        activePicker = rootView.findViewById(R.id.byTimeValue);
        if (activePicker != null) {
            fillTimePicker(activePicker);
            activePicker.setPickerListener(this);
        }
        activePicker = rootView.findViewById(R.id.byTimeValue2);
        if (activePicker != null) {
            fillTimePicker(activePicker);
            activePicker.setPickerListener(this);
        }
        activePicker = rootView.findViewById(R.id.byTempValue);
        if (activePicker != null) {
            fillTempPicker(activePicker);
            activePicker.setPickerListener(this);
        }
        activePicker = rootView.findViewById(R.id.byTempValue2);
        if (activePicker != null) {
            fillTempPicker(activePicker);
            activePicker.setPickerListener(this);
        }
        lineLayout = rootView.findViewById(R.id.byTempLine);
        underline = rootView.findViewById(R.id.byTempUnderline);
        if (lineLayout != null && underline != null) {
            lineLayout.setOnClickListener(this);
            //скрываем настройку по температуре двигателя, если это не демо-режим и флаг engine_temperature_changed не установлен
            if (AppHelper.isDemoMode() || (state.getByte("engine_temperature_changed") == 1)) {
                lineLayout.setVisibility(View.VISIBLE);
                underline.setVisibility(View.VISIBLE);
            } else {
                lineLayout.setVisibility(View.GONE);
                underline.setVisibility(View.GONE);
            }
        }
        lineLayout = rootView.findViewById(R.id.byTimeTempLine);
        underline = rootView.findViewById(R.id.byTimeTempUnderline);
        if (lineLayout != null && underline != null) {
            lineLayout.setOnClickListener(this);
            //скрываем настройку по температуре двигателя, если это не демо-режим и флаг engine_temperature_changed не установлен
            if (AppHelper.isDemoMode() || (state.getByte("engine_temperature_changed") == 1)) {
                lineLayout.setVisibility(View.VISIBLE);
                underline.setVisibility(View.VISIBLE);
            } else {
                lineLayout.setVisibility(View.GONE);
                underline.setVisibility(View.GONE);
            }
        }
        lineLayout = rootView.findViewById(R.id.byTimeLine);
        if (lineLayout != null) {
            lineLayout.setOnClickListener(this);
        }
        actionButton = rootView.findViewById(R.id.engine_off_cancel);
        if (actionButton != null) {
            actionButton.setOnClickListener(this);
        }
        actionButton = rootView.findViewById(R.id.engine_off_save);
        if (actionButton != null) {
            actionButton.setOnClickListener(this);
        }
        // With pickersReady false, this first refresh always loads the stored values into the
        // pickers and records the baselines.
        systemState = ProfileMgr.getCurrentProfile().getStateAllServiceSystem();
        refreshUi();

        return rootView;
    }

    @Override
    public void onPause() {
        // Unregistering here stops state updates from reaching the view while the screen is not in
        // front.
        if (stateReceiver != null) {
            LocalBroadcastManager.getInstance(GhostApp.getAppContext()).unregisterReceiver(stateReceiver);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Registered before onScrollSettled so updates arriving from now on refresh the screen.
        LocalBroadcastManager.getInstance(GhostApp.getAppContext()).registerReceiver(stateReceiver,
                new IntentFilter(BCTags.uiIntentAction));

        // Re-expands the row if needed and re-evaluates the save button against the current state.
        onScrollSettled();

        super.onResume();
    }

    /**
     * Shows the content and checks the box of the given row and records it as selectedLine; any
     * other id leaves everything unchanged.
     */
    public void expandLine(int lineId) {
        if (lineId == R.id.byTimeLine) {
            LinearLayout content = rootView.findViewById(R.id.byTimeContent);
            if (content != null) {
                content.setVisibility(View.VISIBLE);
            }

            CheckBox checkBox = rootView.findViewById(R.id.byTimeCheckbox);
            if (checkBox != null) {
                checkBox.setChecked(true);
            }
            selectedLine = lineId;

        } else if (lineId == R.id.byTempLine) {
            LinearLayout content = rootView.findViewById(R.id.byTempContent);
            if (content != null) {
                content.setVisibility(View.VISIBLE);
            }

            CheckBox checkBox = rootView.findViewById(R.id.byTempCheckbox);
            if (checkBox != null) {
                checkBox.setChecked(true);
            }
            selectedLine = lineId;

        } else if (lineId == R.id.byTimeTempLine) {
            LinearLayout content = rootView.findViewById(R.id.byTimeTempContent);
            if (content != null) {
                content.setVisibility(View.VISIBLE);
            }

            CheckBox checkBox = rootView.findViewById(R.id.byTimeTempCheckbox);
            if (checkBox != null) {
                checkBox.setChecked(true);
            }
            selectedLine = lineId;
        }
    }

}
