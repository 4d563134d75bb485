/*
 * Menu screen listing engine start settings, whose items depend on the current profile's software
 * revisions. onCreateView builds the item keys, binds them to a reused SettingsAdapter, and
 * updates the activity header only when this fragment is the current one. Tapping an item maps its
 * key to a settings fragment and opens it with the adapter's text for that row as its title. While
 * resumed, a local broadcast receiver rebuilds the items on message 5.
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

public class SettingsEngine extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Holds string keys; the adapter turns each key into the text shown in its row.
     */
    ArrayList<String> menuItems;
    SettingsAdapter adapter;

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_screen, null);
        ListView menuList = (ListView)rootView.findViewById(R.id.list);
        // Header changes apply only when this exact class is the current fragment, not a subclass
        // or another screen.
        if (this.mainActivity.getCurrentFragment().getClass() == SettingsEngine.class) {
            this.mainActivity.updateBackButton(this.mainActivity.getCurrentFragment());
            this.mainActivity.setHeaderTitle(this.mainActivity.getResources().getString(R.string.window_engine_settings));
            this.mainActivity.hideHeaderButtons();
        }
        buildMenuItems();
        // The adapter is created once and reused, with the new items, when the view is rebuilt.
        if (adapter == null) {
            adapter = new SettingsAdapter(getActivity(), menuItems, true);
        } else {
            adapter.items = menuItems;
        }
        menuList.setAdapter(adapter);
        menuList.setOnItemClickListener(this);
        return rootView;
    }

    /**
     * All three items appear only in demo mode or when the GSM revision is at least 2883 and the
     * main revision at least 3052; otherwise the list is empty. A null current profile would fail
     * here.
     */
    private void buildMenuItems() {
        menuItems = new ArrayList<>();
        SoftwareVersion sv = ProfileMgr.getCurrentProfile().getSoftwareVersion();
        if (AppHelper.isDemoMode() || sv.getGsmSoftwareRevision() >= 2883 && sv.getSoftwareRevision() >= 3052) {
            menuItems.add("settings_engine_start_settings");
            menuItems.add("settings_engine_start_temp");
            menuItems.add("settings_engine_start_akb");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
        // A key with no matching branch leaves f null, and the tap is ignored.
        Fragment f = null;
        if (menuItems.get(position).equals("settings_engine_start_settings")) {
            f = new SettingsEngineOff();
        } else
        if (menuItems.get(position).equals("settings_engine_start_temp")) {
            f = new SettingsEngineOnTemp();
        } else
        if (menuItems.get(position).equals("settings_engine_start_akb")) {
            f = new SettingsEngineOnVoltage();
        }
        if (f != null) {
            Bundle b = new Bundle();
            // The title passed on is the adapter's item for the row, not the raw key.
            b.putString("title", (String)adapter.getItem(position));
            f.setArguments(b);
            openFragment(f);
        }
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int message = intent.getIntExtra(BCTags.extraMessage, -1);
            switch (message) {
                case 5:
                    buildMenuItems();
                    // Rebuilding replaces the list object, so the adapter must be pointed at the
                    // new one before it is notified.
                    adapter.items = menuItems;
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onPause() {
        if (updateReceiver != null) {
            // The receiver is registered only while resumed, so no updates reach a paused screen.
            LocalBroadcastManager.getInstance(GhostApp.getAppContext()).unregisterReceiver(updateReceiver);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        LocalBroadcastManager.getInstance(GhostApp.getAppContext()).registerReceiver(updateReceiver, new IntentFilter(BCTags.uiIntentAction));
        super.onResume();
    }
}
