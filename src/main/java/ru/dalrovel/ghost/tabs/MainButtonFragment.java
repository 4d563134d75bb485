/*
 * Runs the main screen's heater control. Holding the round button for more than a second starts or
 * stops the heater. A ring first shows how far the hold has got, then the share of heater run time
 * still left. A text block shows the time to off, the engine temperature or the time worked.
 * Device state arrives as local broadcasts: message 5 reruns updateHeaterState from the current
 * profile, which also stores the heater-availability flag in the profile. A one-second timer
 * started in onResume redraws the ring from the start and end times that updateHeaterTimes derives
 * from the heater counters.
 */
package ru.dalrovel.ghost.tabs;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mrn.customprogressbar.CircleProgressBar;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.dalrovel.ghost.Config;
import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.State;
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
public class MainButtonFragment extends BaseFragment implements View.OnClickListener
{
	String TAG = MainButtonFragment.class.getName();
	private SlidingUpPanelLayout slidingLayout;
	/**
	 * Read once when the class loads. When it is null or empty, the tech support item is left out
	 * of the menu, which moves the later items up one position.
	 */
	private static String techSupportNumber = AppHelper.getStringResource("tech_support_tel_number");
	
	/**
	 * Set by a touch on the spinner and cleared by each handled pick, so selections fired without
	 * a touch, such as by setAdapter, are ignored. It is static, so every instance shares it.
	 */
	private static boolean menuSelectionPending = false;

	private static boolean menuFlag = false;

