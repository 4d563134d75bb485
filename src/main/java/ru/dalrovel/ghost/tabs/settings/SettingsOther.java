/*
 * Shows a two-row settings list, alarm and sound, and each row has an icon, a localized name and a
 * checkbox. loadItems fills the key array, and SettingsAdapter builds one row per key. Checkbox
 * changes are routed back by the key stored as the checkbox tag. The alarm row reads the current
 * profile's resolutionSiren byte and writes through ServiceProvider, while the sound row reads and
 * writes Prefs. While the fragment is resumed, a local broadcast with message type 5 rebuilds the
 * list so it shows fresh state.
 */
package ru.dalrovel.ghost.tabs.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.tabs.BaseFragment;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.dalrovel.ghost.utils.Prefs;
import ru.dalrovel.ghost.utils.ServiceProvider;
import ru.tecel.fancontrol.R;

public class SettingsOther extends BaseFragment {

    /**
     * Replaced, not updated, each time the list is rebuilt.
     */
    SettingsAdapter adapter;
    ListView listView;
    ArrayList<String> itemKeyList;
    String[] itemKeys;

    /**
     * Each key serves three roles: the string resource looked up for the row name, the checkbox
     * tag, and the branch chosen in getView and onCheckedChanged. A new key therefore needs
     * matching resources and branches in those places.
     */
    private void loadItems() {
        itemKeyList = new ArrayList<String>();
        itemKeyList.add("settings_other_alarm");
        itemKeyList.add("settings_other_sound");

        itemKeys = new String[itemKeyList.size()];

        for (int i = 0; i < itemKeys.length; i++) {
            itemKeys[i] = itemKeyList.get(i);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_screen, null);

        listView = (ListView) view.findViewById(R.id.list);

        // Items are loaded before the adapter is built because the adapter keeps the array it is
        // given.
        loadItems();
        adapter = new SettingsAdapter(itemKeys);

        if (listView != null && adapter != null) {
            listView.setAdapter(adapter);
        }

        return view;
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so broadcasts reach the receiver only while the
        // fragment is resumed.
        if (settingsReceiver != null) {
            LocalBroadcastManager.getInstance(GhostApp.getAppContext()).unregisterReceiver(settingsReceiver);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        LocalBroadcastManager.getInstance(GhostApp.getAppContext()).registerReceiver(settingsReceiver, new IntentFilter(BCTags.uiIntentAction));
        super.onResume();
    }

    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int messageType = intent.getIntExtra(BCTags.extraMessage, -1);
            // Any other message type is ignored, including the -1 default when the extra is
            // missing.
            if (messageType == 5) {
                loadItems();
                // A new adapter makes the list call getView again for every row, which re-reads
                // the siren byte and the sound preference.
                adapter = new SettingsAdapter(itemKeys);

                if (listView != null && adapter != null) {
                    listView.setAdapter(adapter);
                }
            }
        }
    };


    /**
     * Acts as its own checkbox listener and tells rows apart by the String tag set in getView.
     */
    public class SettingsAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

        String[] items;
        private SparseArray<View> viewCache = new SparseArray<View>();


        public SettingsAdapter(String[] items) {
            super();
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            String key = getItem(position).toString();
            // A fresh row is inflated on every call, so each checkbox starts unchecked with no
            // listener.
            View view = View.inflate(getActivity(), R.layout.settings_item_other, null);

            if (key.compareTo("settings_other_alarm") == 0) {
                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                if (icon != null) {
                    icon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.settings_alarm));
                }
                CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
                if (checkbox != null) {
                    checkbox.setTag(key);
                    // Without a current profile the alarm box stays unchecked. The state is set
                    // before the listener is attached, so filling the row does not send a change
                    // back.
                    if (ProfileMgr.getCurrentProfile() != null) {
                        checkbox.setChecked(ProfileMgr.getCurrentProfile().getStateSystem().getByte("resolutionSiren").byteValue() == 1 ? true : false);
                    }
                    checkbox.setOnCheckedChangeListener(this);
                }
            } else if (key.compareTo("settings_other_sound") == 0) {
                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                if (icon != null) {
                    icon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.settings_sound));
                }
                CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
                if (checkbox != null) {
                    checkbox.setTag(key);
                    checkbox.setChecked(Prefs.isSoundOn());
                    checkbox.setOnCheckedChangeListener(this);
                }
            }

            // Views are cached by position only in demo mode.
            if (AppHelper.isDemoMode()) {
                viewCache.put(position, view);
            }
            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(AppHelper.getStringResource(items[position]));

            // Hides the divider under the last row. With two items, position 1 gives 1 + 1 >= 2.
            if (position + 1 >= items.length) {
                View line = view.findViewById(R.id.item_line);
                line.setVisibility(View.INVISIBLE);
            }

            return view;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getTag() != null && ((String) buttonView.getTag()).compareTo("settings_other_alarm") == 0) {
                // In demo mode, or when there is no ServiceProvider instance, the toggle only
                // changes the checkbox and nothing is sent.
                if (!AppHelper.isDemoMode() && ServiceProvider.getInstance() != null) {
                    ServiceProvider.getInstance().setResolutionSiren(isChecked);
                }
            } else if (buttonView.getTag() != null && ((String) buttonView.getTag()).compareTo("settings_other_sound") == 0) {
                Prefs.setSoundOnOff(isChecked);
            }

        }

    }
}
