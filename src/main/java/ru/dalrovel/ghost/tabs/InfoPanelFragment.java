/*
 * Shows a vehicle's live state on the main panel: door, hood and trunk lights, battery, fuel,
 * temperatures, RPM, heater, central locking, panic and account balance, plus a drop-down main
 * menu. onCreateView inflates the layout and calls initViews, which binds the views, builds the
 * menu and draws the current profile's state once. While the fragment is resumed, a local
 * broadcast receiver redraws the panel or the balance when the matching message type arrives. The
 * static rootView and activityContext are shared with the static blinkPanicIcon, which a looping
 * animation calls to toggle the panic icon. computeScale sizes the panel once to a fixed design
 * aspect ratio.
 */
package ru.dalrovel.ghost.tabs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.model.StateSensors;
import ru.dalrovel.ghost.model.StateService;
import ru.dalrovel.ghost.model.StateSystem;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.dalrovel.ghost.utils.DialHelper;
import ru.dalrovel.ghost.utils.Prefs;
import ru.dalrovel.ghost.utils.ServiceProvider;
import ru.dalrovel.ghost.views.CustomRelativeLayout;
import ru.dalrovel.ghost.views.DialogHotter;
import ru.dalrovel.ghost.views.MainMenuSpinner;
import ru.tecel.fancontrol.R;

