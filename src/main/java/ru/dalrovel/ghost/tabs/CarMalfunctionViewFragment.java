/*
 * Lists the current profile's malfunction codes and shows an empty-state view when there are none.
 * Buttons run a diagnostic or clear the codes after a confirmation dialog, and tapping a code
 * starts a web search for it. While the fragment is started it listens on the local broadcast
 * channel, and a state-update message reloads the codes into the adapter. In SMS mode an overlay
 * image and an alert are shown.
 */
package ru.dalrovel.ghost.tabs;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import util.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.adapters.CarMalfunctionViewAdapters;
import ru.dalrovel.ghost.model.CarMalfunctionManager;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.dalrovel.ghost.utils.Prefs;
import ru.dalrovel.ghost.utils.StringUtils;
import ru.tecel.fancontrol.R;

public class CarMalfunctionViewFragment extends BaseFragment {


	ListView malfunctionList;
	private String[] codes;

	CarMalfunctionViewAdapters adapter;

	/**
	 * Reloads the codes and redraws the list. Any failure, for example when there is no current
	 * profile, is only logged and the old list stays.
	 */
	void refreshMalfunctions() {
		try {
			codes = ProfileMgr.getCurrentProfile().getCarMalfunctionManager().getMalfunctionCodes();
			adapter.setItems(codes);
			adapter.notifyDataSetChanged();
		} catch (Exception ex) {
			Logger.log(ex.toString());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.car_malfunction_screen, null);

		// Needs a current profile; unlike refreshMalfunctions, this read is not guarded.
		codes = ProfileMgr.getCurrentProfile().getCarMalfunctionManager().getMalfunctionCodes();

		malfunctionList = (ListView) view.findViewById(R.id.listMalfunction);

		adapter = new CarMalfunctionViewAdapters(getActivity());

		adapter.setItems(codes);
		malfunctionList.setAdapter(adapter);

		// The empty view is added to the list's parent so ListView can switch between it and the
		// list; setEmptyView alone does not put it in the view hierarchy.
		View v = MainActivity.instance.getLayoutInflater().inflate(R.layout.car_malfunction_screen_empty_item, null);
		((ViewGroup) malfunctionList.getParent()).addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		malfunctionList.setEmptyView(v);

		((ImageView) view.findViewById(R.id.disableFon)).setVisibility(Prefs.isSmsEnabled() ? View.VISIBLE : View.INVISIBLE);

		// The alert follows the same setting as the overlay. It uses GONE rather than INVISIBLE,
		// so it takes no space when SMS mode is off.
		if (Prefs.isSmsEnabled()) {
			if (view.findViewById(R.id.smsModeAlert) != null) {
				view.findViewById(R.id.smsModeAlert).setVisibility(View.VISIBLE);
			}
		} else {
			if (view.findViewById(R.id.smsModeAlert) != null) {
				view.findViewById(R.id.smsModeAlert).setVisibility(View.GONE);
			}
		}

		malfunctionList.setClickable(true);

		malfunctionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			                        int position, long id) {
				// The tapped code C is searched as "C OBD".
				String codeLink = (String) malfunctionList.getItemAtPosition(position) + " OBD";
				AppHelper.offlineMode = true;
				StringUtils.searchWeb(codeLink);
			}
		});

		Button buttonRunDiagnostic = (Button) view.findViewById(R.id.btn_run_diagnostic);
		buttonRunDiagnostic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CarMalfunctionManager.startDiagnostic();
			}
		});

		Button buttonClearCode = (Button) view.findViewById(R.id.btn_clear_code);
		buttonClearCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is built on MainActivity.instance, so that static field must be set
				// whenever this button is tapped.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.instance);
				alertDialog.setMessage(getResources().getString(R.string.malfunction_codes_clear_comfirm_alert_text));
				alertDialog.setPositiveButton(getResources().getString(R.string.malfunction_codes_clear_comfirm_alert_confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Codes are cleared only from the positive button; Cancel just dismisses
						// the dialog.
						CarMalfunctionManager.clearMalfunctions();
					}

				});
				alertDialog.setNegativeButton(getResources().getString(R.string.CANCEL), null);
				alertDialog.create().show();
			}
		});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered in onStart and removed in onStop, so updates arrive only while the fragment
		// is started; the two calls must stay paired.
		LocalBroadcastManager.getInstance(GhostApp.getAppContext()).registerReceiver(stateReceiver,
				new IntentFilter(BCTags.uiIntentAction));

		// adapter is still null if onCreateView has not run yet.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (null != stateReceiver) {
			LocalBroadcastManager.getInstance(GhostApp.getAppContext())
					.unregisterReceiver(stateReceiver);
		}
	}

	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives -1, which matches no case and is ignored.
			switch (intent.getIntExtra(BCTags.extraMessage, -1)) {
				case 4:
					// incoming data packet: copied out but not used further
					ByteBuffer bi = ByteBuffer.wrap(intent.getByteArrayExtra(BCTags.extraAttach));
					bi.order(ByteOrder.LITTLE_ENDIAN);
					byte[] array = new byte[bi.capacity()];
					for (int i = 0; i < bi.capacity(); ++i) {
						array[i] = bi.get(i);
					}
					break;
				case 5:
					Logger.log("BC_ACTION_UPDATE_STATE");
					if (ProfileMgr.getCurrentProfile() != null)
						ProfileMgr.getCurrentProfile().getStateSystem();

					// The refresh runs even with no current profile; refreshMalfunctions then
					// catches and logs the failure.
					refreshMalfunctions();
					break;
			}
		}
	};
}
