/*
 * Shows the list of settings sections available for the current profile and opens the matching
 * sub-screen when one is tapped. buildSettingKeys turns demo mode, StateService flags and Config
 * switches into the ordered settingKeys list and its visibleKeys array copy. SettingsAdapter takes
 * that array, drops engine and heater keys whose automatic mode is off, and draws each key as an
 * icon plus a text label. onItemClick maps the tapped position through settingKeys to a fragment
 * and header title. While the fragment is resumed, a local broadcast receiver rebuilds the keys on
 * one message value and refreshes the adapter.
 */
package ru.dalrovel.ghost.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import ru.dalrovel.ghost.Config;
import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.StateService;
import ru.dalrovel.ghost.tabs.settings.SettingsClimateSystemOff;
import ru.dalrovel.ghost.tabs.settings.SettingsDateTime;
import ru.dalrovel.ghost.tabs.settings.SettingsEngine;
import ru.dalrovel.ghost.tabs.settings.SettingsFuelTank;
import ru.dalrovel.ghost.tabs.settings.SettingsHeater;
import ru.dalrovel.ghost.tabs.settings.SettingsMap;
import ru.dalrovel.ghost.tabs.settings.SettingsNotifications;
import ru.dalrovel.ghost.tabs.settings.SettingsOther;
import ru.dalrovel.ghost.tabs.settings.SettingsPassword;
import ru.dalrovel.ghost.tabs.settings.SettingsRoaming;
import ru.dalrovel.ghost.tabs.settings.SettingsSensors;
import ru.dalrovel.ghost.tabs.settings.SettingsTaskManager;
import ru.dalrovel.ghost.tabs.settings.SettingsTransfer;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.tecel.fancontrol.R;

