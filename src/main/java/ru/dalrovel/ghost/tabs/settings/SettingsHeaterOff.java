/*
 * Lets the user choose when the heater turns off (after a time period, at an engine temperature,
 * or by both) and sends the choice to the current provider as two bytes. onCreateView fills the
 * four pickers from resource arrays and calls updateViews, which loads the stored device values
 * into the pickers and records their indices. onResume then calls onScrollSettled, which opens the
 * section matching the stored shutdown condition and enables Save only when the pickers differ
 * from those indices. Saving sets the saving flag, and later broadcasts with message 5 call
 * updateViews, which checks the device state against the sent strings through matchesSaved,
 * reloads the pickers and hides the loading dialog. Message 10 instead forces a reload that does
 * not hide the dialog.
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
import android.widget.ImageView;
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

public class SettingsHeaterOff extends BaseFragment implements View.OnClickListener, CustomPickerListener {
    View rootView;

    //Ключ таймера блока (младший байт)
    private static final String HEATER_OFF_TIME_LOW_KEY="heater_run_time_period_to_off_low";

    //Ключ таймера блока (старший байт)
    private static final String HEATER_OFF_TIME_HIGH_KEY="heater_run_time_period_to_off_high";

    //Ключ температуры блока
    private static final String HEATER_OFF_TEMP_KEY="engine_temp_to_turn_off_heater";

    //Ключ условия выключения отопителя
    private static final String HEATER_SHUTDOWN_CONDITION_KEY="heater_shutdown_condition";

    /**
     * Device state holding the shutdown time and temperature bytes, replaced from the current
     * profile on each refresh; while it is null, onScrollSettled stops before marking the screen
     * initialized or touching the buttons.
     */
    StateAllServiceSystem stateAllServiceSystem;
    RelativeLayout lineLayout;
    CustomPicker picker;
    View underline;
    Button button;
    /**
     * Resource ID of the open section (byTimeLine, byTempLine or byTimeTempLine), or 0 until
     * onScrollSettled or a click has chosen one.
     */
    int selectedLine;
    /**
     * Stored condition read from stateService2: 1 opens the time section, 2 the temperature
     * section, 3 the combined one; -1 until loaded.
     */
    byte shutdownCondition;
    /**
     * Raw array entries, without unit suffix, recorded by the last save; matchesSaved compares
     * them with the device values as formatted by StateAllServiceSystem.
     */
    String timeValue, tempValue;
    String tempValues[], timeValues[];
    /**
     * Codes of the last save: mode 1 to 3, then picker index plus one for time and temperature,
     * with 15 for the field the mode does not use.
     */
    byte modeCode, timeCode, tempCode;
    /**
     * saving means a save was sent and not yet confirmed. awaitingSave makes the next updateViews
     * reload the pickers. initialized means onScrollSettled has run with state present, after
     * which the pickers are no longer overwritten. pendingReload means message 10 arrived, so that
     * reload must not hide the loading dialog.
     */
    boolean awaitingSave, saving, initialized, pendingReload;
    /**
     * Picker indices right after the last load from device state; onScrollSettled compares the
     * current indices against them to decide whether Save has anything new.
     */
    int savedTimeIndex, savedTempIndex, savedTime2Index, savedTemp2Index;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings_heater_off, null);

        // Reset here because a fragment instance keeps its fields when only its view is recreated.
        stateAllServiceSystem = null;
        selectedLine = 0;
        shutdownCondition = -1;
        timeValue = null;
        tempValue = null;
        awaitingSave=false;
        initialized=false;
        saving = false;
        pendingReload = false;
        savedTimeIndex = -1;
        savedTempIndex = -1;

        // Both arrays supply the picker labels and, by index, the raw strings recorded on save, so
        // picker order must match array order.
        tempValues = getResources().getStringArray(R.array.settings_heater_temp);
        timeValues = getResources().getStringArray(R.array.settings_time);

        // Header and back button are changed only when the activity reports this fragment as the
        // current one.
        if((mainActivity.getCurrentFragment().getClass())==(SettingsHeaterOff.class)){
            mainActivity.updateBackButton(mainActivity.getCurrentFragment());
            mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_heater_settings_off));
        }

        State stateSystem2 = ProfileMgr.getCurrentProfile().getStateSystem2();

        // The picker field is reused as a scratch reference for all four pickers; the two time
        // pickers share timeValues and the two temperature pickers share tempValues.
        picker = (CustomPicker) rootView.findViewById(R.id.byTimeValue);
        if(picker != null) {
            setTimeValues(picker);
            picker.setPickerListener(this);
        }

        picker = (CustomPicker) rootView.findViewById(R.id.byTimeValue2);
        if(picker != null) {
            setTimeValues(picker);
            picker.setPickerListener(this);
        }

        picker = (CustomPicker) rootView.findViewById(R.id.byTempValue);
        if(picker != null) {
            setTempValues(picker);
            picker.setPickerListener(this);
        }

        picker = (CustomPicker) rootView.findViewById(R.id.byTempValue2);
        if(picker != null) {
            setTempValues(picker);
            picker.setPickerListener(this);
        }

        // Temperature-based sections are hidden when TEMP_ENGINE_DISABLE in system state is
        // non-zero, except in demo mode; updateViews repeats this check on every refresh.
        lineLayout = (RelativeLayout) rootView.findViewById(R.id.byTempLine);
        underline = rootView.findViewById(R.id.byTempUnderline);
        if(lineLayout != null && underline != null) {
            lineLayout.setOnClickListener(this);

            if(!AppHelper.isDemoMode() && stateSystem2.getByte("TEMP_ENGINE_DISABLE").byteValue() != 0){
                lineLayout.setVisibility(View.GONE);
                underline.setVisibility(View.GONE);
            }
            else{
                lineLayout.setVisibility(View.VISIBLE);
                underline.setVisibility(View.VISIBLE);
            }
        }

        lineLayout = (RelativeLayout) rootView.findViewById(R.id.byTimeTempLine);
        underline = rootView.findViewById(R.id.byTimeTempUnderline);
        if(lineLayout != null && underline != null) {
            lineLayout.setOnClickListener(this);

            if(!AppHelper.isDemoMode() && stateSystem2.getByte("TEMP_ENGINE_DISABLE").byteValue() != 0){
                lineLayout.setVisibility(View.GONE);
                underline.setVisibility(View.GONE);
            }
            else{
                lineLayout.setVisibility(View.VISIBLE);
                underline.setVisibility(View.VISIBLE);
            }
        }

        lineLayout = (RelativeLayout) rootView.findViewById(R.id.byTimeLine);
        if(lineLayout != null)
            lineLayout.setOnClickListener(this);

        button = (Button) rootView.findViewById(R.id.heater_off_cancel);
        if(button != null) button.setOnClickListener(this);

        button = (Button) rootView.findViewById(R.id.heater_off_save);
        if(button != null) button.setOnClickListener(this);

        // updateViews runs before initialized is set, so this first call loads the stored values
        // into the pickers.
        stateAllServiceSystem = ProfileMgr.getCurrentProfile().getStateAllServiceSystem();
        updateViews();

        return rootView;
    }

    @Override
    public void onResume() {
        // The receiver is registered only between onResume and onPause; onScrollSettled then opens
        // the section for the condition that updateViews loaded.
        LocalBroadcastManager.getInstance(GhostApp.getAppContext()).registerReceiver(receiver, new IntentFilter(BCTags.uiIntentAction));
        onScrollSettled();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (receiver != null) LocalBroadcastManager.getInstance(GhostApp.getAppContext()).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onScrollSettled() {
        // Runs only while no section is chosen. Condition 1, 2 or 3 opens the matching section,
        // and zero or less (for example the initial -1) falls back to the time section. A positive
        // value other than 1 to 3 opens none and leaves selectedLine at 0.
        if(selectedLine==0){
            if(shutdownCondition > 0){
                if(shutdownCondition==1){
                    hideAllContents();
                    showContent(R.id.byTimeLine);
                }
                else if(shutdownCondition==2){
                    hideAllContents();
                    showContent(R.id.byTempLine);
                }
                else if(shutdownCondition==3){
                    hideAllContents();
                    showContent(R.id.byTimeTempLine);
                }
            }
            else{
                hideAllContents();
                showContent(R.id.byTimeLine);
            }
        }

        if(stateAllServiceSystem == null) return;
        initialized=true;

        // Save stays enabled unless the open section's pickers sit on the indices loaded from the
        // device and the stored condition already equals that section. Example: with condition 1
        // and the time picker unmoved, Save is disabled, but opening the temperature section
        // enables it even at the saved index.
        boolean saved = false;
        if(selectedLine == R.id.byTimeLine){
            picker = (CustomPicker) rootView.findViewById(R.id.byTimeValue);
            if(picker != null && savedTimeIndex == picker.getCurrentIndex() && shutdownCondition == 1)
                saved = true;
        }
        else if(selectedLine == R.id.byTempLine){
            picker = (CustomPicker) rootView.findViewById(R.id.byTempValue);
            if(picker != null && savedTempIndex == picker.getCurrentIndex() && shutdownCondition == 2)
                saved = true;
        }
        else if(selectedLine == R.id.byTimeTempLine){
            picker = (CustomPicker) rootView.findViewById(R.id.byTimeValue2);
            if(picker != null && savedTime2Index == picker.getCurrentIndex() && shutdownCondition == 3)
                saved = true;

            // The combined section counts as saved only if both its time and its temperature
            // pickers are unchanged.
            if(saved){
                saved = false;
                picker = (CustomPicker) rootView.findViewById(R.id.byTempValue2);
                if(picker != null && savedTemp2Index == picker.getCurrentIndex() && shutdownCondition == 3)
                    saved = true;
            }
        }

        button = (Button) rootView.findViewById(R.id.heater_off_cancel);
        if(button!=null) button.setEnabled(true);
        button = (Button) rootView.findViewById(R.id.heater_off_save);
        if(button!=null) button.setEnabled(!saved);
    }

    /**
     * Collapses all three content panels and clears all three checkboxes; callers follow it with
     * showContent so that only the chosen section ends up open.
     */
    public void hideAllContents(){
        LinearLayout layout;

        layout = (LinearLayout) rootView.findViewById(R.id.byTimeContent);
        if(layout!=null) layout.setVisibility(View.GONE);

        layout = (LinearLayout) rootView.findViewById(R.id.byTempContent);
        if(layout!=null) layout.setVisibility(View.GONE);

        layout = (LinearLayout) rootView.findViewById(R.id.byTimeTempContent);
        if(layout!=null) layout.setVisibility(View.GONE);

        ImageView image = (ImageView) rootView.findViewById(R.id.byTimeCheckbox);
        if(image!=null) image.setSelected(false);

        image = (ImageView) rootView.findViewById(R.id.byTempCheckbox);
        if(image!=null) image.setSelected(false);

        image = (ImageView) rootView.findViewById(R.id.byTimeTempCheckbox);
        if(image!=null) image.setSelected(false);
    }

    /**
     * Opens the panel, ticks the checkbox and records selectedLine for the given line; an ID other
     * than the three lines changes nothing, leaving everything collapsed.
     */
    public void showContent(int resourceId){
        if(resourceId == R.id.byTimeLine) {
            LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.byTimeContent);
            if (layout != null) layout.setVisibility(View.VISIBLE);

            ImageView image = (ImageView) rootView.findViewById(R.id.byTimeCheckbox);
            if (image != null) image.setSelected(true);

            selectedLine = resourceId;
        }
        else if(resourceId == R.id.byTempLine) {
            LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.byTempContent);
            if (layout != null) layout.setVisibility(View.VISIBLE);

            ImageView image = (ImageView) rootView.findViewById(R.id.byTempCheckbox);
            if (image != null) image.setSelected(true);

            selectedLine = resourceId;
        }
        else if(resourceId == R.id.byTimeTempLine) {
            LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.byTimeTempContent);
            if (layout != null) layout.setVisibility(View.VISIBLE);

            ImageView image = (ImageView) rootView.findViewById(R.id.byTimeTempCheckbox);
            if (image != null) image.setSelected(true);

            selectedLine = resourceId;
        }
    }

    @Override
    public void onClick(View v) {
        // Clicking the time line while it is already open is ignored, while the other two lines
        // are reopened on each click; either way onScrollSettled re-evaluates the Save button.
        if (v.getId()==R.id.byTimeLine && v.getId()!=selectedLine) {
            hideAllContents();
            showContent(v.getId());
            onScrollSettled();
        }
        else if(v.getId()==R.id.byTempLine) {
            hideAllContents();
            showContent(v.getId());
            onScrollSettled();
        }
        else if(v.getId()==R.id.byTimeTempLine) {
            hideAllContents();
            showContent(v.getId());
            onScrollSettled();
        }
        else if(v.getId()==R.id.heater_off_cancel) {
            getActivity().onBackPressed();
        }
        else if(v.getId()==R.id.heater_off_save) {
            // Cleared first so that a field the chosen mode does not use stays null.
            timeValue = null;
            tempValue = null;

            // Any selection other than the time or temperature line, including none, is saved as
            // mode 3 using both combined pickers.
            if(selectedLine == R.id.byTimeLine){
                // In demo mode the condition is set locally here and written into stateService2
                // below, rather than being read back after the save.
                if(AppHelper.isDemoMode())
                    shutdownCondition = 1;

                modeCode = 1;
                timeCode = 15;
                tempCode = 15;

                picker = (CustomPicker) rootView.findViewById(R.id.byTimeValue);
                if(picker != null) {
                    // Codes count from one: picker index 2 gives code 3.
                    timeCode = (byte) (picker.getCurrentIndex() + 1);
                    timeValue = timeValues[picker.getCurrentIndex()];
                }
            }
            else if(selectedLine == R.id.byTempLine){
                if(AppHelper.isDemoMode())
                    shutdownCondition = 2;

                modeCode = 2;
                timeCode = 15;
                tempCode = 15;

                picker = (CustomPicker) rootView.findViewById(R.id.byTempValue);
                if(picker != null) {
                    tempCode = (byte) (picker.getCurrentIndex() + 1);
                    tempValue = tempValues[picker.getCurrentIndex()];
                }
            }
            else{
                if(AppHelper.isDemoMode())
                    shutdownCondition = 3;

                modeCode = 3;
                timeCode = 15;
                tempCode = 15;

                picker = (CustomPicker) rootView.findViewById(R.id.byTimeValue2);
                if(picker != null) {
                    timeCode = (byte) (picker.getCurrentIndex() + 1);
                    timeValue = timeValues[picker.getCurrentIndex()];
                }

                picker = (CustomPicker) rootView.findViewById(R.id.byTempValue2);
                if(picker != null) {
                    tempCode = (byte) (picker.getCurrentIndex() + 1);
                    tempValue = tempValues[picker.getCurrentIndex()];
                }
            }

            // Время в старшем полубайте, температура в младшем
            byte[] parameters = new byte[]{modeCode, (byte) ((((timeCode & 0xF) << 4)) | ((tempCode & 0xF)))};
            // Example: mode 1 with time index 2 gives timeCode 3 and the unused tempCode 15, so
            // the second byte is (3<<4)|15 = 0x3F and the array is {1, 0x3F}; the 0xF masks keep
            // only the low four bits of each code. saving makes the next updateViews check whether
            // the device state now matches.
            saving = true;

            ProfileMgr.getCurrentProvider().setHeaterOffParameters(parameters);

            // Demo mode refreshes at once instead of waiting for message 5 from the receiver.
            if(AppHelper.isDemoMode()){
                ProfileMgr.getCurrentProfile().getStateService2().setByte(HEATER_SHUTDOWN_CONDITION_KEY, shutdownCondition);
                stateAllServiceSystem = ProfileMgr.getCurrentProfile().getStateAllServiceSystem();
                updateViews();
            }
        }
    }

    /**
     * Reapplies the temperature-section visibility, then confirms a pending save, then reloads the
     * pickers from device state when the screen is not yet initialized or a reload is awaited.
     */
    private void updateViews(){
        State stateSystem2 = ProfileMgr.getCurrentProfile().getStateSystem2();
        State stateService2 = ProfileMgr.getCurrentProfile().getStateService2();

        //Строки с температурой скрываются, если TEMP_ENGINE_DISABLE не ноль (кроме демо-режима)
        lineLayout = (RelativeLayout) rootView.findViewById(R.id.byTempLine);
        underline = rootView.findViewById(R.id.byTempUnderline);
        if(lineLayout != null && underline != null) {
            lineLayout.setOnClickListener(this);

            if(!AppHelper.isDemoMode() && stateSystem2.getByte("TEMP_ENGINE_DISABLE").byteValue() != 0){
                lineLayout.setVisibility(View.GONE);
                underline.setVisibility(View.GONE);
            }
            else{
                lineLayout.setVisibility(View.VISIBLE);
                underline.setVisibility(View.VISIBLE);
            }
        }

        lineLayout = (RelativeLayout) rootView.findViewById(R.id.byTimeTempLine);
        underline = rootView.findViewById(R.id.byTimeTempUnderline);
        if(lineLayout != null && underline != null) {
            lineLayout.setOnClickListener(this);

            if(!AppHelper.isDemoMode() && stateSystem2.getByte("TEMP_ENGINE_DISABLE").byteValue() != 0){
                lineLayout.setVisibility(View.GONE);
                underline.setVisibility(View.GONE);
            }
            else{
                lineLayout.setVisibility(View.VISIBLE);
                underline.setVisibility(View.VISIBLE);
            }
        }

        //Если сохранение прошло успешно
        if(saving && matchesSaved(stateAllServiceSystem)){
            // A match means matchesSaved found the sent strings in the device state; awaitingSave
            // makes the block below reload the pickers and record new saved indices, and Save is
            // disabled because nothing differs.
            awaitingSave = true;
            saving = false;

            button = (Button) rootView.findViewById(R.id.heater_off_cancel);
            if(button != null) button.setEnabled(true);

            button = (Button) rootView.findViewById(R.id.heater_off_save);
            if(button != null) button.setEnabled(false);
        }

        //Загрузка значений при первом показе или после сохранения
        if(!initialized || awaitingSave){
            // Both time pickers are set from the same low and high stored bytes, and both
            // temperature pickers from the same byte, so every section shows the device's current
            // values.
            picker = (CustomPicker) rootView.findViewById(R.id.byTimeValue);
            if(picker != null){
                picker.setCurrentValue(stateAllServiceSystem.formatMinutes(stateAllServiceSystem.getByte(HEATER_OFF_TIME_LOW_KEY), stateAllServiceSystem.getByte(HEATER_OFF_TIME_HIGH_KEY)));
                // The index reached after setCurrentValue is what onScrollSettled treats as the
                // saved position.
                savedTimeIndex = picker.getCurrentIndex();
            }
            picker = (CustomPicker) rootView.findViewById(R.id.byTimeValue2);
            if(picker != null){
                picker.setCurrentValue(stateAllServiceSystem.formatMinutes(stateAllServiceSystem.getByte(HEATER_OFF_TIME_LOW_KEY), stateAllServiceSystem.getByte(HEATER_OFF_TIME_HIGH_KEY)));
                savedTime2Index = picker.getCurrentIndex();
            }

            picker = (CustomPicker) rootView.findViewById(R.id.byTempValue);
            if(picker != null){
                picker.setCurrentValue(stateAllServiceSystem.formatTempOffset(stateAllServiceSystem.getByte(HEATER_OFF_TEMP_KEY)));
                savedTempIndex = picker.getCurrentIndex();
            }
            picker = (CustomPicker) rootView.findViewById(R.id.byTempValue2);
            if(picker != null){
                picker.setCurrentValue(stateAllServiceSystem.formatTempOffset(stateAllServiceSystem.getByte(HEATER_OFF_TEMP_KEY)));
                savedTemp2Index = picker.getCurrentIndex();
            }

            //Задаём условие для отображения активной секции
            shutdownCondition = stateService2.getByte(HEATER_SHUTDOWN_CONDITION_KEY);

            //После успешного сохранения
            if(awaitingSave && !pendingReload){
                // After a confirmed save the loading dialog is hidden. After message 10, and on
                // the first load, the pickers are reloaded but only the flags are cleared and the
                // dialog is left alone.
                MainActivity.hideLoadingDialog();
                awaitingSave = false;
            }
            else{
                pendingReload=false;
                awaitingSave=false;
            }
        }
    }

    /**
     * True when the device state shows the strings recorded on the last save for the open section:
     * time against formatMinutes of the low and high bytes, temperature against formatTempOffset,
     * and the combined section needs both to match. With no open section it returns false.
     */
    private boolean matchesSaved(StateAllServiceSystem state){
        boolean saved = true;
        if(selectedLine == R.id.byTimeLine){
            if(timeValue.compareTo(state.formatMinutes(state.getByte(HEATER_OFF_TIME_LOW_KEY).byteValue(), state.getByte(HEATER_OFF_TIME_HIGH_KEY).byteValue())) != 0)
                saved = false;
        }
        else if(selectedLine == R.id.byTempLine){
            if(tempValue.compareTo(state.formatTempOffset(state.getByte(HEATER_OFF_TEMP_KEY).byteValue())) != 0)
                saved = false;
        }
        else if(selectedLine == R.id.byTimeTempLine){
            if(timeValue.compareTo(state.formatMinutes(state.getByte(HEATER_OFF_TIME_LOW_KEY).byteValue(), state.getByte(HEATER_OFF_TIME_HIGH_KEY).byteValue())) != 0 ||
                    tempValue.compareTo(state.formatTempOffset(state.getByte(HEATER_OFF_TEMP_KEY).byteValue())) != 0)
                saved = false;
        }
        else return false;

        return saved;
    }

    /**
     * Each label is "+", the array entry, a space and the temperature unit string, so label index
     * equals raw entry index.
     */
    private void setTempValues(CustomPicker picker) {
        ArrayList<String> customValues = new ArrayList<>();

        for(int i=0; i<tempValues.length; i++)
            customValues.add("+"+(tempValues[i])+" "+getResources().getString(R.string.settings_temp));

        picker.setValues(customValues);
    }

    /**
     * Each label is the array entry, a space and the minutes unit string, keeping the same index
     * as its raw entry.
     */
    private void setTimeValues(CustomPicker picker) {
        ArrayList<String> customValues = new ArrayList<>();

        for(int i=0; i<timeValues.length; i++)
            customValues.add((timeValues[i])+" "+getResources().getString(R.string.settings_time_mins));

        picker.setValues(customValues);
    }

    /**
     * Message 5 reloads device state and refreshes the views. Message 10 ends the save wait
     * without a match check and requests a picker reload that will not hide the loading dialog.
     * Any other value, including -1 for a missing extra, is ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int extra = intent.getIntExtra(BCTags.extraMessage, -1);
            switch (extra) {
                case 5:
                    stateAllServiceSystem = ProfileMgr.getCurrentProfile().getStateAllServiceSystem();
                    updateViews();
                    break;
                case 10:
                    awaitingSave=true;
                    saving=false;
                    pendingReload=true;
                    break;
            }
        }
    };
}
