/*
 * Edits the settings of one sensor: an activation and a warning checkbox, plus an activation and a
 * warning sensitivity from 1 to 8. Each is shown only if the sensor type has a key for it and the
 * profile's state marks it present. bindViews runs on every resume and copies the state into the
 * widgets and into a saved snapshot; the checkbox and seek bar callbacks enable Save only while
 * the widgets differ from that snapshot. Save packs the changes into two bytes for the current
 * provider and sets awaitingSave; the next state broadcast that matches the widgets becomes the
 * new snapshot and hides the loading dialog. A null widget means the setting is absent, and every
 * comparison treats it as matching.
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.StateSensors;
import ru.dalrovel.ghost.tabs.BaseFragment;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.dalrovel.ghost.views.CustomSeekBar;
import ru.dalrovel.ghost.views.CustomSeekBarListener;
import ru.tecel.fancontrol.R;

public class SettingsSensorsSensor extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, CustomSeekBarListener{
	
	/**
	 * One of the four item keys from the sensor list; it selects the state keys below and the
	 * provider call used on save.
	 */
	private String sensorType;
    private StateSensors sensorState;

	private View view;
	
	/**
	 * Keys into the sensor state; an empty string marks a setting this sensor type lacks, and
	 * bindViews then hides its row.
	 */
	private String warningSensitivityKey;
	private String activationSensitivityKey;
	private String warningKey;
	private String activationKey;


	/**
	 * Snapshot of the last applied sensitivities, as the decimal strings the seek bars use. The
	 * widgets are compared against it to enable Save, and the restore message writes it back.
	 */
	private String savedWarningSensitivity;
	private String savedActivationSensitivity;
	/**
	 * Checkbox snapshot, true when the state byte was 1 at the last bind or confirmed save.
	 */
	private boolean activationChecked;
	private boolean warningChecked;
	/**
	 * stateApplied marks a save confirmed by the state and awaitingSave a save sent but not yet
	 * matched. restoring marks a restore from the snapshot; it stops updateViews from hiding the
	 * loading dialog until bindViews clears it.
	 */
	private boolean stateApplied, awaitingSave, restoring;
	/**
	 * Scratch references reused for each findViewById lookup.
	 */
	private Button lastButton;
	private LinearLayout lastLayout;
	
	/**
	 * Assigned by bindViews only for settings that are present; null means the setting is skipped
	 * everywhere.
	 */
	private CustomSeekBar activationSensitivitySeekBar, warningSensitivitySeekBar;
	private CheckBox activationCheckBox, warningCheckBox;
	
	/**
	 * Used when the system recreates the fragment; onCreate then takes the type from the arguments.
	 */
	public SettingsSensorsSensor() {
	}

	/**
	 * Maps the type to its state keys: lean_move has no warning settings, and the two additional
	 * sensors have no sensitivities.
	 */
	public SettingsSensorsSensor(String sensorType) {
		this.sensorType = sensorType;
		if (this.sensorType.compareTo("settings_sensors_impact")==0){
			activationKey = "shock_sensor_activation";
			warningKey  = "shock_sensor_warning";
			activationSensitivityKey = "shock_sensor_sensetivity_activation";
			warningSensitivityKey = "shock_sensor_sensetivity_warning";
		} else if (this.sensorType.compareTo("settings_lean_move")==0){
			activationKey = "bulk_sensor";
			warningKey  = "";
			activationSensitivityKey = "tilt_sens_sensitivity";
			warningSensitivityKey = "";
		} else if (this.sensorType.compareTo("settings_sensors_add1")==0){
			activationKey = "add1_sensor_activation";
			warningKey  = "add1_sensor_warning";
			activationSensitivityKey = "";
			warningSensitivityKey = "";
		} else if  (this.sensorType.compareTo("settings_sensors_add2")==0){
			activationKey = "add2_sensor_activation";
			warningKey  = "add2_sensor_warning";
			activationSensitivityKey = "";
			warningSensitivityKey = "";
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated: the sensor list passes the type as the title argument.
		if (sensorType == null) {
			// Builds a throwaway instance only to reuse the constructor's type-to-key mapping.
			SettingsSensorsSensor typed = new SettingsSensorsSensor(getArguments().getString("title"));
			sensorType = typed.sensorType;
			activationKey = typed.activationKey;
			warningKey = typed.warningKey;
			activationSensitivityKey = typed.activationSensitivityKey;
			warningSensitivityKey = typed.warningSensitivityKey;
		}
	}

	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
            // Message codes arrive as an int extra; any code other than 5 or 10 is ignored.
            switch (intent.getIntExtra(BCTags.extraMessage, -1)) {
                case 5:
                    // sensor state changed
                    sensorState = ProfileMgr.getCurrentProfile().getStateSensors();
                    updateViews();
                    break;
                case 10:
                    // restore the last saved values
                    stateApplied = true;
                    awaitingSave = false;
                    restoring = true;
                    if (activationSensitivitySeekBar != null)
                        activationSensitivitySeekBar.setCurrentValue(savedActivationSensitivity);
                    if (warningSensitivitySeekBar != null)
                        warningSensitivitySeekBar.setCurrentValue(savedWarningSensitivity);
                    if (activationCheckBox != null)
                        activationCheckBox.setChecked(activationChecked);
                    if (warningCheckBox != null)
                        warningCheckBox.setChecked(warningChecked);
                    break;
            }
        }
    };
    /**
     * Accepts a pending save once the state matches the widgets. Save is disabled, and the
     * snapshot is taken from the state, where a byte of 1 means checked.
     */
    private void updateViews(){
        if(awaitingSave && matchesState(sensorState)) {
            stateApplied = true;
			awaitingSave = false;
			
			if((lastButton = (Button)view.findViewById(R.id.sensors_cancel))!=null)lastButton.setEnabled(true);
			if((lastButton = (Button)view.findViewById(R.id.sensors_save))!=null)lastButton.setEnabled(false);
            if(activationCheckBox!=null&&sensorState.getByte(activationKey)==1)activationChecked=true; else activationChecked =false;
            // Sensitivity snapshots are the state bytes as decimal strings, so byte 4 becomes "4",
            // matching the seek bar choices "1" to "8".
            if(warningCheckBox!=null&&sensorState.getByte(warningKey)==1)warningChecked=true; else warningChecked =false;if(activationSensitivitySeekBar != null) savedActivationSensitivity = String.valueOf(sensorState.getByte(activationSensitivityKey));
            if(warningSensitivitySeekBar !=null) savedWarningSensitivity = String.valueOf(sensorState.getByte(warningSensitivityKey));
		}


        // Hides the loading dialog once per confirmed save. After a restore it is not hidden here,
        // since restoring stays true until the next bindViews.
        if (stateApplied && !restoring) {
            MainActivity.hideLoadingDialog();
            stateApplied = false;
        }
    }
    /**
     * True when every present widget equals the state. A checkbox maps to 1 when checked and 2
     * when not, and a seek bar's string is compared to the byte's decimal string. For example, a
     * checked warning box against a warning byte of 2 gives false.
     */
    private boolean matchesState(final StateSensors stateSensors){
        byte warn=-1, activ=-1;
        if(warningCheckBox!=null){
            if(warningCheckBox.isChecked())warn=1; else warn=2;
        }
        if(activationCheckBox!=null){
            if(activationCheckBox.isChecked())activ=1; else activ=2;
        }
        return ((warningCheckBox!=null && warn == Byte.valueOf(stateSensors.getByte(warningKey))) || warningCheckBox==null) &&
                ((activationCheckBox!=null && activ== Byte.valueOf(stateSensors.getByte(activationKey))) || activationCheckBox==null) &&
                ((warningSensitivitySeekBar!=null && warningSensitivitySeekBar.getCurrentValue().equals(String.valueOf(stateSensors.getByte(warningSensitivityKey)))) || warningSensitivitySeekBar==null)&&
                ((activationSensitivitySeekBar!=null&& activationSensitivitySeekBar.getCurrentValue().equals(String.valueOf(stateSensors.getByte(activationSensitivityKey)))) || activationSensitivitySeekBar ==null);
    }
	@Override
	public void onValueChanged(CustomSeekBar seekBar) {
		// Save is enabled only while some present widget differs from the snapshot; Cancel stays
		// enabled either way.
		if(((warningCheckBox!=null && warningChecked == warningCheckBox.isChecked())||warningCheckBox==null)&&((activationCheckBox !=null && activationChecked == activationCheckBox.isChecked())||activationCheckBox==null)&&
				((activationSensitivitySeekBar!=null&&activationSensitivitySeekBar.getCurrentValue().equals(savedActivationSensitivity))||activationSensitivitySeekBar==null)&& 
				((warningSensitivitySeekBar!=null&&warningSensitivitySeekBar.getCurrentValue().equals(savedWarningSensitivity))||warningSensitivitySeekBar==null)){
			if((lastButton = (Button)view.findViewById(R.id.sensors_cancel))!=null)lastButton.setEnabled(true);
			if((lastButton = (Button)view.findViewById(R.id.sensors_save))!=null)lastButton.setEnabled(false);
		} else{
			if((lastButton = (Button)view.findViewById(R.id.sensors_cancel))!=null)lastButton.setEnabled(true);
			if((lastButton = (Button)view.findViewById(R.id.sensors_save))!=null)lastButton.setEnabled(true);
		}
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Same test as onValueChanged, so checkbox and seek bar edits update the buttons alike.
		if(((warningCheckBox!=null&&warningChecked == warningCheckBox.isChecked())||warningCheckBox==null)&&((activationCheckBox !=null && activationChecked == activationCheckBox.isChecked())||activationCheckBox==null)&&
				((activationSensitivitySeekBar!=null&&activationSensitivitySeekBar.getCurrentValue().equals(savedActivationSensitivity))||activationSensitivitySeekBar==null)&& 
				((warningSensitivitySeekBar!=null&&warningSensitivitySeekBar.getCurrentValue().equals(savedWarningSensitivity))||warningSensitivitySeekBar==null)){
			if((lastButton = (Button)view.findViewById(R.id.sensors_cancel))!=null)lastButton.setEnabled(true);
			if((lastButton = (Button)view.findViewById(R.id.sensors_save))!=null)lastButton.setEnabled(false);
		} else{
			if((lastButton = (Button)view.findViewById(R.id.sensors_cancel))!=null)lastButton.setEnabled(true);
			if((lastButton = (Button)view.findViewById(R.id.sensors_save))!=null)lastButton.setEnabled(true);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.sensors_cancel){
			// Cancel leaves without sending anything, and unsaved edits are dropped with the
			// screen.
			getActivity().onBackPressed();
		} else if(v.getId()==R.id.sensors_save){
			// Byte 0 holds 0x03 in bits 0-1 and a two-bit code per checkbox: 1 for turned on, 2
			// for turned off, 3 for unchanged or absent. Warning uses bits 2-3 and activation bits
			// 4-5. For example, warning unchanged and activation turned on gives 0x03 | 0x0C |
			// 0x10 = 0x1F.
			byte[] values = new byte[2];
			values[0]=0x03;
			values[0]|=(warningCheckBox!=null&&warningChecked != warningCheckBox.isChecked())?warningCheckBox.isChecked()?0x01<<2:0x02<<2:0x03<<2;
			values[0]|=(activationCheckBox!=null&&activationChecked != activationCheckBox.isChecked())?activationCheckBox.isChecked()?0x01<<4:0x02<<4:0x03<<4;
			// Byte 1 holds the warning sensitivity in the low nibble and the activation
			// sensitivity in the high nibble. A nibble is 0x0F when its seek bar is absent or its
			// snapshot differs from the current state. For example, warning 3 and activation 5
			// give 0x03 | 0x50 = 0x53.
			values[1]=(warningSensitivitySeekBar!=null&&savedWarningSensitivity.equals(String.valueOf(sensorState.getByte(warningSensitivityKey))))?Byte.valueOf(warningSensitivitySeekBar.getCurrentValue()):0x0f;
			values[1]|=(activationSensitivitySeekBar!=null&&savedActivationSensitivity.equals(String.valueOf(sensorState.getByte(activationSensitivityKey))))?Byte.valueOf(activationSensitivitySeekBar.getCurrentValue())<<4:0x0f<<4;

            // Set before the provider call so that the next matching state, from a broadcast or
            // from the demo path below, is taken as this save's result.
            awaitingSave = true;
            // Each sensor type has its own provider call, but all four take the same packed
            // layout.
            if (sensorType.compareTo("settings_sensors_impact") == 0) {
                ProfileMgr.getCurrentProvider().setImpactSensors(values);
            } else if (sensorType.compareTo("settings_lean_move") == 0) {
                ProfileMgr.getCurrentProvider().setLeanMoveSensors(values);
            } else if (sensorType.compareTo("settings_sensors_add1") == 0) {
                ProfileMgr.getCurrentProvider().setAdd1Sensors(values);
            } else if (sensorType.compareTo("settings_sensors_add2") == 0) {
                ProfileMgr.getCurrentProvider().setAdd2Sensors(values);
            }
            // Demo mode gets no device reply, so the new values go straight into the state, 1 for
            // checked and 2 for unchecked. updateViews then finds a match and commits the
            // snapshot.
            if (AppHelper.isDemoMode()) {
                sensorState = ProfileMgr.getCurrentProfile().getStateSensors();
                if (activationCheckBox != null)
                    sensorState.setByte(activationKey, (byte) (activationCheckBox.isChecked() ? 1 : 2));
                if (warningCheckBox != null)
                    sensorState.setByte(warningKey, (byte) (warningCheckBox.isChecked() ? 1 : 2));
                if (activationSensitivitySeekBar != null)
                    sensorState.setByte(activationSensitivityKey, Byte.valueOf(activationSensitivitySeekBar.getCurrentValue()));
                if (warningSensitivitySeekBar != null)
                    sensorState.setByte(warningSensitivityKey, Byte.valueOf(warningSensitivitySeekBar.getCurrentValue()));
                updateViews();
            }
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.settings_sensors_settings, null);
			
		// The header title and back button change only when this fragment is the activity's
		// current one.
		if (mainActivity.getCurrentFragment().getClass() == SettingsSensorsSensor.class) {
	    	mainActivity.updateBackButton(mainActivity.getCurrentFragment());

			if(sensorType.compareTo("settings_sensors_impact")==0){
		    	mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_sensors_settings_impact));
			} else if(sensorType.compareTo("settings_lean_move")==0){
				mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_sensors_settings_lean_move));
		    } else if(sensorType.compareTo("settings_sensors_add1")==0){
				mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_sensors_settings_add1));
			} else if(sensorType.compareTo("settings_sensors_add2")==0){
				mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_sensors_settings_add2));
			}
		}
		return view;
	}
	@Override
	public void onPause() {
		if(stateReceiver!= null)LocalBroadcastManager.getInstance(GhostApp.getAppContext()).unregisterReceiver(stateReceiver);
		super.onPause();
	}
	
	public String getSensorType(){
		return sensorType;
	}
	
	@Override
	public void onResume() {
		LocalBroadcastManager.getInstance(GhostApp.getAppContext()).registerReceiver(stateReceiver, new IntentFilter(BCTags.uiIntentAction));
		// Rebinds on every resume, so edits not saved before a pause are replaced by the current
		// state.
		bindViews();
		super.onResume();
	}
	
	private void bindViews(){
		// The flags are cleared on each bind, so a save still pending at pause is no longer
		// awaited.
		stateApplied = false;
		awaitingSave = false;
		restoring = false;
		sensorState = ProfileMgr.getCurrentProfile().getStateSensors();
		// A sensitivity row is shown only if the type has a key and the stored byte is not 15;
		// otherwise the row is hidden.
		if(activationSensitivityKey.length()>0&&sensorState.getByte(activationSensitivityKey)!=15) activationSensitivitySeekBar = (CustomSeekBar) view.findViewById(R.id.activationSensitivty); else {
			if((lastLayout = (LinearLayout) view.findViewById(R.id.activationSensivityLayout))!=null)lastLayout.setVisibility(View.GONE);
		}
		if(warningSensitivityKey.length()>0&&sensorState.getByte(warningSensitivityKey)!=15) warningSensitivitySeekBar = (CustomSeekBar) view.findViewById(R.id.warningSensitivty);
		else {
			if((lastLayout = (LinearLayout) view.findViewById(R.id.warningSensivityLayout))!=null)lastLayout.setVisibility(View.GONE);
		}
		
		// A checkbox row is shown only if the type has a key and the byte is neither -1 nor 3.
		// Hiding either checkbox row also hides the spacing view.
		if(activationKey.length()>0&&sensorState.getByte(activationKey)!=-1&&
				sensorState.getByte(activationKey)!=(byte)0x03) activationCheckBox = (CheckBox) view.findViewById(R.id.activationCheckbox);
		else{
			if((lastLayout = (LinearLayout) view.findViewById(R.id.activationLayout))!=null)lastLayout.setVisibility(View.GONE);
			if(view.findViewById(R.id.spacing)!=null)view.findViewById(R.id.spacing).setVisibility(View.GONE);
		}
		
		if(warningKey.length()>0&&sensorState.getByte(warningKey)!=-1&&sensorState.getByte(warningKey)!=(byte)0x03) warningCheckBox = (CheckBox) view.findViewById(R.id.warningCheckbox);
		else {
			if((lastLayout = (LinearLayout) view.findViewById(R.id.warningLayout))!=null)lastLayout.setVisibility(View.GONE);
			if(view.findViewById(R.id.spacing)!=null)view.findViewById(R.id.spacing).setVisibility(View.GONE);
		}
		ArrayList<String> sensValues = new ArrayList<String>();
		// The seek bar choices are the strings "1" to "8".
		for(int i=0; i<8; i++)sensValues.add(String.valueOf(i+1));
		if(activationCheckBox!=null){
			// The listener is attached before the initial state is set, so the updates below run
			// the Save and Cancel check.
			activationCheckBox.setOnCheckedChangeListener(this);
			if(sensorState.getByte(activationKey)==1){
				activationChecked=true;
				activationCheckBox.setChecked(true);
			} else {
				activationChecked=false;
				// Turning the box on and then off fires onCheckedChanged even when it was already
				// unchecked, so the buttons are set either way.
				activationCheckBox.setChecked(true);
				activationCheckBox.setChecked(false);
			}
		}
		if(warningCheckBox!=null){
			warningCheckBox.setOnCheckedChangeListener(this);
			if(sensorState.getByte(warningKey)==1){
				warningChecked=true;
				warningCheckBox.setChecked(true);
			} else {
				warningChecked=false;
				warningCheckBox.setChecked(true);
				warningCheckBox.setChecked(false);
			}
		}
		if(activationSensitivitySeekBar!=null){
			activationSensitivitySeekBar.setValues(sensValues);
			// The state byte is shown as its decimal string, after setValues has supplied the
			// choices.
			activationSensitivitySeekBar.setCurrentValue(String.valueOf(sensorState.getByte(activationSensitivityKey)));
			activationSensitivitySeekBar.setSeekBarListener(this);
			savedActivationSensitivity=String.valueOf(sensorState.getByte(activationSensitivityKey));
		}
		if(warningSensitivitySeekBar!=null){
			warningSensitivitySeekBar.setValues(sensValues);
			warningSensitivitySeekBar.setCurrentValue(String.valueOf(sensorState.getByte(warningSensitivityKey)));
			warningSensitivitySeekBar.setSeekBarListener(this);
			savedWarningSensitivity=String.valueOf(sensorState.getByte(warningSensitivityKey));
		}
		// Both buttons go to onClick, which tells them apart by view id.
		if((lastButton = (Button)view.findViewById(R.id.sensors_cancel))!=null)lastButton.setOnClickListener(this);
		if((lastButton = (Button)view.findViewById(R.id.sensors_save))!=null)lastButton.setOnClickListener(this);
		
	}
}
