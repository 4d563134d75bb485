/*
 * Shows a list of car information rows through CarViewAdapters, with the keys taken from the
 * car_view_info string array. While the fragment is started it listens for local broadcasts on
 * BCTags.uiIntentAction. It registers the receiver in onStart and unregisters it in onStop. A
 * message of type 5 makes the current profile call getStateSystem and then redraws the list. The
 * screen also shows an SMS-mode overlay and alert when SMS mode is on.
 */
package ru.dalrovel.ghost.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import util.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.adapters.CarViewAdapters;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.utils.BCTags;
import ru.dalrovel.ghost.utils.Prefs;
import ru.tecel.fancontrol.R;

public class InfoCarsViewFragment extends BaseFragment {

  ListView sensorList;
  CarViewAdapters carAdapter;
  private String[] carInfoNames;

  private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      // A missing message extra yields -1, which matches neither case and is ignored.
      int msgType = intent.getIntExtra(BCTags.extraMessage, -1);
      switch (msgType) {
        case 4:

          ByteBuffer bb = ByteBuffer.wrap(intent.getByteArrayExtra(BCTags.extraAttach));
          bb.order(ByteOrder.LITTLE_ENDIAN);
          byte[] rawMsg = new byte[bb.capacity()];
          for (int i = 0; i < bb.capacity(); i++) {
            rawMsg[i] = bb.get(i);
          }

          break;

        case 5:
          Logger.log("BC_ACTION_UPDATE_STATE");
          // Called before notifyDataSetChanged so the adapter redraws after the profile's state
          // call.
          ProfileMgr.getCurrentProfile().getStateSystem();
          carAdapter.notifyDataSetChanged();
          break;
      }
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.tab_info_carview, null);

    carInfoNames = getResources().getStringArray(R.array.car_view_info);

    sensorList = (ListView) view.findViewById(R.id.listSensors);

    carAdapter = new CarViewAdapters(getActivity());
    carAdapter.setKeys(carInfoNames);
    sensorList.setAdapter(carAdapter);

    ImageView imgFon = (ImageView)view.findViewById(R.id.disableFon);
     // The overlay image is shown only in SMS mode, otherwise it is invisible but still takes its
     // space.
     imgFon.setVisibility(Prefs.isSmsEnabled()?View.VISIBLE:View.INVISIBLE);
    // The alert is looked up by id each time. The null check lets a layout without smsModeAlert
    // skip it.
    if (Prefs.isSmsEnabled() && view.findViewById(R.id.smsModeAlert) != null) {
      view.findViewById(R.id.smsModeAlert).setVisibility(View.VISIBLE);
    } else if(view.findViewById(R.id.smsModeAlert) != null) {
      view.findViewById(R.id.smsModeAlert).setVisibility(View.GONE);
    }
    return view;

  }

  @Override
  public void onStart() {
    super.onStart();
    // The receiver is registered with the application context and only for the UI action, so
    // broadcasts arrive only between onStart and onStop.
    LocalBroadcastManager.getInstance(GhostApp.getAppContext()).registerReceiver(stateReceiver, new IntentFilter(BCTags.uiIntentAction));
    // Redraws on every start, since updates sent while the fragment was stopped were not received.
    if (carAdapter!= null) carAdapter.notifyDataSetChanged();
  }

  @Override
  public void onStop() {
    super.onStop();
    if (stateReceiver != null) {
      LocalBroadcastManager.getInstance(GhostApp.getAppContext()).unregisterReceiver(stateReceiver);
    }
  }

}
