/*
 * Builds the list of sensor settings entries for the current profile and opens a per-sensor
 * settings screen when an entry is tapped. loadSensorItems reads the profile's sensor state and
 * adds an item key for each sensor whose state bytes mark it present, or for all four sensors in
 * demo mode. The same list is handed to a shared adapter. While the fragment is resumed, a local
 * broadcast with message 5 rebuilds the list and refreshes the adapter in place.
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
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.tabs.BaseFragment;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.tecel.fancontrol.R;

/**
 * Фрагмент с выбором датчиков
 * Отображает список доступных датчиков
 */

public class SettingsSensors extends BaseFragment implements AdapterView.OnItemClickListener{
	

	/**
	 * Kept across view recreation; onCreateView swaps in the new list instead of building another
	 * adapter.
	 */
	SettingsAdapter adapter;
	
	/**
	 * Item keys in display order; onItemClick reads the tapped key from here, so it must be the
	 * same list the adapter shows.
	 */
	ArrayList<String> sensorItems;

	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// sensor state changed: rebuild the list
			if(intent.getIntExtra(BCTags.extraMessage, -1) == 5){
				loadSensorItems();
	            // The adapter holds a reference to the old list, so the new one has to be assigned
	            // before notifying, or the refresh would show stale entries.
	            adapter.items = sensorItems;
	            adapter.notifyDataSetChanged();
			}
        }
    };
    private void loadSensorItems() {
        // A fresh list on each call, so a sensor that stops qualifying drops out of the list on
        // the next rebuild.
        sensorItems = new ArrayList<String>();
        State stateSensors = ProfileMgr.getCurrentProfile().getStateSensors();
        // A sensor with separate activation and warning bytes is listed if either byte is neither
        // -1 nor 3. For example, activation 3 with warning 1 still adds the impact item.
        if (AppHelper.isDemoMode() || (stateSensors.getByte("shock_sensor_activation") != -1 && stateSensors.getByte("shock_sensor_activation") != 3) ||
                (stateSensors.getByte("shock_sensor_warning") != -1 && stateSensors.getByte("shock_sensor_warning") != 3)) {
            sensorItems.add("settings_sensors_impact");
        }

        // && binds tighter than ||, so this reads as demo mode, or a bulk_sensor byte other than
        // -1 and 3.
        if (AppHelper.isDemoMode() || stateSensors.getByte("bulk_sensor") != -1 && stateSensors.getByte("bulk_sensor") != 3) {
            sensorItems.add("settings_lean_move");
        }

        if (AppHelper.isDemoMode() || (stateSensors.getByte("add1_sensor_activation")!=-1&&stateSensors.getByte("add1_sensor_activation")!=3)||
                (stateSensors.getByte("add1_sensor_warning")!=-1&&stateSensors.getByte("add1_sensor_warning")!=3)){
            sensorItems.add("settings_sensors_add1");
        }

        if (AppHelper.isDemoMode() || (stateSensors.getByte("add2_sensor_activation")!=-1&&stateSensors.getByte("add2_sensor_activation")!=3)||
                (stateSensors.getByte("add2_sensor_warning")!=-1&&stateSensors.getByte("add2_sensor_warning")!=3)){
            sensorItems.add("settings_sensors_add2");
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settings_screen, null);
		
		ListView listView = (ListView) v.findViewById(R.id.list);
		
		loadSensorItems();
		
		// The adapter is created once per fragment instance and reused, with the new items, when the
		// view is recreated.
		if(adapter==null)adapter = new SettingsAdapter(getActivity(), sensorItems, true); else adapter.items = sensorItems;
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Fragment f = null;
		// Each key opens a SettingsSensorsSensor of that same type; an unrecognised key leaves f
		// null, and the tap does nothing.
		if (sensorItems.get(position).equals("settings_sensors_impact")){
			f = new SettingsSensorsSensor("settings_sensors_impact");
		} else if(sensorItems.get(position).equals("settings_lean_move")){
			f = new SettingsSensorsSensor("settings_lean_move");
		} else if (sensorItems.get(position).equals("settings_sensors_add1")){
			f = new SettingsSensorsSensor("settings_sensors_add1");
		} else if (sensorItems.get(position).equals("settings_sensors_add2")){
			f = new SettingsSensorsSensor("settings_sensors_add2");
		} 
		
		if(f!=null){
			Bundle bundle = new Bundle();
			// The adapter's item at this position is passed as the title argument, which the
			// opened fragment reads in onCreate when it is recreated without a type.
			bundle.putString("title", (String)adapter.getItem(position));
			f.setArguments(bundle);
			showFragment(f);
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
		// Registered here and unregistered in onPause, so list rebuilds happen only while the
		// fragment is resumed.
		LocalBroadcastManager.getInstance(GhostApp.getAppContext()).registerReceiver(stateReceiver, new IntentFilter(BCTags.uiIntentAction));
		super.onResume();
	}
}