@SuppressLint("NewApi")
public class InfoPanelFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * The design width and height set the panel's aspect ratio of 262 by 248; computeScale scales
	 * both from the available height.
	 */
	private static int designWidth = 262;
	private static int designHeight = 248;
	/**
	 * Margin on each side of the panel, in density-independent units; computeScale multiplies it
	 * by the screen density.
	 */
	private static float designDensityOffset = 18.2f;
	/**
	 * -1 means not yet computed; once computeScale has set them it returns early on every later
	 * call.
	 */
	int scaledWidth = -1, scaledHeight = -1;

	/**
	 * Static so that the blink animation listener and the static blink method can reach the same
	 * inflated layout as the instance methods.
	 */
	static View rootView;

	ImageView mainHeaterIcon;
	ImageView centralLockIcon;
	ImageView centralUnlockIcon;

	ImageView panicBackIcon;
	ImageView panicIcon;
	ImageView panicOnIcon;

	ImageView balanceIcon;
	ImageView batteryIcon;
	ImageView fuelIcon;
	ImageView engineTempIcon;
	ImageView outTempIcon;
	ImageView engineRpmIcon;
	ImageView cabinTempIcon;

	ImageView hoodIcon;
	ImageView doorFrontLeftIcon;
	ImageView doorFrontRightIcon;
	ImageView doorBackLeftIcon;
	ImageView doorBackRightIcon;
	ImageView backDoorIcon;

	TextView balanceValue;
	TextView batteryValue;
	TextView fuelValue;
	TextView engineTempValue;
	TextView outTempValue;
	TextView engineRpmValue;
	TextView cabinTempValue;

	TextView lockValue;
	TextView panicValue;

	TextView mainHeaterSensorsText;
	
	RelativeLayout lockImageSection;
	RelativeLayout panicImageSection;
	LinearLayout lockAndPanicSection;

	
	CustomRelativeLayout buttonsContainerLayout;
	
	MainMenuSpinner mainMenuSpinner;

	/**
	 * The blink state is static and shared: panicBlinkOn is the icon's current phase and
	 * lastBlinkTime throttles toggles; activityContext is the context the animation listener casts
	 * to an Activity.
	 */
	private static Animation blinkAnimation;
	private static boolean panicBlinkOn;
	private static long lastBlinkTime;
	private static Context activityContext;

	MainActivity mainActivity;

	/**
	 * The menu's length and the meaning of its positions depend on whether this number is non-null
	 * and non-empty.
	 */
	private static String techSupportNumber = AppHelper.getStringResource("tech_support_tel_number");
	
	/**
	 * Set by a touch on the spinner and cleared by the next selection, so only a pick that follows
	 * a touch runs a menu action.
	 */
	private static boolean menuSelectionPending = false;
	
	private void initViews() {

		mainHeaterIcon = (ImageView) rootView.findViewById(R.id.mainHeaterIcon);

		centralLockIcon = (ImageView) rootView.findViewById(R.id.centralLock);
		centralUnlockIcon = (ImageView) rootView.findViewById(R.id.centralUnlock);

		panicBackIcon = (ImageView) rootView.findViewById(R.id.imagePanicBack);
		panicIcon = (ImageView) rootView.findViewById(R.id.imagePanic);
		panicOnIcon = (ImageView) rootView.findViewById(R.id.imagePanicOn);

		balanceValue = (TextView) rootView.findViewById(R.id.balanceValue);
		balanceIcon = (ImageView) rootView.findViewById(R.id.balanceImage);

		batteryValue = (TextView) rootView.findViewById(R.id.batteryValue);
		fuelValue = (TextView) rootView.findViewById(R.id.fuelValue);
		engineTempValue = (TextView) rootView.findViewById(R.id.engineTempValue);

		cabinTempValue = (TextView) rootView.findViewById(R.id.cabinTempValue);

		lockValue = (TextView) rootView.findViewById(R.id.lockValue);
		panicValue = (TextView) rootView.findViewById(R.id.panicValue);

		batteryIcon = (ImageView) rootView.findViewById(R.id.batteryImage);
		fuelIcon = (ImageView) rootView.findViewById(R.id.fuelImage);
		engineTempIcon = (ImageView) rootView.findViewById(R.id.engineTempImage);

		outTempIcon = (ImageView) rootView.findViewById(R.id.outTempImage);
		outTempValue = (TextView) rootView.findViewById(R.id.outTempValue);
		cabinTempIcon = (ImageView) rootView.findViewById(R.id.cabinTempImage);

		engineRpmIcon = (ImageView) rootView.findViewById(R.id.engineRPMImage);
		engineRpmValue = (TextView) rootView.findViewById(R.id.engineRPMValue);

		hoodIcon = (ImageView) rootView.findViewById(R.id.imageHood);
		doorFrontLeftIcon = (ImageView) rootView.findViewById(R.id.imageDoorFrontLeft);
		doorFrontRightIcon = (ImageView) rootView.findViewById(R.id.imageDoorFrontRight);
		doorBackLeftIcon = (ImageView) rootView.findViewById(R.id.imageDoorBackLeft);
		doorBackRightIcon = (ImageView) rootView.findViewById(R.id.imageDoorBackRight);
		backDoorIcon = (ImageView) rootView.findViewById(R.id.imageBackDoor);

		mainHeaterSensorsText = (TextView) rootView.findViewById(R.id.mainHeaterSensorsText);
		
		
		buttonsContainerLayout = (CustomRelativeLayout) rootView.findViewById(R.id.buttonsContainerLayout);
		
		lockImageSection = (RelativeLayout) rootView.findViewById(R.id.lockImageSection);
		panicImageSection = (RelativeLayout) rootView.findViewById(R.id.panicImageSection);
		lockAndPanicSection = (LinearLayout) rootView.findViewById(R.id.lockAndPanicSection);

		
		// The custom container reports back to this fragment, so it is given the fragment before
		// any click can arrive.
		buttonsContainerLayout.setCaller(this);

		mainHeaterIcon.setOnClickListener(this);

		mainActivity = (MainActivity) getActivity();
		// The balance starts from the status text the activity already holds, since broadcasts
		// sent earlier did not reach this panel.
		if (mainActivity != null && balanceValue != null) {
			balanceValue.setText(mainActivity.getStatusText());
			updateBalanceIcon(mainActivity.getStatusText());
		}

		// Outside demo mode the activity's visibility flag is cleared each time the views are
		// built.
		if (MainActivity.visible && !AppHelper.isDemoMode())
			MainActivity.visible = false;

		// blinking on alert
		blinkAnimation = AnimationUtils.loadAnimation(activityContext = rootView.getContext(), R.anim.blink);
		// Each time the blink ends, blinkPanicIcon runs and the animation restarts on the
		// imageFake view, so the animation loops while that view exists.
		blinkAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				blinkPanicIcon();

				if (activityContext != null && ((Activity) activityContext).findViewById(R.id.imageFake) != null) {
					((Activity) activityContext).findViewById(R.id.imageFake).startAnimation(blinkAnimation);
				}

			}
		});
		
		
		// Menu positions: with a support number they are demo, add car, support, about, exit;
		// without it, the support item is dropped and about and exit move to positions 2 and 3.
		List<String> menuList = new ArrayList<String>();
		
		menuList.add(getResources().getString(R.string.main_menu_demo_mode));
		menuList.add(getResources().getString(R.string.main_menu_add_car));
		
		if (techSupportNumber != null && techSupportNumber.length() > 0)
			menuList.add(getResources().getString(R.string.main_menu_tech_support));
		
		menuList.add(getResources().getString(R.string.main_menu_about));
		
		menuList.add(getResources().getString(R.string.main_menu_exit));
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, menuList);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    mainMenuSpinner = (MainMenuSpinner) rootView.findViewById(R.id.main_menu); 
	    mainMenuSpinner.setAdapter(adapter);
	    // A touch opens the menu: the pick that follows is the user's.
	    mainMenuSpinner.setOnTouchListener((v, event) -> { menuSelectionPending = true; return false; });

	    // This listener fires even when the same item is picked again, so choosing demo mode twice
	    // still reaches the handler.
	    mainMenuSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {

	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            
	        	// A selection with no touch before it is ignored, which keeps the spinner's own
	        	// selection reports from running an action.
	        	if (!menuSelectionPending)
	        		return;
	        	
	        	menuSelectionPending = false;
	        	
	        	// In demo mode picking position 0 does nothing; from normal mode it disconnects
	        	// any live link first, then switches to demo mode before reloading profiles.
	        	if (position == 0)
	        	{
	        		// Demo/Normal 
	        		if (!AppHelper.isDemoMode())
	        		{
	        			if (ServiceProvider.getInstance().isConnected())
						{
							ServiceProvider.getInstance().disconnect(true, null);
						}

	        			// demo on
						AppHelper.setDemoMode(true);

						// Profiles are reloaded after the demo flag is set, and the current
						// profile is set again before authentication starts and the panel is
						// hidden.
						ProfileMgr.loadProfiles(getActivity());
	        			
						ProfileMgr.setCurrentProfile(getActivity(), ProfileMgr.getCurrentProfile());

						
						((MainActivity)getActivity()).startAuth();	
						
						((MainActivity)getActivity()).hideCurrentFragment();
	        		}
	        	}
	        	else if (position == 1){
        			// add car
        			((MainActivity)getActivity()).openAddVehicle();	        		
	        	}
	        	else if (position == 2){
	        		// Example: with a support number, position 2 dials it; without one the list is
	        		// four items long and position 2 is about.
	        		if (techSupportNumber != null && techSupportNumber.length() > 0)
	        		{
	        			DialHelper.dial(getActivity(), techSupportNumber);
	        		}
	        		else 
	        		{
	        			// about
	        			((MainActivity)getActivity()).openAbout();	        		
	        		}
	        	}
	        	else if (position == 3){
	        		// Position 3 is about when a support number exists, otherwise it is the exit
	        		// item, which kills the app process.
	        		if (techSupportNumber != null && techSupportNumber.length() > 0)
	        		{
	        			// about
	        			((MainActivity)getActivity()).openAbout();	        		
	        		}
	        		else 
	        		{
	        			android.os.Process.killProcess(android.os.Process.myPid());	
	        		}
	        	}	
	        	else if (position == 4){
	        		// Position 4 exists only with a support number, and it is the exit item.
	        		if (techSupportNumber != null && techSupportNumber.length() > 0)
	        		{
	        			android.os.Process.killProcess(android.os.Process.myPid());	        			
	        		}
	        	}	
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        	menuSelectionPending = false;
	        }
	    });	    
	    
		// The first draw runs only with a current profile, and any exception thrown while drawing
		// is caught and dropped.
		if (ProfileMgr.getCurrentProfile() != null)
		{
			try
			{
				updateVehicleState(ProfileMgr.getCurrentProfile().getStateSystem());
			}
			catch (Exception ex)
			{
				
			}
		}
		
	}

	/**
	 * Dispatches on the message type in the intent; a missing type reads as -1 and matches no
	 * case.
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			int type = intent.getIntExtra(BCTags.extraMessage, -1);

			switch (type) {
			// Type 5 redraws the whole panel from the current profile, dropping any exception
			// thrown while drawing.
			case 5:
				StateSystem state = ProfileMgr.getCurrentProfile().getStateSystem();

				try {

					updateVehicleState(state);

				} catch (Exception e) {
				}

				break;
			case 4:

				ByteBuffer buffer = ByteBuffer.wrap(intent.getByteArrayExtra(BCTags.extraAttach));
				buffer.order(ByteOrder.LITTLE_ENDIAN);

				byte[] data = new byte[buffer.capacity()];
				for (int i = 0; i < buffer.capacity(); i++) {
					data[i] = buffer.get(i);
				}

				break;
			// Type 213 only refreshes the balance text and icon from the activity's status text.
			case 213:
				if (mainActivity != null && balanceValue != null) {
					balanceValue.setText(mainActivity.getStatusText());
					updateBalanceIcon(mainActivity.getStatusText());
				}
				break;
			}

		}
	};

	/**
	 * In SMS mode it shows the icons with dash placeholders and returns; otherwise the door,
	 * service and system bytes are read from the current profile.
	 */
	private void updateVehicleState(StateSystem state) {
		if (Prefs.isSmsEnabled()) {
			batteryIcon.setVisibility(View.VISIBLE);
			fuelIcon.setVisibility(View.VISIBLE);
			engineTempIcon.setVisibility(View.VISIBLE);

			outTempIcon.setVisibility(View.VISIBLE);
			cabinTempIcon.setVisibility(View.VISIBLE);

			balanceValue.setText(getActivity().getResources().getString(R.string.main_sms_mode));
			updateBalanceIcon(balanceValue.getText().toString());
			batteryValue.setText("——");
			fuelValue.setText("——");
			engineTempValue.setText("——");

			cabinTempValue.setText("——");
			outTempValue.setText("——");

			return;
		}

		State lightState = ProfileMgr.getCurrentProfile().getStateSystem();
		// doors
		// front left
		byte lightDoorStatus = lightState.getByte("driverDoor");
			// For each door, the trunk and the hood, value 1 shows the light icon and any other
			// value hides it while keeping its space.
			if (lightDoorStatus == 1) {
                doorFrontLeftIcon.setVisibility(View.VISIBLE);
            } else {
                doorFrontLeftIcon.setVisibility(View.INVISIBLE);
            }

		// front right
		lightDoorStatus = lightState.getByte("frontPassengerDoor");
		if (lightDoorStatus == 1) {
			doorFrontRightIcon.setVisibility(View.VISIBLE);
		} else {
			doorFrontRightIcon.setVisibility(View.INVISIBLE);
		}

		// back left
		lightDoorStatus = lightState.getByte("rearLeftDoor");
		if (lightDoorStatus == 1) {
			doorBackLeftIcon.setVisibility(View.VISIBLE);
		} else {
			doorBackLeftIcon.setVisibility(View.INVISIBLE);
		}

		// back right
		lightDoorStatus = lightState.getByte("rearRightDoor");
		if (lightDoorStatus == 1) {
			doorBackRightIcon.setVisibility(View.VISIBLE);
		} else {
			doorBackRightIcon.setVisibility(View.INVISIBLE);
		}

		// trunk
		lightDoorStatus = lightState.getByte("trunk");
		if (lightDoorStatus == 1) {
			backDoorIcon.setVisibility(View.VISIBLE);
		} else {
			backDoorIcon.setVisibility(View.INVISIBLE);
		}

		// hood
		lightDoorStatus = lightState.getByte("hood");
		if (lightDoorStatus == 1) {
			hoodIcon.setVisibility(View.VISIBLE);
		} else {
			hoodIcon.setVisibility(View.INVISIBLE);
		}

		byte ignState = lightState.getByte("ignition");
		
		StateService serviceState = ProfileMgr.getCurrentProfile().getStateService();
		byte engineState = serviceState.getByte("automatic_engine_start");
		
		
		// check equipment 
		serviceState.isAutomaticEngineEnabled();
		

		// main heater (engine)
		
		byte mainHeaterState = serviceState.getByte("automatic_heater_start");
		
		// try to guess if we have heater on connection
		if (ProfileMgr.getCurrentProfile().getIsHeaterAvailable() == 0 && mainHeaterState != -1)
		{
			if (!serviceState.isAutomaticHeaterEnabled())
			{
				// disabled for all
				ProfileMgr.getCurrentProfile().setIsHeaterAvailable(1);
			}
			else
			{
				// enabled
				ProfileMgr.getCurrentProfile().setIsHeaterAvailable(2);
			}		
			
			// The learned availability is saved only outside demo mode.
			if (!AppHelper.isDemoMode())
				ProfileMgr.saveProfile(ProfileMgr.getCurrentProfile());					
		}
		else if (mainHeaterState != -1)
		{
			// update disabled/enabled since the device can change it
			if (!serviceState.isAutomaticHeaterEnabled() && ProfileMgr.getCurrentProfile().getIsHeaterAvailable() == 2 )
			{
				// disabled for all (but was enabled before)
				ProfileMgr.getCurrentProfile().setIsHeaterAvailable(1);

				if (!AppHelper.isDemoMode())
					ProfileMgr.saveProfile(ProfileMgr.getCurrentProfile());
			}
			else if (serviceState.isAutomaticHeaterEnabled() && ProfileMgr.getCurrentProfile().getIsHeaterAvailable() == 1 )
			{
				// enabled (but was disabled before)
				ProfileMgr.getCurrentProfile().setIsHeaterAvailable(2);

				if (!AppHelper.isDemoMode())
					ProfileMgr.saveProfile(ProfileMgr.getCurrentProfile());
			}
		}
		
		// Availability 1 disables the heater icon; any other value shows it, selected with the on
		// text only when the heater state is 3.
		if (ProfileMgr.getCurrentProfile().getIsHeaterAvailable() == 1)
		{
			// disabled on car
			mainHeaterIcon.setSelected(false);
			mainHeaterIcon.setEnabled(false);

			if (ProfileMgr.getCurrentProfile() == null || ProfileMgr.getCurrentProfile().getSoftwareVersion() == null || ProfileMgr.getCurrentProfile().getSoftwareVersion().getGsmSoftwareRevision() < 3017 || 
					!StateSensors.isAllSensorsArmed())
			{
				StateSensors.isShockSensorArmed();
			}
			
			Byte heaterEngineState = ProfileMgr.getCurrentProfile().getStateService().getByte("automatic_engine_start");
			
			Byte alarmStateByte = ProfileMgr.getCurrentProfile().getStateSystem().getByte("modeProtection");

			if (alarmStateByte != 0 && alarmStateByte != 3 && heaterEngineState != 2)
				heaterEngineState.byteValue();
		}
		
		else
		{
			mainHeaterIcon.setVisibility(View.VISIBLE);
			
			if (mainHeaterState == 3)
			{
				mainHeaterSensorsText.setText(getResources().getString(R.string.on));
				mainHeaterIcon.setSelected(true);
			}
			else
			{
				mainHeaterSensorsText.setText(getResources().getString(R.string.off));
				mainHeaterIcon.setSelected(false);
			}
		}
		

		byte parkState = lightState.getByte("searchCarInParking");

		byte centralLocking = lightState.getByte("centralLocking");

		byte panicState = lightState.getByte("anxietyRegularSystem");
		byte guardState = lightState.getByte("modeProtection");

		// service info
		StateService service = ProfileMgr.getCurrentProfile().getStateService();
		State systemState = ProfileMgr.getCurrentProfile().getStateSystem2();
		
		State service2 = ProfileMgr.getCurrentProfile().getStateService2();

		// voltage
		if (service.getByte("battery_voltage") != -1) {
			batteryIcon.setVisibility(View.VISIBLE);
			batteryValue.setVisibility(View.VISIBLE);

			batteryValue.setText(State.formatVoltage(service.getByte("battery_voltage")));

			batteryIcon.setSelected(true);
		} else {

			batteryValue.setText("--");
			batteryIcon.setSelected(false);
		}

		// fuel
		if (service.getByte("fuel_level") != -1 && service.getByte("dimension_fuel_level") != 2 && service.getByte("dimension_fuel_level") != 3) {
			fuelIcon.setVisibility(View.VISIBLE);
			fuelValue.setVisibility(View.VISIBLE);

			fuelValue.setText(service.getFuelDescription());

			fuelIcon.setSelected(true);
		} else {

			fuelValue.setText("--");
			fuelIcon.setSelected(false);
		}

		// out temp
		if (service.getByte("salon_temperature") != -1) {
			outTempIcon.setVisibility(View.VISIBLE);
			outTempValue.setVisibility(View.VISIBLE);

			outTempValue.setText(State.formatTemperature(service.getByte("engine_temperature")));

			outTempIcon.setSelected(true);
		} else {

			outTempValue.setText("--");
			outTempIcon.setSelected(false);
		}

		// engine temp
		if (service.getByte("engine_temperature") != -1) {
			engineTempIcon.setVisibility(View.VISIBLE);
			engineTempValue.setVisibility(View.VISIBLE);

			engineTempValue.setText(State.formatTemperature(service.getByte("engine_temperature")));

			engineTempIcon.setSelected(true);
		} else {

			engineTempValue.setText("--");
			engineTempIcon.setSelected(false);
		}

		// cabin temp
		if (service.getByte("salon_temperature") != -1) {
			cabinTempIcon.setVisibility(View.VISIBLE);
			cabinTempValue.setVisibility(View.VISIBLE);

			cabinTempValue.setText(State.formatTemperature(service.getByte("salon_temperature")));

			cabinTempIcon.setSelected(true);
		} else {

			cabinTempValue.setText("--");
			cabinTempIcon.setSelected(false);
		}

		// This check overrides the outside temperature set above: a TEMP_BEHIND value other than 3
		// or -1 is shown, and otherwise the text becomes --.
		if (systemState.getByte("TEMP_BEHIND") != 3 && systemState.getByte("TEMP_BEHIND") != -1) {

			outTempIcon.setVisibility(View.VISIBLE);
			outTempValue.setVisibility(View.VISIBLE);
			outTempValue.setText(State.formatTemperature(systemState.getByte("TEMP_BEHIND")));

		} else {
			outTempValue.setText("--");
		}

		
		// engine rpm
		
		if (service2.getByte("engine_rpm") != -1)
		{
			String engineRpm = State.formatRpm(service2.getByte("engine_rpm"));			

			engineRpmIcon.setSelected(true);
			engineRpmValue.setVisibility(View.VISIBLE);
			engineRpmValue.setText(engineRpm);
		}
		else
		{
			engineRpmIcon.setSelected(false);
			engineRpmValue.setText(getResources().getString(R.string.off));
		}

		boolean hideLockBlock = false;
		boolean hidePanicBlock = false;
		
		// Central locking 0 or 3 hides the lock block; 1 shows the unlocked icon and any other
		// value the locked icon.
		if (centralLocking != 0 && centralLocking != 3) {
			if (centralLocking == 1) {
				// opened
				centralLockIcon.setVisibility(View.INVISIBLE);
				centralUnlockIcon.setVisibility(View.VISIBLE);

				lockValue.setText(getResources().getString(R.string.opened));

			} else {
				// closed
				centralLockIcon.setVisibility(View.VISIBLE);
				centralUnlockIcon.setVisibility(View.INVISIBLE);

				lockValue.setText(getResources().getString(R.string.closed));
			}

		} else {
			hideLockBlock = true;
		}

		// Panic 3 or -1 hides the panic block; 1 shows the active icons and any other value the
		// idle one.
		if (panicState != 3 && panicState != -1) {
			if (panicState == 1) {
				// on
				panicBackIcon.setVisibility(View.VISIBLE);
				panicIcon.setVisibility(View.INVISIBLE);
				panicOnIcon.setVisibility(View.VISIBLE);

				panicValue.setText(getResources().getString(R.string.on));
			} else {
				// off
				panicBackIcon.setVisibility(View.INVISIBLE);
				panicIcon.setVisibility(View.VISIBLE);
				panicOnIcon.setVisibility(View.INVISIBLE);

				panicValue.setText(getResources().getString(R.string.off));
			}
		} else {
			hidePanicBlock = true;
		}		
		
		// With both blocks shown only the images appear and the text labels are gone; with one
		// block, its images and label appear; with neither, the whole section is gone.
		if (!hideLockBlock && !hidePanicBlock)
		{
			lockValue.setVisibility(View.GONE);
			panicValue.setVisibility(View.GONE);

			lockImageSection.setVisibility(View.VISIBLE);
			panicImageSection.setVisibility(View.VISIBLE);
			lockAndPanicSection.setVisibility(View.VISIBLE);
		}
		else if (!hideLockBlock && hidePanicBlock)
		{
			lockValue.setVisibility(View.VISIBLE);
			panicValue.setVisibility(View.GONE);

			lockImageSection.setVisibility(View.VISIBLE);
			panicImageSection.setVisibility(View.GONE);
			lockAndPanicSection.setVisibility(View.VISIBLE);
		}
		else if (hideLockBlock && !hidePanicBlock)
		{
			lockValue.setVisibility(View.GONE);
			panicValue.setVisibility(View.VISIBLE);

			lockImageSection.setVisibility(View.GONE);
			panicImageSection.setVisibility(View.VISIBLE);
			lockAndPanicSection.setVisibility(View.VISIBLE);
		}
		else if (hideLockBlock && hidePanicBlock )
		{
			// both hidden
			lockValue.setVisibility(View.GONE);
			panicValue.setVisibility(View.GONE);

			lockImageSection.setVisibility(View.GONE);
			panicImageSection.setVisibility(View.GONE);
			lockAndPanicSection.setVisibility(View.GONE);			
		}
	}

	/**
	 * The first call only records the time, and later calls less than 500 ms after the last
	 * recorded time return without change.
	 */
	private static void blinkPanicIcon() {
		if (lastBlinkTime == 0) {
			lastBlinkTime = System.currentTimeMillis();
			return;
		}

		if (Math.abs(lastBlinkTime - System.currentTimeMillis()) < 500) {
			return;
		}

		// While the icon is in its off phase, a toggle happens only when the anxiety or
		// searchCarInParking byte is 1; otherwise the timer restarts and the icon stays as it is.
		if (!panicBlinkOn) {
			// test for panic on/off
			if (ProfileMgr.getCurrentProfile().getStateSystem().getByte("anxiety") != 1 && ProfileMgr.getCurrentProfile().getStateSystem().getByte("searchCarInParking") != 1) {
				lastBlinkTime = System.currentTimeMillis();
				return;
			}

		}

		// The icon is looked up through the activity each time because this static method holds no
		// view reference.
		View panicIcon = ((Activity) activityContext).findViewById(R.id.imagePanic);
		if (panicIcon != null)
			panicIcon.setVisibility(panicBlinkOn ? View.INVISIBLE : View.VISIBLE);

		// The phase flips after each toggle, so the next call makes the opposite visibility
		// change.
		panicBlinkOn = !panicBlinkOn;
		lastBlinkTime = System.currentTimeMillis();
	}

	@Override
	public void onClick(View view) {

		// Any click on this panel clears the app-wide vibrate-on-alert flag.
		if (AppHelper.vibrateOnAlert) {
			AppHelper.vibrateOnAlert = false;
		}

		if (view.getId() == R.id.mainHeaterIcon) {

			// In SMS mode the heater tap opens a dialog instead of sending a command.
			if (Prefs.isSmsEnabled()) {
				DialogHotter hotter = new DialogHotter(getActivity());
				hotter.show(getFragmentManager(), "hotter");
			}
			
			else {

				// The loading message is keyed by the heater state name before the start or stop
				// command is sent.
				MainActivity.setLoadingMessage("automatic_heater_start");

				StateService state = ProfileMgr.getCurrentProfile().getStateService();
				byte heaterState = state.getByte("automatic_heater_start");

				// State 3 means the heater is on, so a tap stops it; any other value starts it.
				if (heaterState != 3) {
					ProfileMgr.getCurrentProvider().startHeater();
				} else {
					ProfileMgr.getCurrentProvider().stopHeater();
				}

			}

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated with no parent, and it is stored in the static rootView before
		// initViews reads from it.
		rootView = inflater.inflate(R.layout.main, null);

		initViews();
		
		return rootView;
	}

	/**
	 * Unregistering here pairs with registering in onResume, so the panel gets no state broadcasts
	 * while paused.
	 */
	@Override
	public void onPause() {
		// stop receiver
		if (stateReceiver != null) {
			LocalBroadcastManager.getInstance(GhostApp.getAppContext()).unregisterReceiver(stateReceiver);
		}

		// On pause the balance shows the SMS mode text or a dash, and the icon is updated to
		// match.
		if (balanceValue != null) {
			if (Prefs.isSmsEnabled()) {
				balanceValue.setText(getActivity().getResources().getString(R.string.main_sms_mode));
			} else {
				balanceValue.setText("—");
			}
			updateBalanceIcon(balanceValue.getText().toString());
		}
		super.onPause();
	}

	@Override
	public void onResume() {

		// start receiver

		LocalBroadcastManager.getInstance(GhostApp.getAppContext()).registerReceiver(stateReceiver, new IntentFilter(BCTags.uiIntentAction));

		// The balance is restored only when a profile, the activity and the view are all present.
		// It is read after the broadcasts already sent: a car just connected may have sent its
		// balance before this panel registered, and MainActivity stores it only when it gets it.
		if (ProfileMgr.getCurrentProfile() != null && mainActivity != null && balanceValue != null) {
			// The refresh is posted to the handler rather than run at once, so it happens after
			// the current message on this thread.
			new Handler().post(() -> {
				balanceValue.setText(mainActivity.getStatusText());
				updateBalanceIcon(mainActivity.getStatusText());
			});
		}

		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void onScaleChanged() {

	}

	/**
	 * Example with height 496, width 500 and density 2: scaledWidth becomes 496 x 262 / 248 = 524,
	 * which exceeds 500 - 72 = 428, so it is cut to 428 and scaledHeight to about 405.
	 */
	public void computeScale(int width, int height, int borderWidth, int unitRatio) {
		if (scaledWidth != -1) {
			return;
		}
		// Resize to definite size (if needed)
		final float density = getActivity().getResources().getDisplayMetrics().density;
		// The width comes from the height at the design ratio, and the height is derived back from
		// that width.
		scaledWidth = (int) ((float) height * designWidth / designHeight);
		scaledHeight = (int) ((float) scaledWidth * (((float) designHeight) / designWidth));

		// Resize to fit width (if needed)
		if (scaledWidth > width - ((int) (2 * designDensityOffset * density))) {
			scaledWidth = width - ((int) (2 * designDensityOffset * density));
			scaledHeight = (int) ((float) scaledWidth * (((float) designHeight) / designWidth));
		}

		// Called only on the first computation, after both scaled sizes are set.
		onScaleChanged();
	}

	/**
	 * The icon follows mainActivity.getStatusText(). It is unselected only when that text is
	 * exactly "-", and mainActivity must be non-null.
	 */
	void updateBalanceIcon(String balance) {
		if (mainActivity.getStatusText().equals("-"))
			balanceIcon.setSelected(false);
		else
			balanceIcon.setSelected(true);
	}

}