	/**
	 * Registered in onResume and unregistered in onPause. The extra message code picks the
	 * handling, and any code other than 4 or 5, including the -1 default for a missing extra, does
	 * nothing.
	 */
	private BroadcastReceiver heaterReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			int m = intent.getIntExtra(BCTags.extraMessage, -1);
			switch (m) {
			case 4:
				byte[] bytes = intent.getByteArrayExtra(BCTags.extraAttach);

				ByteBuffer buffer = ByteBuffer.wrap(bytes);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				byte[] copy = new byte[buffer.capacity()];
				for (int i = 0; i < buffer.capacity(); i++) {
					copy[i] = buffer.get(i);
				}

				break;

			case 5:

				// LocalBroadcastManager delivers on the main thread, so updateHeaterState can set
				// views directly from here.
				StateSystem state = ProfileMgr.getCurrentProfile().getStateSystem();
				updateHeaterState(state);
				break;
			}
		}
	};
	/**
	 * Static, so every instance of the fragment shares it. initViews and onCreateView look up all
	 * their views through it.
	 */
	static View rootView; 
	private static Context appContext; 
	ImageView heaterButton, heaterPlusButton;
	TextView heaterSensorsText, heaterTimerText, heaterTimerCaptionText;
	LinearLayout heaterTimerSection;
	CircleProgressBar heaterProgressBar;
	CustomRelativeLayout buttonsContainer;
	MainMenuSpinner mainMenuSpinner;
	MainActivity mainActivity;
	/**
	 * When non-null, onCreateView returns it after refreshing the heater state instead of
	 * inflating the layout again.
	 */
	static View cachedView = null;
	/**
	 * Must run after rootView is inflated. It looks up and wires the heater controls, builds the
	 * menu, and draws the current heater state if a profile is loaded.
	 */
	private void initViews() 
	{
		heaterButton = ((ImageView) rootView.findViewById(R.id.mainHeater));
		heaterPlusButton = ((ImageView) rootView.findViewById(R.id.mainHeaterPlus));
		heaterSensorsText = (TextView) rootView.findViewById(R.id.mainHeaterSensorsText);
		heaterTimerCaptionText = (TextView) rootView.findViewById(R.id.heaterTimerCaptionText);
		heaterTimerText = (TextView) rootView.findViewById(R.id.heaterTimerText);
		
		heaterButton.setOnClickListener(this);
		heaterPlusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				continueHeater();
			}
		});
		
		heaterTimerSection = (LinearLayout) rootView.findViewById(R.id.heaterTimerSection);
		heaterProgressBar = (CircleProgressBar) rootView.findViewById(R.id.mainHeaterProgressBar);
		// The ring runs from 0 to 128, the scale that both updatePressProgress and
		// computeRemainingProgress produce.
		heaterProgressBar.setProgress(0.0f);
		heaterProgressBar.setMax(128);
		buttonsContainer = (CustomRelativeLayout) rootView.findViewById(R.id.buttonsContainerLayout);
		
		
		// Hold-to-toggle. While the heater is off, or a command is pending, ACTION_DOWN starts a
		// 10 ms timer that fills the ring and calls toggleHeater once the hold passes 1000 ms.
		// While the heater is on and nothing is pending, lifting the finger stops it at once.
		heaterButton.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch(event.getActionMasked())
				{
					case MotionEvent.ACTION_DOWN:{
						heaterButton.setPressed(true);
						boolean heaterIsOn = isHeaterOn();
						// No timer starts in this case; the stop command is sent on ACTION_UP
						// instead.
						if(heaterIsOn && !heaterPending) {
							return true;
						}
						// Cancels any earlier timer first, so one press never drives two timers.
						cancelPressTimer();
						pressStartTime  = System.currentTimeMillis();				    	
						pressTimer = new Timer(); 
				    	// The task runs on the Timer's own thread, so it changes views only
				    	// through methods that post to the UI thread.
				    	pressTimer.scheduleAtFixedRate(new TimerTask() {
							public void run() {				
								long timeMs = System.currentTimeMillis();
								// the button has to be held for more than a second
								if((timeMs-pressStartTime) <= 1000) {
									// Fills the ring as the hold goes on. At 500 ms held it shows
									// 500*128/1000 = 64 of 128.
									updatePressProgress();
									return;
								}
								// With a command pending, the hold flips the current state;
								// otherwise it always starts the heater.
								if(heaterPending) {
									boolean on = !isHeaterOn();
									toggleHeater(on);
								}
								else
									toggleHeater(true);
								
								
								// Once the command is sent, the timer stops and pressStartTime
								// returns to 0, so the next progress update draws an empty ring.
								cancelPressTimer();
								updatePressProgress();
							}
						}, pressPeriod, pressPeriod);
				    	return true;
					}
					case MotionEvent.ACTION_UP:{
						heaterButton.setPressed(false);
						if(isHeaterOn() && !heaterPending) {
							toggleHeater(false);
							updatePressProgress();
							return true;		    		
						}									
						// Releasing before the second has passed cancels the hold and empties the
						// ring without sending anything.
						cancelPressTimer();
						updatePressProgress();		    		
						return true;					
					}
					// A cancelled or outside gesture only stops the hold; it never sends a
					// command.
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:{
						heaterButton.setPressed(false);
						cancelPressTimer();
						updatePressProgress();
						return true;
					}
				}
				return true;
			}
		});		
				
		mainActivity = (MainActivity) getActivity();
		// Outside demo mode this clears the activity's visible flag once the screen is built; in
		// demo mode the flag stays set.
		if(MainActivity.visible) {
			if(!AppHelper.isDemoMode())
				MainActivity.visible = false;
		}

		
		appContext = rootView.getContext();
		
		// The menu order is demo mode, add car, optional tech support, about, exit. The selection
		// listener maps positions to items by this order.
		List<String> spinnerArray =  new ArrayList<String>();

		spinnerArray.add(getResources().getString(R.string.main_menu_demo_mode));
		spinnerArray.add(getResources().getString(R.string.main_menu_add_car));
		
		
		
		if(techSupportNumber != null && techSupportNumber.length() > 0){
			spinnerArray.add(getResources().getString(R.string.main_menu_tech_support));
		}
		
		spinnerArray.add(getResources().getString(R.string.main_menu_about));
		spinnerArray.add(getResources().getString(R.string.main_menu_exit));
		
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mainMenuSpinner = (MainMenuSpinner) rootView.findViewById(R.id.main_menu);
		mainMenuSpinner.setAdapter(adapter);
		// A touch opens the menu: the pick that follows is the user's.
		mainMenuSpinner.setOnTouchListener((v, event) -> { menuSelectionPending = true; return false; });
		mainMenuSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
		    	// Positions 2 to 4 mean different items depending on techSupportNumber. With a
		    	// number, 2 dials, 3 opens About and 4 exits. Without one, 2 opens About and 3
		    	// exits.
		    	if(!menuSelectionPending ){
		    		return;
		    	}
		    	
		    	menuSelectionPending = false;
		    		
	    		if(position == 0){
	    			// Switching to demo mode first drops any live connection. It then reloads the
	    			// profiles and re-selects the current one before going back to authentication.
	    			// If demo mode is already on, nothing happens.
	    			if(!AppHelper.isDemoMode()) {
	    				if(ServiceProvider.getInstance().isConnected())
	    					ServiceProvider.getInstance().disconnect(true, null);
	    				AppHelper.setDemoMode(true);
	    				
	    				ProfileMgr.loadProfiles(getActivity());
	    				ProfileMgr.setCurrentProfile(getActivity(), ProfileMgr.getCurrentProfile());
	    				((MainActivity)getActivity()).startAuth();
	    				((MainActivity)getActivity()).hideCurrentFragment();
	    			}
	    		}
	    		else
	    		if(position == 1){
					((MainActivity)getActivity()).openAddVehicle();;
				}				
				else
				if(position == 2){
					
					if(techSupportNumber != null && techSupportNumber.length() > 0){
						DialHelper.dial(getActivity(), techSupportNumber);
					} else{
						((MainActivity)getActivity()).openAbout();
					}
					
					
				}
				else
				if(position == 3){
					if(techSupportNumber != null && techSupportNumber.length() > 0){
						((MainActivity)getActivity()).openAbout();
					} else{
						// Kills the whole app process rather than finishing the activity.
						android.os.Process.killProcess(android.os.Process.myPid());
		    		}
				}
				else
				if(position == 4){
					if(techSupportNumber != null && techSupportNumber.length() > 0){
						android.os.Process.killProcess(android.os.Process.myPid());
		    		}
				}					
			}
		    public void onNothingSelected(AdapterView<?> parent) {
		    	// Clears the flag so a later pick made without a touch is still ignored.
		    	menuSelectionPending = false;
		    }
		});
		
		// Skipped when no profile is loaded, because updateHeaterState reads the current profile
		// on every call.
		if(ProfileMgr.getCurrentProfile() != null) 		
			updateHeaterState(ProfileMgr.getCurrentProfile().getStateSystem());
	}

	/**
	 * Duration, in milliseconds, of the follow-arrow rotation.
	 */
	long animationDuration = 500;	
	/**
	 * Kept on the fragment rather than the view, so onCreateView can restore the dimmed buttons
	 * and the turned arrow.
	 */
	boolean panelCollapsed = true;
	
	/**
	 * Non-null only while a hold is running. updateProgressBar skips its redraw then, so the
	 * refresh timer does not overwrite the hold progress.
	 */
	Timer pressTimer = null;
	/**
	 * A value of 0 means no press, and updatePressProgress then draws an empty ring.
	 */
	long pressStartTime = 0L;
	/**
	 * Period of the hold timer in milliseconds: a full one-second hold takes about 100 ticks.
	 */
	long pressPeriod = 10;
	
	/**
	 * While true, a hold toggles the heater either way and the release-to-stop path is off.
	 */
	boolean heaterPending = false;

	/**
	 * Leaves the timer alone when none is running, and zeroes pressStartTime in every case.
	 */
	void cancelPressTimer() {
		if(pressTimer != null)
		{
			pressTimer.cancel();
			pressTimer = null;
		}
		pressStartTime = 0L;
	}
	
	/**
	 * With SMS control on, it shows the SMS dialog instead of sending a command. To start, it
	 * first clears the cached times so the next state update computes them again. To stop, it
	 * empties the ring on the UI thread, since the press timer's thread may be the caller.
	 */
	void toggleHeater(boolean toOn) 
    {
	    if(Prefs.isSmsEnabled()) {        
            new DialogHotter(getActivity()).show(getFragmentManager(), "hotter");;
            return;
	    }
    	MainActivity.setLoadingMessage("automatic_heater_start");
    	if(toOn) {
    		resetHeaterTimes();
    		ProfileMgr.getCurrentProvider().startHeater();
    	}
		else {
			getActivity().runOnUiThread(new Runnable() {					
				public void run() {
					heaterProgressBar.setProgress(0.0f);
				}
			});	
    		ProfileMgr.getCurrentProvider().stopHeater();
		}
    }
	
	/**
	 * Maps the held time onto the 0–128 ring, which 1000 ms fills. For 250 ms held, 250*128/1000 =
	 * 32; anything past 1000 ms is capped at 128. The clock is read inside the runnable, so the
	 * value is for when the UI thread runs it.
	 */
	void updatePressProgress() 
	{		
		getActivity().runOnUiThread(new Runnable() {					
			public void run() {
				long nowTime = System.currentTimeMillis();
				long startTime = pressStartTime;
				long diff = (startTime != 0 ? nowTime - startTime : 0L) * 128L / 1000L;
				long progress = diff <= 128L ? diff : 128L;
				heaterProgressBar.setProgress(progress);
			}
		});
	}
    /**
     * Turns the device counters into wall-clock start and end times, but only when a counter has
     * changed. Between changes the ring then drains smoothly against the clock instead of jumping
     * back on every state update.
     */
    void updateHeaterTimes() {
    	long nowTime = System.currentTimeMillis();
		State state2 = ProfileMgr.getCurrentProfile().getStateService2();
		int workingMinutes = decodeCounter(state2.getByte("heater_working_time"));
		int timeToOffMinutes = decodeCounter(state2.getByte("heater_time_to_off"));
		int timeToOffSeconds = decodeSeconds(state2.getByte("heater_time_to_off_sec"));
		// The seconds path is taken only when the config flag allows it and the seconds byte is
		// present.
		if(Config.heaterTimesUseSeconds && timeToOffSeconds != -1) {
			if(lastWorkingMinutes != workingMinutes || lastTimeToOffMinutes != timeToOffMinutes || lastTimeToOffSeconds != timeToOffSeconds) {
				lastWorkingMinutes = workingMinutes;
				lastTimeToOffMinutes = timeToOffMinutes;
				lastTimeToOffSeconds = timeToOffSeconds;
				// The seconds counter is multiplied by 5. With 10 minutes worked, 20 to off and a
				// seconds value of 6: start = now − (600 s + (60−30) s) = now − 630 s, and end =
				// now + (19*60 s + 30 s) = now + 1170 s.
				startTimeMillis = nowTime - (60 * 1000 * workingMinutes +(60 - timeToOffSeconds * 5) * 1000);
				endTimeMillis = nowTime + (60 * 1000 * (timeToOffMinutes-1) + timeToOffSeconds*5 * 1000);
			}
		} else {
			if(lastWorkingMinutes != workingMinutes || lastTimeToOffMinutes != timeToOffMinutes) {
				lastWorkingMinutes = workingMinutes;
				lastTimeToOffMinutes = timeToOffMinutes;
				// With 10 minutes worked and 20 to off: start = now − 600 s and end = now + 1200
				// s, so the full run is 1800 s.
				startTimeMillis = nowTime - 60 * 1000 * workingMinutes;
				endTimeMillis = nowTime + 60 * 1000 * timeToOffMinutes;
			}
		}
    }
	/**
	 * Created in onResume and cancelled in onPause; it calls updateProgressBar once a second.
	 */
	Timer refreshTimer = null;
    /**
     * A value of -1 marks the counters as unknown, so the first update after a reset always
     * computes new times.
     */
    int lastWorkingMinutes = -1;
    int lastTimeToOffMinutes = -1;
    int lastTimeToOffSeconds = -1;	
	long startTimeMillis = 0;
	long endTimeMillis = 0;
    
	
	/**
	 * Asks the current provider to extend the heater run. The plus button is shown only while a
	 * time to off is known.
	 */
	void continueHeater() {
    	MainActivity.setLoadingMessage("continueHeaterWork");
    	ProfileMgr.getCurrentProvider().continueHeater();
    }
	/**
	 * Set when no end time is known, so the ring is drawn full instead of draining.
	 */
	boolean fullRing = false;
	
    /**
     * Called by the refresh timer and on state updates. It skips while a hold is running and posts
     * its drawing to the UI thread.
     */
    void updateProgressBar() {
    	if(pressTimer!=null)
    		return;
		getActivity().runOnUiThread(new Runnable() {					
			public void run() {
				if(fullRing) {
					heaterProgressBar.setProgress(128);
					return;
				}
				if(!isHeaterOn())
					heaterProgressBar.setProgress(0);
				else
					heaterProgressBar.setProgress(computeRemainingProgress());
			}
		});
    }
    
    
    /**
     * Returns an empty string when the device reports no engine temperature (-1).
     */
    String getEngineTemperatureText() {
		State serviceState = ProfileMgr.getCurrentProfile().getStateService();
		if(serviceState.getByte("engine_temperature") != -1)
			return  State.formatTemperature(serviceState.getByte("engine_temperature"));
		return "";
    }    
    /**
     * Seconds are passed only when the config shows them; -1 means the text uses minutes alone.
     */
    String getTimeToOffText() {    	
		return formatTimeText("heater_time_to_off", Config.showHeaterSeconds ? decodeSeconds(ProfileMgr.getCurrentProfile().getStateService2().getByte("heater_time_to_off_sec")) : -1, false);		
    }
    /**
     * Uses the same to-off seconds byte with invert set, so the seconds shown are 60 minus the
     * seconds left.
     */
    String getWorkingTimeText() {
		return formatTimeText("heater_working_time", Config.showHeaterSeconds ? decodeSeconds(ProfileMgr.getCurrentProfile().getStateService2().getByte("heater_time_to_off_sec")) : -1, true);    		
    }    
	/**
	 * Builds the hours, minutes and seconds text. With 3 minutes and a seconds value of 6, not
	 * inverted, secs is " 30 secs". If seconds after minutes are shown, mins drops to 2, giving "2
	 * mins 30 secs"; if not, the text is "2 mins".
	 */
	String formatTimeText(String name, int toOffSeconds, boolean invert)
	{
		State state2 = ProfileMgr.getCurrentProfile().getStateService2();
		int minutes = decodeCounter(state2.getByte(name));
		// Zero minutes and no seconds read as less than a minute.
		if(minutes == 0 && toOffSeconds == -1)
			return AppHelper.getStringResource("time_less_minute_text");
		
		int hours = minutes / 60;
		int mins = minutes % 60;
		String secs = "";
		if(toOffSeconds != -1) {
			if(invert)
				secs = " " + (60 - toOffSeconds*5) + " " + AppHelper.getStringResource("secs");
			else
				secs = " " + toOffSeconds*5 + " " + AppHelper.getStringResource("secs");
		}
		String timeText = secs;
		// With an hour or more, the seconds are dropped: 125 minutes gives "2 hours 5 mins".
		if(hours > 0)
			timeText = hours + " " + AppHelper.getStringResource("hours") + " " + mins + " " + AppHelper.getStringResource("mins");
		else if(mins > 0) {
			if(Config.showSecondsAfterMinutes) {
				// Taking one minute off matches updateHeaterTimes, whose end time also uses the
				// minutes minus one plus the seconds.
				if(!invert && toOffSeconds != -1)
					--mins;				
				timeText = mins + " " + AppHelper.getStringResource("mins") + timeText;
			}
			else if((!invert && toOffSeconds != -1 ? mins - 1 : mins) != 0) {
				if(!invert && toOffSeconds != -1)
					--mins;				
				timeText = mins + " " + AppHelper.getStringResource("mins");
			}			
		}
		return timeText;
	}
    /**
     * The byte -1 means absent and gives 0. Otherwise the byte is read as unsigned: bit 8 of the
     * sign-extended int is set only for negative bytes. For (byte)0x85, which is -123, the low
     * seven bits give 5, plus 128 makes 133.
     */
    private int decodeCounter(byte b) {
		if(b == -1)
			return 0;
		boolean b7IsSet = (b & 0x100) > 0;
		int value = b & 0x7F;
		if(b7IsSet)
			value += 128;
		return value;
    }

    // An absent seconds byte (0xFF) stays -1, so the times and texts use the minutes alone.
    private int decodeSeconds(byte b) {
		return b == -1 ? -1 : decodeCounter(b);
    }

    /**
     * The device reports -1 when it has no time to off.
     */
    boolean hasTimeToOff() {
    	return ProfileMgr.getCurrentProfile().getStateService2().getByte("heater_time_to_off").byteValue() != -1;
    }
    boolean hasEngineTemperature() {
    	return ProfileMgr.getCurrentProfile().getStateService().getByte("engine_temperature").byteValue() != -1;
    }
    /**
     * Value 3 of the heater byte means running, the same test updateHeaterState uses; a profile
     * must be loaded.
     */
    boolean isHeaterOn() {
    	return ProfileMgr.getCurrentProfile().getStateService().getByte("automatic_heater_start").byteValue() == 3;
    }
    /**
     * Zeroing both times makes computeRemainingProgress return 0 until the next state update sets
     * new times.
     */
    void resetHeaterTimes() {
    	lastWorkingMinutes = -1;
    	lastTimeToOffMinutes = -1;
    	startTimeMillis = 0;
    	endTimeMillis = 0;
	}   
    /**
     * Must run on the UI thread, since it sets views. It first syncs the profile's
     * heater-availability flag with the service state and saves it outside demo mode. It then
     * shows the button unless the flag is 1, and fills the timer section from whatever data the
     * device reports. It returns at once when SMS control is on.
     */
    private void updateHeaterState(StateSystem state) {
        if(Prefs.isSmsEnabled()) {
        	return;
        }	    	
		State systemState = ProfileMgr.getCurrentProfile().getStateSystem();
		byte ignition =  systemState.getByte("ignition"); 
		StateService serviceState = ProfileMgr.getCurrentProfile().getStateService();
		byte engine = serviceState.getByte("automatic_engine_start");
		boolean engineAutoEnabled = serviceState.isAutomaticEngineEnabled();
		StateService stateService = ProfileMgr.getCurrentProfile().getStateService();
		byte heater = stateService.getByte("automatic_heater_start");
		// A heater byte of -1 leaves the flag untouched. A first report moves it from 0 to 1 when
		// the automatic heater is not enabled, or to 2 when it is.
		if(ProfileMgr.getCurrentProfile().getIsHeaterAvailable() == 0 && heater != -1) {
			if(!stateService.isAutomaticHeaterEnabled()) {
				ProfileMgr.getCurrentProfile().setIsHeaterAvailable(1);				
			} else {
				ProfileMgr.getCurrentProfile().setIsHeaterAvailable(2);				
			}
			if(!AppHelper.isDemoMode())
				ProfileMgr.saveProfile(ProfileMgr.getCurrentProfile());
		}
		else
			if(heater != -1) {
				// After that, the flag only moves between 1 and 2 when the enabled state changes,
				// so the profile is saved only on a change.
				if(!stateService.isAutomaticHeaterEnabled() && ProfileMgr.getCurrentProfile().getIsHeaterAvailable() == 2) {
					ProfileMgr.getCurrentProfile().setIsHeaterAvailable(1);				
					if(!AppHelper.isDemoMode())
						ProfileMgr.saveProfile(ProfileMgr.getCurrentProfile());
				} else
					if(stateService.isAutomaticHeaterEnabled() && ProfileMgr.getCurrentProfile().getIsHeaterAvailable() == 1) {
						ProfileMgr.getCurrentProfile().setIsHeaterAvailable(2);				
						if(!AppHelper.isDemoMode())
							ProfileMgr.saveProfile(ProfileMgr.getCurrentProfile());
					}				
			}
		if(ProfileMgr.getCurrentProfile().getIsHeaterAvailable() != 1){
			heaterButton.setVisibility(View.VISIBLE);
			// getResources throws when the fragment has no context, so this first read also works
			// as a check: on failure the rest of the update is skipped.
			try {
				heaterSensorsText.setText(getResources().getString(R.string.main_heater));
				} 
			catch (Exception e){				
				return;
			}
			
			// When the heater is running, the button shows as selected and its caption offers to
			// switch it off.
			if(heater == 3) {
				heaterButton.setSelected(true);
				heaterButton.setEnabled(true);
				heaterSensorsText.setText(getResources().getString(R.string.main_button_heater_off));
			}
			else{
				heaterButton.setSelected(false);
				heaterButton.setEnabled(true);
				heaterSensorsText.setText(getResources().getString(R.string.main_button_heater_on));
			}
		}
		State availState = ProfileMgr.getCurrentProfile().getStateService();
		if(availState.getByte("automatic_heater_start").byteValue() == 0x7 || availState.getByte("automatic_heater_start").byteValue() == 0x7) {
		}
		else {
			// In order of preference, the timer section shows the time to off with the plus
			// button, the engine temperature, or the time worked. The last two fill the ring,
			// since no end time is known for them.
			boolean heaterOn = availState.getByte("automatic_heater_start").byteValue() == 0x3;
			if (heaterOn) {
				if (hasTimeToOff()) {
					fullRing = false;
					heaterTimerCaptionText.setText(getResources().getString(R.string.main_button_timer_text));
					heaterTimerText.setText(getTimeToOffText());
					updateHeaterTimes();
					updateProgressBar();
					heaterTimerSection.setVisibility(View.VISIBLE);
					heaterPlusButton.setVisibility(View.VISIBLE);
				} else if (hasEngineTemperature()) {
					fullRing = true;
					heaterTimerCaptionText.setText(getResources().getString(R.string.ENGINE_TEMP));
					heaterTimerText.setText(getEngineTemperatureText());
					updateHeaterTimes();
					updateProgressBar();
					heaterTimerSection.setVisibility(View.VISIBLE);
					heaterPlusButton.setVisibility(View.INVISIBLE);
				} else {
					fullRing = true;
					heaterTimerCaptionText.setText(getResources().getString(R.string.main_button_heater_time_spent_text));
					heaterTimerText.setText(getWorkingTimeText());
					heaterTimerSection.setVisibility(View.VISIBLE);
					heaterPlusButton.setVisibility(View.INVISIBLE);
				}
			} else {
				// With the heater off, the timer section and the plus button are hidden.
				fullRing = false;
				heaterTimerSection.setVisibility(View.INVISIBLE);
				heaterPlusButton.setVisibility(View.INVISIBLE);
			}
		}
	}
    ImageView followArrow;
    /**
     * Returns the cached view, after refreshing the state, when one is set. Otherwise it inflates
     * the layout, wires the views, places the info panel fragment and sets up the sliding panel.
     */
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
    	if(cachedView != null) {
	    	if(ProfileMgr.getCurrentProfile() != null) 		
				updateHeaterState(ProfileMgr.getCurrentProfile().getStateSystem());
	    	return cachedView;
    	}
    	
		rootView = inflater.inflate(R.layout.button_main,null);

		initViews();
		// The car's state panel slides up over the buttons.
		getChildFragmentManager().beginTransaction().replace(R.id.infoPanelContainer, new InfoPanelFragment()).commit();
		followArrow = (ImageView) rootView.findViewById(R.id.follow);
		slidingLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
		// An ARGB colour: partly transparent black laid over the content the open panel covers.
		slidingLayout.setCoveredFadeColor(0x8C000000);
		slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {               
                // Fades the buttons as the panel rises: an offset of 0.25 leaves alpha 0.75, and a
                // fully open panel leaves 0.
                buttonsContainer.setAlpha(1 - slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
            	// Only real moves into the expanded or collapsed state turn the arrow; anchored or
            	// dragging states leave it as it is.
            	if(newState != previousState && PanelState.EXPANDED == newState)            		
		    		rotateArrowUp();
            	else 
            	if(newState != previousState && PanelState.COLLAPSED == newState)            		
		    		rotateArrowDown();
            }
        });
		// Restores the open-panel look when the panel was left open, since panelCollapsed is kept
		// across view re-creation.
		if(!panelCollapsed) {
			buttonsContainer.setAlpha(0);
			followArrow.setRotation(180);
		}
		
		return rootView;
    }
    
    void rotateArrowUp() {
    	// panelCollapsed is true while the arrow sits at 0° and false at 180°. Each guard keeps a
    	// repeated state change from animating twice.
    	if(!panelCollapsed)
    		return;
		// ObjectAnimator needs API 11. Below that, only the flag changes and the arrow does not
		// turn.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {  
			ObjectAnimator o;
			o = ObjectAnimator.ofFloat(followArrow, "rotation", 0, 180);
			o.setDuration(animationDuration);
			o.start();
		}
		panelCollapsed = false;
    }
    void rotateArrowDown() {
    	if(panelCollapsed)
    		return;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {  
			ObjectAnimator o;
			o = ObjectAnimator.ofFloat(followArrow, "rotation", 180, 0);
			o.setDuration(animationDuration);
			o.start();
		}
		panelCollapsed = true;
    }
    /**
     * Returns true only when it closed an expanded or anchored panel. It returns false when there
     * is no layout yet or the panel is already down.
     */
    public boolean collapsePanel() {
    	if(slidingLayout == null)
    		return false;
    	if(slidingLayout.getPanelState() == PanelState.EXPANDED || slidingLayout.getPanelState() == PanelState.ANCHORED) {
    		slidingLayout.setPanelState(PanelState.COLLAPSED);
    		return true;
    	}
    	return false;
    }
    
    
    @Override
	public void onClick(View v)
	{
		// Any click clears the vibrate-on-alert flag.
		if(AppHelper.vibrateOnAlert)
			AppHelper.vibrateOnAlert = false;
        // A click toggles the heater by the current state, 3 meaning running, with no hold needed,
        // unless SMS control is on.
        if(v.getId()==R.id.mainHeater)
        {
            if(Prefs.isSmsEnabled()) {        
                new DialogHotter(getActivity()).show(getFragmentManager(), "hotter");;
                return;
            }    		
    		MainActivity.setLoadingMessage("automatic_heater_start");
			State serviceState = ProfileMgr.getCurrentProfile().getStateService();
    		if(serviceState.getByte("automatic_heater_start").byteValue() != 3)
    			ProfileMgr.getCurrentProvider().startHeater();
    		else
    			ProfileMgr.getCurrentProvider().stopHeater();
        }
    }
    
    
    public void onPause() 
    {    	  
        //取消注册广播    	  
        if(heaterReceiver!=null)  
        {  
            // The receiver must be unregistered with the same application-context manager it was
            // registered with in onResume.
            LocalBroadcastManager.getInstance(GhostApp.getAppContext()).unregisterReceiver(heaterReceiver);  
        }  
        
        // Stopping the refresh timer keeps redraws from being posted while the fragment is paused.
        refreshTimer.cancel();
        refreshTimer = null;    		  
    	
        super.onPause();              
    }    
    
    public void onResume()
    {
    	//注册广播
        IntentFilter filter = new IntentFilter();    	
        filter.addAction(BCTags.uiIntentAction);
        LocalBroadcastManager.getInstance(GhostApp.getAppContext()).registerReceiver(heaterReceiver,filter);  
        ProfileMgr.getCurrentProfile();
        // Cancels any timer left over, so only one refresh timer runs at a time.
        if(refreshTimer!=null) {
        	 refreshTimer.cancel();
        	 refreshTimer = null;
        }
        	refreshTimer = new Timer();
        	// The first redraw comes after one second, then once a second; each tick posts to the
        	// UI thread through updateProgressBar.
        	refreshTimer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					updateProgressBar();			
				}
			}, 1000, 1000);
        super.onResume();   	  
    }    
    
    /**
     * Returns the share of the run still left on the 0–128 scale. With start = now − 600 s and end
     * = now + 1200 s, the total is 1800 s and 1200 s remain, so 1200*128/1800 = 85. When start and
     * end are equal, as after resetHeaterTimes, it returns 0 instead of dividing by zero.
     */
    int computeRemainingProgress() {
    	long nowTime = System.currentTimeMillis();
    	long endMillis = endTimeMillis;
    	long totalTime = endMillis - startTimeMillis;
    	long endTime = endMillis - nowTime;
    	if(totalTime == 0)
    		return 0;
    	
    	return (int) (endTime * 128L / totalTime);
    }

    public void onStop() {
    	super.onStop();
    }
}
