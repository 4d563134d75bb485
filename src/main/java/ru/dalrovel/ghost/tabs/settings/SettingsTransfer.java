/*
 * Lets the user pick internet or SMS transfer from two rows whose checkboxes mirror the SMS flag
 * in Prefs, with exactly one checked at a time. Tapping the internet row clears the SMS flags and
 * starts the activity's authentication; the cancel callback of that authentication switches back
 * to SMS.
 */
package ru.dalrovel.ghost.tabs.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import ru.dalrovel.ghost.tabs.BaseFragment;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.Prefs;
import ru.tecel.fancontrol.R;

public class SettingsTransfer extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	
	CheckBox internetCheckBox, smsCheckBox;
	RelativeLayout internetLayout, smsLayout;
	
	@Override
	public void onClick(View v) {
		// Tapping a row that is already selected does nothing.
		if(v == internetLayout){
			if(!internetCheckBox.isChecked()){
				internetCheckBox.setChecked(true);
				smsCheckBox.setChecked(false);
				Prefs.setSmsEnabled(false);
				Prefs.setSmsStatus(false);
				((MainActivity) getActivity()).authenticate(new MainActivity.OnCancelRegistration() {
					@Override
					public void onCancelled() {
						// Back to SMS, in the boxes and in Prefs alike.
						onClick(smsLayout);
					}
				});
			}
		} else if(v == smsLayout) {
			if(!smsCheckBox.isChecked()){
				internetCheckBox.setChecked(false);
				smsCheckBox.setChecked(true);
				Prefs.setSmsEnabled(true);
				Prefs.setSmsStatus(true);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = View.inflate(getActivity(), R.layout.settings_transfer, null);
		
		internetLayout = (RelativeLayout) v.findViewById(R.id.internetLayout);
		smsLayout = (RelativeLayout) v.findViewById(R.id.smsLayout);
		internetCheckBox = (CheckBox) v.findViewById(R.id.internetCheckbox);
		smsCheckBox = (CheckBox) v.findViewById(R.id.smsCheckbox);
		
		// Click listeners are attached only when both checkboxes exist, since onClick sets both.
		if(internetCheckBox!=null&&smsCheckBox!=null){
			internetCheckBox.setChecked(!Prefs.isSmsEnabled());
			smsCheckBox.setChecked(Prefs.isSmsEnabled());
			internetLayout.setOnClickListener(this);
			smsLayout.setOnClickListener(this);
		}
		
		return v;
	}
}