public class SettingsFragment extends BaseFragment implements OnItemClickListener
{
	/**
	 * Ordered keys from the last buildSettingKeys call. onItemClick looks up the tapped position
	 * here.
	 */
	ArrayList<String> settingKeys;
	/**
	 * Same keys and order as settingKeys, as the array the adapter takes.
	 */
	String[] visibleKeys;
	/**
	 * Created in onCreateView. The receiver writes its items, which relies on onCreateView having
	 * run before onResume registers the receiver.
	 */
	SettingsAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.settings_screen, null);
		ListView list = (ListView) v.findViewById(R.id.list);

		// Must run before the adapter is built, because the adapter reads visibleKeys once, in its
		// constructor.
		buildSettingKeys();

		adapter = new SettingsAdapter(visibleKeys);
		list.setAdapter(adapter);
		// Taps go to this fragment's onItemClick.
		list.setOnItemClickListener(this);

		return v;
	}

	/**
	 * Rebuilds both key lists from scratch. Each entry is added in demo mode or when its own
	 * support check passes. Entries appear in the order added, so with every check passing the
	 * order is task manager, engine, heater, climate system, fuel tank, sensors, notifications,
	 * date/time, password, data transfer, roaming, map, other.
	 */
	private void buildSettingKeys() {
		settingKeys = new ArrayList<String>();

		// Every support check reads the current profile, so a profile must be current whenever the
		// keys are rebuilt.
		StateService stateService = ProfileMgr.getCurrentProfile().getStateService();

		if (AppHelper.isDemoMode() || stateService.isAutoStartActive())
			settingKeys.add("settings_task_manager");

		if (AppHelper.isDemoMode() || stateService.isAutomaticEngineEnabled())
			settingKeys.add("settings_engine_start");

		if (AppHelper.isDemoMode() || stateService.isAutomaticHeaterEnabled())
			settingKeys.add("settings_heater");

		// Config.hideClimateSettings hides the climate entry even in demo mode.
		if (!Config.hideClimateSettings && (AppHelper.isDemoMode() || SettingsClimateSystemOff.isClimateSystemAvailable()))
			settingKeys.add("settings_climate_system");

		// The tank capacity is reported by the device (StateService3); -1 means not reported.
		if (AppHelper.isDemoMode() || ProfileMgr.getCurrentProfile().getStateService3().getByte("fueltank_capacity") != -1)
			settingKeys.add("settings_fueltank");

		// The sensors entry and the next one, notifications, use the same check, so they always
		// appear or vanish together.
		if (AppHelper.isDemoMode() || SettingsNotifications.supportsSensorSettings())
			settingKeys.add("settings_sensors");

		if (AppHelper.isDemoMode() || SettingsNotifications.supportsSensorSettings())
			settingKeys.add("settings_notifications");

		if (AppHelper.isDemoMode() || SettingsDateTime.isSoftwareSupported())
			settingKeys.add("settings_date_time");

		// The app's own settings need no device support.
		settingKeys.add("settings_password");
		settingKeys.add("settings_data_transfer");

		if (AppHelper.isDemoMode() || SettingsRoaming.supportsRoaming())
			settingKeys.add("settings_roaming");

		// Depends only on the build switch, so demo mode does not force the map entry in.
		if (Config.mapSelectionEnabled)
			settingKeys.add("settings_map");

		settingKeys.add("settings_other");

		// Example: demo mode off, no device support, and map selection disabled leaves three
		// entries: password, data transfer and other.
		visibleKeys = new String[settingKeys.size()];
		for (int i = 0; i < visibleKeys.length; i++)
			visibleKeys[i] = settingKeys.get(i);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Fragment fragment = null;
		Bundle bundle;

		// Exact class comparison, not instanceof.
		if (mainActivity.getCurrentFragment().getClass() == SettingsFragment.class)
		{
			// Each branch pairs one key with its sub-screen and header string. A key that matches
			// no branch leaves fragment null.
			if (settingKeys.get(position).equals("settings_task_manager")) {
				fragment = new SettingsTaskManager();

				// Every branch updates the back button with the new fragment and sets the header
				// before the fragment is shown.
				mainActivity.updateBackButton(fragment);
				mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_task_manager_settings));
			} else if (settingKeys.get(position).equals("settings_engine_start")) {
				fragment = new SettingsEngine();

				mainActivity.updateBackButton(fragment);
				mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_engine_settings));
			} else if (settingKeys.get(position).equals("settings_heater")) {
				fragment = new SettingsHeater();

				mainActivity.updateBackButton(fragment);
				mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_heater_settings));
			} else if (settingKeys.get(position).equals("settings_climate_system")) {
				fragment = new SettingsClimateSystemOff();

				mainActivity.updateBackButton(fragment);
				mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_climate_system_off));
			} else if (settingKeys.get(position).equals("settings_fueltank")) {
				fragment = new SettingsFuelTank();

				mainActivity.updateBackButton(fragment);
				mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.settings_fueltank_title));
			} else if (settingKeys.get(position).equals("settings_sensors")) {
				fragment = new SettingsSensors();

				mainActivity.updateBackButton(fragment);
				mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_sensors_settings));
			} else if (settingKeys.get(position).equals("settings_notifications")) {
				fragment = new SettingsNotifications();
				// A static call that resets the notifications screen's selection before that
				// screen opens.
				SettingsNotifications.resetSelection();

				mainActivity.updateBackButton(fragment);
				mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_notifications_settings));
			} else if (settingKeys.get(position).equals("settings_data_transfer")) {
				fragment = new SettingsTransfer();

				mainActivity.updateBackButton(fragment);
				mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_transfer_settings));
			} else if (settingKeys.get(position).equals("settings_date_time")) {
				fragment = new SettingsDateTime();

				mainActivity.updateBackButton(fragment);
				mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_date_time_settings));
			} else if (settingKeys.get(position).equals("settings_password")) {
				fragment = new SettingsPassword();

				mainActivity.updateBackButton(fragment);
				mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_password_settings));
			} else if (settingKeys.get(position).equals("settings_roaming")) {
				fragment = new SettingsRoaming();

				mainActivity.updateBackButton(fragment);
				mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_roaming_settings));
			} else if (settingKeys.get(position).equals("settings_map")) {
				fragment = new SettingsMap();

				mainActivity.updateBackButton(fragment);
				mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_map_settings));
			} else if (settingKeys.get(position).equals("settings_other")) {
				fragment = new SettingsOther();

				mainActivity.updateBackButton(fragment);
				// The "other" screen reuses the settings tab name as its header.
				mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.tab_settings_name));
			}
		}

		// A click while another fragment is current opens nothing.
		if (fragment == null)
			return;

		bundle = new Bundle();
		// The sub-screen receives the raw key under "title", not a resolved display string,
		// because the adapter's items are keys.
		bundle.putString("title", (String) adapter.getItem(position));
		// Arguments are set before showFragment, since a Fragment accepts setArguments only before
		// it is added.
		fragment.setArguments(bundle);
		showFragment(fragment);
	}

	/**
	 * Обработчик BroadCastReceiver'а событий
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing extra reads as -1 and is ignored, like every value other than 5.
			int message = intent.getIntExtra(BCTags.extraMessage, -1);

			if (message == 5)
			{
				// Reruns every support check, so entries can appear or vanish after this message.
				buildSettingKeys();
				// Items are replaced with visibleKeys as they are, without the constructor's
				// isAvailable filtering.
				adapter.items = visibleKeys;
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * List adapter whose items are setting keys. The key supplies both the row icon and the label.
	 */
	public class SettingsAdapter extends BaseAdapter
	{
		String[] items;

		public SettingsAdapter(String[] keys)
		{
			// Keeps the keys that pass isAvailable, in their original order.
			List<String> available = new ArrayList<String>();
			for (String key : keys)
			{
				if (isAvailable(key))
				{
					available.add(key);
				}
			}
			items = available.toArray(new String[available.size()]);
		}

		/**
		 * Only the engine and heater keys are checked, against the same flags buildSettingKeys
		 * uses, and every other key passes. Outside demo mode those keys were already added only
		 * when the flag held, so in practice they are removed only in demo mode.
		 */
		private boolean isAvailable(String key)
		{
			StateService stateService = ProfileMgr.getCurrentProfile().getStateService();

			if (key.equals("settings_engine_start"))
			{
				return stateService.isAutomaticEngineEnabled();
			}
			else if(key.equals("settings_heater"))
			{
				return stateService.isAutomaticHeaterEnabled();
			}
			return true;
		}

		private SparseArray<View> viewCache = new SparseArray<>();
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			String key = getItem(position).toString();
			// A new row is inflated on every call, and convertView is not used.
			View view = View.inflate(getActivity(), R.layout.settings_item_with_icon, null);

			ImageView tempIcon = (ImageView) view.findViewById(R.id.icon);
			// Keys with no matching branch keep the icon that the layout defines.
			if (tempIcon != null)
			{
				// compareTo returning 0 means the strings are equal.
				if (key.compareTo("settings_task_manager") == 0) {

					tempIcon.setImageDrawable(getActivity().getResources()
							.getDrawable(R.drawable.settings_manager));

				} else if (key.compareTo("settings_engine_start") == 0) {

					tempIcon.setImageDrawable(getActivity().getResources()
							.getDrawable(R.drawable.settings_engine));

				} else if (key.compareTo("settings_engine_preheat_start") == 0) {

					tempIcon.setImageDrawable(getActivity().getResources()
							.getDrawable(R.drawable.settings_engine_preheat));

				} else if (key.compareTo("settings_heater") == 0) {

					tempIcon.setImageDrawable(getActivity().getResources()
							.getDrawable(R.drawable.settings_heater));

				} else if (key.compareTo("settings_climate_system") == 0) {

					tempIcon.setImageDrawable(getActivity().getResources()
							.getDrawable(R.drawable.climatic));

				} else if (key.compareTo("settings_fueltank") == 0) {

					tempIcon.setImageDrawable(getActivity().getResources()
							.getDrawable(R.drawable.settings_fuel_tank));

				} else if (key.compareTo("settings_sensors") == 0) {

					tempIcon.setImageDrawable(getActivity().getResources()
							.getDrawable(R.drawable.settings_sensors));

				} else if (key.compareTo("settings_notifications") == 0) {

					tempIcon.setImageDrawable(getActivity().getResources()
							.getDrawable(R.drawable.settings_notifications));

				} else if (key.compareTo("settings_date_time") == 0) {

					tempIcon.setImageDrawable(getActivity().getResources()
							.getDrawable(R.drawable.settings_date_time));

				} else if (key.compareTo("settings_password") == 0) {

					tempIcon.setImageDrawable(getActivity().getResources()
							.getDrawable(R.drawable.settings_password));

				} else if (key.compareTo("settings_data_transfer") == 0) {

					tempIcon.setImageDrawable(getActivity().getResources()
							.getDrawable(R.drawable.settings_transfer));

				} else if (key.compareTo("settings_roaming") == 0) {

					tempIcon.setImageDrawable(getActivity().getResources()
							.getDrawable(R.drawable.settings_roaming));

				} else if (key.compareTo("settings_map") == 0) {

					tempIcon.setImageDrawable(getActivity().getResources()
							.getDrawable(R.drawable.settings_map));

				} else if (key.compareTo("settings_other") == 0){

					tempIcon.setImageDrawable(getActivity().getResources()
							.getDrawable(R.drawable.settings_other));
				}
			}

			if (AppHelper.isDemoMode()){
				viewCache.put(position,view);
			}

			((TextView) view.findViewById(R.id.name)).setText(AppHelper.getStringResource(items[position]));

			// Hides the divider on the last row only. Example: with 3 items, position 2 gives 3 >=
			// 3.
			if ((position + 1) >= items.length)
				  view.findViewById(R.id.item_line).setVisibility(View.INVISIBLE);

			return view;
		}

		@Override
		public int getCount()
		{
			return items.length;
		}
		@Override
		public long getItemId(int position)
		{
			// Every id is 0, so click handling relies on position alone.
			return 0;
		}
		@Override
		public Object getItem(int position)
		{
			return items[position];
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with registration in onResume, so no rebuild runs while the fragment is paused.
		// LocalBroadcastManager drops messages sent while it is unregistered.
		if (receiver != null)
			LocalBroadcastManager.getInstance(GhostApp.getAppContext()).unregisterReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers again on each resume, filtered to the UI broadcast action.
		LocalBroadcastManager.getInstance(GhostApp.getAppContext()).registerReceiver(receiver,
				new IntentFilter(BCTags.uiIntentAction));
	}
}
