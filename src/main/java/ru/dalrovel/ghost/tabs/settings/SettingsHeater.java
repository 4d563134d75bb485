/*
 * Settings menu that lists heater entries by key and opens the matching screen when one is tapped.
 * The list is built on create and rebuilt whenever message 5 arrives while the screen is resumed.
 * The name entry is shown only in demo mode or when the GSM software revision is at least 2883.
 * The adapter is kept across view rebuilds and is given each new list.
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
import ru.dalrovel.ghost.model.SoftwareVersion;
import ru.dalrovel.ghost.tabs.BaseFragment;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.tecel.fancontrol.R;

public class SettingsHeater extends BaseFragment implements AdapterView.OnItemClickListener {
    SettingsAdapter adapter;
    /**
     * Keys of the shown entries; position i in this list is position i in the adapter.
     */
    ArrayList<String> items;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On message 5 the entries are rebuilt from the current software version and handed to
            // the adapter.
            if (intent.getIntExtra(BCTags.extraMessage, -1) == 5) {
                SettingsHeater.this.loadItems();
                SettingsHeater.this.adapter.items = SettingsHeater.this.items;
                SettingsHeater.this.adapter.notifyDataSetChanged();
            }
        }
    };

    private void loadItems() {
        this.items = new ArrayList<>();
        SoftwareVersion v = ProfileMgr.getCurrentProfile().getSoftwareVersion();
        // Demo mode always shows the name entry; otherwise the GSM revision decides. The schedule
        // entry is always listed last.
        if (AppHelper.isDemoMode() || v.getGsmSoftwareRevision() >= 2883) {
            this.items.add("tab_settings_name");
        }
        this.items.add("settings_heater_start_schedule");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.settings_screen, null);
        ListView list = (ListView) root.findViewById(R.id.list);
        loadItems();
        // The adapter is created once and reused, with the new items, when the view is rebuilt. The
        // receiver swaps in its items too.
        if (this.adapter == null) {
            this.adapter = new SettingsAdapter(getActivity(), this.items, true);
        } else {
            this.adapter.items = this.items;
        }
        list.setAdapter(this.adapter);
        list.setOnItemClickListener(this);
        return root;
    }

    /**
     * The key at the tapped position picks the screen, and the adapter's item for that position is
     * passed as its title argument. An unknown key opens nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Fragment fragment = null;
        if (this.items.get(position).equals("tab_settings_name")) {
            fragment = new SettingsHeaterOff();
        } else if (this.items.get(position).equals("settings_heater_start_schedule")) {
            fragment = new SettingsHeaterTaskManager(SettingsHeaterTaskManager.listMode);
        }
        if (fragment != null) {
            Bundle arg = new Bundle();
            arg.putString("title", (String) this.adapter.getItem(position));
            fragment.setArguments(arg);
            showFragment(fragment);
        }
    }

    @Override
    public void onPause() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(GhostApp.getAppContext()).unregisterReceiver(receiver);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Registered only while resumed, so list updates arrive only while the screen is shown.
        LocalBroadcastManager.getInstance(GhostApp.getAppContext()).registerReceiver(receiver, new IntentFilter(BCTags.uiIntentAction));
        super.onResume();
    }
}
