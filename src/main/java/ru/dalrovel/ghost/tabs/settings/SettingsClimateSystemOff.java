/*
 * Lets the user pick one of five climate-system-off behaviours: two take a time or a temperature
 * picker, one takes both, and the choice is sent through the current provider. Stored values come
 * from the current profile's state. refreshViews copies them into the pickers and the saved*
 * fields. onScrollSettled selects the matching line and enables Save only when the selection
 * differs from them, and save() packs the selection into two bytes. After a save, pendingSave
 * stays set until a broadcast with code 5 finds the state matching, which triggers a picker
 * reload. The receiver is registered in onResume and removed in onPause.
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

import ru.dalrovel.ghost.Config;
import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.tabs.BaseFragment;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.dalrovel.ghost.views.CustomPicker;
import ru.dalrovel.ghost.views.CustomPickerListener;
import ru.tecel.fancontrol.R;

public class SettingsClimateSystemOff extends BaseFragment implements View.OnClickListener, CustomPickerListener {

    View rootView;
    /**
     * Layout id of the chosen line, or 0 when no line is chosen; onScrollSettled and save() branch
     * on it.
     */
    int selectedLine;
    /**
     * dirty asks the next refreshViews to reload the pickers, pendingSave marks a sent save not
     * yet seen in state, and forceRefresh makes that reload skip hiding the loading dialog.
     */
    boolean dirty;
    boolean initialized;
    boolean pendingSave;
    boolean forceRefresh;
    /**
     * Snapshot of the stored mode, time and temperature. refreshViews takes it, and save()
     * overwrites it with what was sent. savedMode is -1 before the first load, and the *Index
     * fields are the picker positions the stored values landed on.
     */
    byte savedMode;
    String savedTemp;
    String savedTime;
    int savedTimeIndex;
    int savedTime2Index;
    int savedTempIndex;
    int savedTemp2Index;
    String[] tempValues;
    String[] timeValues;

    /**
     * Mode held in the current profile's state; isSelectionSaved and refreshViews compare
     * savedMode against it.
     */
    private byte getCurrentMode() {
        return ProfileMgr.getCurrentProfile().getStateService4().getByte("climate_system_current_mode");
    }

    /**
     * Acts on the code in BCTags.extraMessage. Code 5 runs refreshViews, and code 10 drops any
     * pending save and marks the next refresh as a forced reload. Other codes, or a missing extra
     * (-1), are ignored.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int extra = intent.getIntExtra(BCTags.extraMessage, -1);
            if (extra == 5) {
                refreshViews();
            } else if (extra == 10) {
                dirty = true;
                pendingSave = false;
                forceRefresh = true;
            }
        }
    };

    /**
     * False when there is no current profile or it has no state service 4; otherwise that state's
     * isClimateSystemActive decides.
     */
    public static boolean isClimateSystemAvailable() {
        return !(ProfileMgr.getCurrentProfile() == null || ProfileMgr.getCurrentProfile().getStateService4() == null) && ProfileMgr.getCurrentProfile().getStateService4().isClimateSystemActive();
    }

    private void refreshViews() {

        // After a save, once isSelectionSaved finds the state equal to what was sent, the pending
        // save ends. dirty then forces the reload below, Cancel is re-enabled and Save is
        // disabled, since nothing is left to send.
        if (pendingSave) {
            if(isSelectionSaved()) {
            	dirty = true;
            	pendingSave = false;
	            Button cancel = (Button) rootView.findViewById(R.id.heater_off_cancel);
	            if (cancel != null) {
	                cancel.setEnabled(true);
	            }
	            Button save = (Button) rootView.findViewById(R.id.heater_off_save);
	            if (save != null) {
	                save.setEnabled(false);
	            }
            }
        }

	    // Runs on the first call, from onCreateView, and whenever dirty is set. Each picker is
	    // moved to the stored value, and the index it lands on is kept so onScrollSettled can tell
	    // whether the user moved it.
	    if (!initialized || dirty) {
		    CustomPicker customPicker;
		    customPicker = (CustomPicker) rootView.findViewById(R.id.byTimeValue);
		    if (customPicker != null) {
			    customPicker.setCurrentValue(getSavedTime());
			    savedTimeIndex = customPicker.getCurrentIndex();
		    }
		    customPicker = (CustomPicker) rootView.findViewById(R.id.byTimeValue2);
		    if (customPicker != null) {
			    customPicker.setCurrentValue(getSavedTime());
			    savedTime2Index = customPicker.getCurrentIndex();
		    }
		    customPicker = (CustomPicker) rootView.findViewById(R.id.byTempValue);
		    if (customPicker != null) {
			    customPicker.setCurrentValue(getSavedTemp());
			    savedTempIndex = customPicker.getCurrentIndex();
		    }
		    customPicker = (CustomPicker) rootView.findViewById(R.id.byTempValue2);
		    if (customPicker != null) {
			    customPicker.setCurrentValue(getSavedTemp());
			    savedTemp2Index = customPicker.getCurrentIndex();
		    }

		    savedMode = getCurrentMode();
		    savedTemp = getSavedTemp();
		    savedTime = getSavedTime();

		    // A reload after a confirmed save hides the loading dialog; the first load and a
		    // forced reload do not. Both paths clear dirty, and the second also clears
		    // forceRefresh.
		    if (dirty && !forceRefresh) {
			    MainActivity.hideLoadingDialog();
			    dirty = false;
		    } else {
			    forceRefresh = false;
			    dirty = false;
		    }
	    }

    }

    /**
     * Compares what save() recorded with the current state. The mode must match first; then only
     * the values the selected line uses are compared, so byTimeTempLine needs both strings equal
     * while the two lines without values need only the mode. With no line selected it returns
     * false.
     */
    private boolean isSelectionSaved() {

    	if(savedMode != getCurrentMode()) {
    		return false;
	    } else if(selectedLine == R.id.startByHeaterLine || selectedLine == R.id.doNotStartLine) {
            return savedMode == getCurrentMode();
        } else if(selectedLine == R.id.byTimeLine) {
            return savedTime.compareTo(getSavedTime()) == 0;
        } else if(selectedLine == R.id.byTempLine) {
            return savedTemp.compareTo(getSavedTemp()) == 0;
        } else if(selectedLine == R.id.byTimeTempLine) {
            return savedTime.compareTo(getSavedTime()) == 0 && savedTemp.compareTo(getSavedTemp()) == 0;
        }
        return false;
    }

    /**
     * Entry i is timeValues[i] plus a unit suffix, so a picker index maps straight back into
     * timeValues, as save() relies on.
     */
    private void fillTimePicker(CustomPicker picker) {
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < timeValues.length; i++) {
            values.add(timeValues[i] + " " + getResources().getString(R.string.settings_time_mins));
        }
        picker.setValues(values);
    }

    /**
     * Entry i is tempValues[i] with a plus sign and unit, keeping picker index and tempValues
     * index aligned.
     */
    private void fillTempPicker(CustomPicker picker) {
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < tempValues.length; i++) {
            values.add("+" + tempValues[i] + " " + getResources().getString(R.string.settings_temp));
        }
        picker.setValues(values);
    }

    /**
     * Makes sure a line is selected, then sets the Save button state. Called on every resume and
     * after each line click.
     */
    @Override
    public void onScrollSettled() {
        // With nothing selected, savedMode picks the line: 1 start by heater, 2 by time, 3 by
        // temp, 4 both, 5 do not start. A mode of zero or below, such as the initial -1, falls
        // back to startByHeaterLine. Any other positive value leaves nothing selected.
        if (selectedLine == 0 && savedMode > 0) {
            if (savedMode == 5) {
                resetLines();
                selectLine(R.id.doNotStartLine);
            } else if (savedMode == 1) {
                resetLines();
                selectLine(R.id.startByHeaterLine);
            } else if (savedMode == 2) {
                resetLines();
                selectLine(R.id.byTimeLine);
            } else if (savedMode == 3) {
                resetLines();
                selectLine(R.id.byTempLine);
            } else if (savedMode == 4) {
                resetLines();
                selectLine(R.id.byTimeTempLine);
            }
        } else if (selectedLine == 0) {
            resetLines();
            selectLine(R.id.startByHeaterLine);
        }
        initialized = true;

        // save stays disabled while the selection equals the stored settings
        boolean deactivate = false;

        // Save is disabled only when the selected line and its picker positions equal the loaded
        // snapshot. With savedMode 2 and byTimeValue still at savedTimeIndex it stays off, and
        // scrolling that picker turns it on. byTimeTempLine checks its time picker first and its
        // temperature picker only if that matched.
        if (selectedLine == R.id.startByHeaterLine) {
            deactivate = savedMode == 1;
        } else if (selectedLine == R.id.byTimeLine) {
            CustomPicker customPicker = (CustomPicker) rootView.findViewById(R.id.byTimeValue);
            deactivate = (customPicker != null &&
                savedTimeIndex == customPicker.getCurrentIndex()) &&
                savedMode == 2;
        } else if (selectedLine == R.id.doNotStartLine) {
            deactivate = savedMode == 5;
        } else if (selectedLine == R.id.byTempLine) {
            CustomPicker customPicker = (CustomPicker) rootView.findViewById(R.id.byTempValue);
            deactivate = (customPicker != null &&
                    savedTempIndex == customPicker.getCurrentIndex()) &&
                    savedMode == 3;
        } else if (selectedLine == R.id.byTimeTempLine) {
            CustomPicker customPicker = (CustomPicker) rootView.findViewById(R.id.byTimeValue2);
            deactivate = (customPicker != null &&
                    savedTime2Index == customPicker.getCurrentIndex()) &&
                    savedMode == 4;
            if(deactivate) {
                customPicker = (CustomPicker) rootView.findViewById(R.id.byTempValue2);
                deactivate = (customPicker != null &&
                        savedTemp2Index == customPicker.getCurrentIndex()) &&
                        savedMode == 4;
            }
        }

	    // Cancel is enabled on every pass, whatever the selection.
	    Button cancel = (Button) rootView.findViewById(R.id.heater_off_cancel);
	    if (cancel != null) {
		    cancel.setEnabled(true);
	    }
	    Button save = (Button) rootView.findViewById(R.id.heater_off_save);
	    if (save != null) {
		    save.setEnabled(!deactivate);
	    }
    }

    /**
     * Collapses all three picker panels and clears all five checkboxes; callers follow it with
     * selectLine so only the chosen line looks selected.
     */
    public void resetLines() {

        LinearLayout content = (LinearLayout) rootView.findViewById(R.id.byTimeContent);
        if (content != null) {
            content.setVisibility(View.GONE);
        }
        content = (LinearLayout) rootView.findViewById(R.id.byTempContent);
        if (content != null) {
            content.setVisibility(View.GONE);
        }
        content = (LinearLayout) rootView.findViewById(R.id.byTimeTempContent);
        if (content != null) {
            content.setVisibility(View.GONE);
        }

        ImageView checkbox = (ImageView) rootView.findViewById(R.id.byTimeCheckbox);
        if (checkbox != null) {
            checkbox.setSelected(false);
        }
        checkbox = (ImageView) rootView.findViewById(R.id.byTempCheckbox);
        if (checkbox != null) {
            checkbox.setSelected(false);
        }
        checkbox = (ImageView) rootView.findViewById(R.id.byTimeTempCheckbox);
        if (checkbox != null) {
            checkbox.setSelected(false);
        }
        checkbox = (ImageView) rootView.findViewById(R.id.startByHeaterCheckbox);
        if (checkbox != null) {
            checkbox.setSelected(false);
        }
        checkbox = (ImageView) rootView.findViewById(R.id.doNotStartCheckbox);
        if (checkbox != null) {
            checkbox.setSelected(false);
        }
    }

    @Override
    public void onPause() {
        if (stateReceiver != null) {
            LocalBroadcastManager.getInstance(GhostApp.getAppContext()).unregisterReceiver(stateReceiver);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // The header and back button are changed only when MainActivity reports this fragment as
        // current.
        if (mainActivity.getCurrentFragment().getClass() == SettingsClimateSystemOff.class) {
        	mainActivity.updateBackButton(mainActivity.getCurrentFragment());
            mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_climate_system_off));
        }
        LocalBroadcastManager.getInstance(GhostApp.getAppContext()).registerReceiver(stateReceiver, new IntentFilter(BCTags.uiIntentAction));
        // Re-selects the line for the loaded mode if none is chosen, and recomputes Save's state
        // on every resume.
        onScrollSettled();
        super.onResume();
    }

    /**
     * Expands the picker panel of the by-time, by-temp and combined lines and checks that line's
     * box; the two lines without values only get their checkbox. An unknown id changes nothing,
     * selectedLine included.
     */
    public void selectLine(int id) {
        if (id == R.id.byTimeLine) {
            LinearLayout content = (LinearLayout) rootView.findViewById(R.id.byTimeContent);
            if (content != null) {
                content.setVisibility(View.VISIBLE);
            }
            ImageView checkbox = (ImageView) rootView.findViewById(R.id.byTimeCheckbox);
            if (checkbox != null) {
                checkbox.setSelected(true);
            }
            selectedLine = id;
        } else if (id == R.id.byTempLine) {
            LinearLayout content = (LinearLayout) rootView.findViewById(R.id.byTempContent);
            if (content != null) {
                content.setVisibility(View.VISIBLE);
            }
            ImageView checkbox = (ImageView) rootView.findViewById(R.id.byTempCheckbox);
            if (checkbox != null) {
                checkbox.setSelected(true);
            }
            selectedLine = id;
        } else if (id == R.id.byTimeTempLine) {
            LinearLayout content = (LinearLayout) rootView.findViewById(R.id.byTimeTempContent);
            if (content != null) {
                content.setVisibility(View.VISIBLE);
            }
            ImageView checkbox = (ImageView) rootView.findViewById(R.id.byTimeTempCheckbox);
            if (checkbox != null) {
                checkbox.setSelected(true);
            }
            selectedLine = id;
        } else if (id == R.id.doNotStartLine) {
            ImageView checkbox = (ImageView) rootView.findViewById(R.id.doNotStartCheckbox);
            if (checkbox != null) {
                checkbox.setSelected(true);
            }
            selectedLine = id;
        } else if (id == R.id.startByHeaterLine) {
            ImageView checkbox = (ImageView) rootView.findViewById(R.id.startByHeaterCheckbox);
            if (checkbox != null) {
                checkbox.setSelected(true);
            }
            selectedLine = id;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_climate_system_off, null);

        rootView = view;
        // All selection and snapshot state is reset whenever the view is created, so a new view
        // reloads from the profile instead of keeping an earlier choice.
        selectedLine = 0;
        savedMode = -1;
        savedTemp = savedTime = null;
        dirty = initialized = pendingSave = forceRefresh = false;
        savedTimeIndex = savedTempIndex = -1;

        // Both arrays must be loaded before the pickers are filled and before refreshViews,
        // because getSavedTime and getSavedTemp fall back to their first entries.
        tempValues = getResources().getStringArray(R.array.settings_climate_start_temp);
        timeValues = getResources().getStringArray(R.array.settings_climate_pass_time);

        CustomPicker customPicker = (CustomPicker) view.findViewById(R.id.byTimeValue);
        if (customPicker != null) {
            fillTimePicker(customPicker);
            customPicker.setPickerListener(this);
        }

        customPicker = (CustomPicker) view.findViewById(R.id.byTimeValue2);
        if (customPicker != null) {
            fillTimePicker(customPicker);
            customPicker.setPickerListener(this);
        }

        customPicker = (CustomPicker) view.findViewById(R.id.byTempValue);
        if (customPicker != null) {
            fillTempPicker(customPicker);
            customPicker.setPickerListener(this);
        }

        customPicker = (CustomPicker) view.findViewById(R.id.byTempValue2);
        if (customPicker != null) {
            fillTempPicker(customPicker);
            customPicker.setPickerListener(this);
        }

        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.byTempLine);
        if (relativeLayout != null) {
            relativeLayout.setOnClickListener(this);
        }
        relativeLayout = (RelativeLayout) view.findViewById(R.id.byTimeTempLine);
        if (relativeLayout != null) {
            relativeLayout.setOnClickListener(this);
        }
        relativeLayout = (RelativeLayout) view.findViewById(R.id.byTimeLine);
        if (relativeLayout != null) {
            relativeLayout.setOnClickListener(this);
        }
        relativeLayout = (RelativeLayout) view.findViewById(R.id.startByHeaterLine);
        if (relativeLayout != null) {
            relativeLayout.setOnClickListener(this);
        }
        relativeLayout = (RelativeLayout) view.findViewById(R.id.doNotStartLine);
        if (relativeLayout != null) {
            relativeLayout.setOnClickListener(this);
        }

        Button button = (Button) view.findViewById(R.id.heater_off_cancel);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (Button) view.findViewById(R.id.heater_off_save);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // initialized is still false here, so this call loads the stored values into the pickers
        // and saved* fields before onResume selects a line.
        refreshViews();

        return view;

    }

    @Override
    public void onClick(View v) {
        // A click on any line re-selects it and rechecks Save, except a click on byTimeLine while
        // it is already selected. That click reaches the first branch, matches neither button and
        // does nothing. Clicking byTempLine twice resets and re-selects it both times.
        if ((v.getId() != R.id.byTimeLine || v.getId() == selectedLine) &&
                v.getId() != R.id.byTempLine &&
                v.getId() != R.id.byTimeTempLine &&
                v.getId() != R.id.doNotStartLine &&
                v.getId() != R.id.startByHeaterLine) {
            if (v.getId() == R.id.heater_off_cancel) {
            	// Config.returnToMainTab chooses between opening the main tab and a plain back
            	// navigation.
            	if(Config.returnToMainTab) {
            		((MainActivity)getActivity()).openMainTab();
	            } else {
		            getActivity().onBackPressed();
	            }
            } else if (v.getId() == R.id.heater_off_save) {
                save();
            }
        } else {
            resetLines();
            selectLine(v.getId());
            onScrollSettled();
        }
    }

    /**
     * Returns the stored pass time, decoded by State.decodeUnsigned, as a decimal string, or
     * timeValues[0] when the stored byte is -1.
     */
    String getSavedTime() {
        State state = ProfileMgr.getCurrentProfile().getStateService4();
        if (state.getByte("climate_system_pass_time").byteValue() == -1) {
            return timeValues[0];
        }
        return "" + State.decodeUnsigned(state.getByte("climate_system_pass_time"));
    }

    /**
     * Returns the stored temperature formatted by state.formatTempOffset, or tempValues[0] when
     * the stored byte is -1.
     */
    String getSavedTemp() {
        State state = ProfileMgr.getCurrentProfile().getStateService4();
        if (state.getByte("climate_system_temp_to_on").byteValue() == -1) {
            return tempValues[0];
        }
        return state.formatTempOffset(state.getByte("climate_system_temp_to_on"));
    }

    /**
     * Builds a two-byte command from the selected line, a packed time/temperature byte and a mode
     * number. It records savedMode, savedTime and savedTemp so isSelectionSaved can compare them
     * once the state changes.
     */
    void save() {
        savedTemp = savedTime = null;
        // Values a line does not use stay 0x07, and with no line selected the mode stays 0x0F.
        byte timeValue = 0x07;
        byte tempValue = 0x07;
        byte parkMode = 0x0F;
        if (selectedLine == R.id.startByHeaterLine) {
            parkMode = 1;
        } else if (selectedLine == R.id.byTimeLine) {
            parkMode = 2;
            CustomPicker customPicker = (CustomPicker) rootView.findViewById(R.id.byTimeValue);
            if (customPicker != null) {
                // Picker index i is sent as step i + 1 kept to three bits: index 0 gives 1, index
                // 6 gives 7, and index 7 would wrap to 0.
                timeValue = (byte) (0x07 & (customPicker.getCurrentIndex() + 1));
                savedTime = timeValues[customPicker.getCurrentIndex()];
            }
        } else if (selectedLine == R.id.doNotStartLine) {
            parkMode = 5;
        } else if (selectedLine == R.id.byTempLine) {
            parkMode = 3;
            CustomPicker customPicker = (CustomPicker) rootView.findViewById(R.id.byTempValue);
            if (customPicker != null) {
                tempValue = (byte) (0x07 & (customPicker.getCurrentIndex() + 1));
                savedTemp = tempValues[customPicker.getCurrentIndex()];
            }
        } else if (selectedLine == R.id.byTimeTempLine) {
            parkMode = 4;
            CustomPicker customPicker = (CustomPicker) rootView.findViewById(R.id.byTimeValue2);
            if (customPicker != null) {
                timeValue = (byte) (0x07 & (customPicker.getCurrentIndex() + 1));
                savedTime = timeValues[customPicker.getCurrentIndex()];
            }
            customPicker = (CustomPicker) rootView.findViewById(R.id.byTempValue2);
            if (customPicker != null) {
                tempValue = (byte) (0x07 & (customPicker.getCurrentIndex() + 1));
                savedTemp = tempValues[customPicker.getCurrentIndex()];
            }
        }
        // temperature step in bits 3-5, time step in bits 0-2
        byte tempTimeValue = (byte) ((tempValue << 3) | timeValue);
        // With temperature index 2 and time index 0 the packed byte is (3 << 3) | 1 = 25.
        // pendingSave makes the next refreshViews check isSelectionSaved before reloading
        // anything.
        pendingSave = true;
        savedMode = parkMode;
        // The packed value goes first, then the mode.
        ProfileMgr.getCurrentProvider().sendClimateSystemOffMode(new byte[] { tempTimeValue, parkMode });
        // In demo mode no device reply arrives, so the mode, and the time and temperature its line
        // uses, are written to local state as getSavedTime and getSavedTemp read them, and the
        // refresh is run directly.
        if(AppHelper.isDemoMode()) {
        	savedMode = parkMode;
            ProfileMgr.getCurrentProfile().getStateService4().setByte("climate_system_current_mode", savedMode);
            if (savedTime != null) ProfileMgr.getCurrentProfile().getStateService4().setByte("climate_system_pass_time", (byte) Integer.parseInt(savedTime));
            if (savedTemp != null) ProfileMgr.getCurrentProfile().getStateService4().setByte("climate_system_temp_to_on", (byte) (Integer.parseInt(savedTemp) + 50));
            refreshViews();
        }
    }

}
