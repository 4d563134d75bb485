/*
 * Collects a numeric code of four digits and uses it to switch a service mode on or off. Digits
 * are typed into a hidden EditText, and each change is shown as asterisks in four digit views.
 * When the mode is being enabled, Send opens a confirmation dialog that shows the auto-off
 * distance, and its link opens a distance picker. The picker stores its choice in the static
 * distanceMode and reopens a new confirmation, so the two dialogs take turns until one of them is
 * confirmed or cancelled. Disabling sends the request at once with distance 0, and the result
 * listener closes the screen when the reply is 0.
 */
package ru.dalrovel.ghost.tabs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.utils.Listener;
import ru.tecel.fancontrol.R;

public class EnterPukCodeFragment extends BaseFragment implements OnClickListener, TextWatcher{

	/**
	 * Direction fixed at construction: true turns the mode on and goes through the confirmation
	 * dialog.
	 */
	final boolean enabled;
	/**
	 * Integer parsed from the first four or fewer typed digits; this is what Send passes on as the
	 * code.
	 */
	int codeValue;
	EditText fakeInput;
	InputMethodManager imm;
	RelativeLayout parentLayout;
	Button sendButton, cancelButton;
	/**
	 * enteredCode and digitCount move together; digitCount can go past 4 when extra digits are
	 * typed.
	 */
	String enteredCode;
	int digitCount;
	
	/**
	 * Static, so a distance picked in the dialog outlives the fragment; -1 means nothing has been
	 * picked yet.
	 */
	static int distanceMode = -1; //0,1,2,3
	
	/**
	 * Prefers the cached choice and otherwise reads the profile's stored byte. Only the fallback
	 * to 2 is cached, so a profile value is read again on every call.
	 */
	static int getDistanceMode()
	{
		int currentMode = distanceMode;
		
		if(currentMode==-1)
		currentMode = ProfileMgr.getCurrentProfile().getStateSystem2().getByte("VALET_DISTANCE_OFF").byteValue();
		if(currentMode==-1)
		{
			distanceMode = currentMode = 2;
		}
		return currentMode;
	}
	
	/**
	 * Mode 0 gives null, which the confirmation dialog shows as never-off text. Modes 1, 2 and 3
	 * give the 5, 10 and 20 km strings, and any other value also shows 5 km.
	 */
	static String getDistanceLabel()
	{
		String res = "";
		switch(getDistanceMode())
		{
			case 0	:	return null;
			case 1	:	res = MainActivity.instance.getResources().getString(R.string.text_5_km); break;
			case 2	:	res = MainActivity.instance.getResources().getString(R.string.text_10_km); break;
			case 3	:	res = MainActivity.instance.getResources().getString(R.string.text_20_km); break;		
			default	:	res = MainActivity.instance.getResources().getString(R.string.text_5_km); break;
		}
		return res;
	}
	
	/**
	 * Closes the screen only on result 0; any other result leaves it open and still returns true.
	 */
	Listener resultListener = new Listener() {			
		@Override
		public boolean onResult(int result) {
			if(result==0)
			MainActivity.closePukCodeScreen();			
			return true;
		}
	};
	
	
    /**
     * 
     * @param enable - true - для включения, false в ином случае
     */
	EnterPukCodeFragment(boolean enable)
	{
		enabled = enable;		
	}

	/**
	 * Posted to the UI thread. Nothing happens when no fragment is current or this screen is
	 * already shown, so repeated taps don't stack copies.
	 */
	static void openEnterPukCode(final boolean enabled)
	{
		MainActivity.instance.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				if(MainActivity.instance.getCurrentFragment()!=null	&& MainActivity.instance.getCurrentFragment().getClass()!=EnterPukCodeFragment.class)
				{
		   			MainActivity.hideLoadingDialog();
		            MainActivity.instance.hideHeaderButtons();
		   			MainActivity.instance.showFragment(new EnterPukCodeFragment(enabled), true, true, true);
				}
			}
		});
	}
	
	private void showTitle()
	{
		TextView title = (TextView)parentLayout.findViewById(R.id.passwordSetName);
		if(title!=null)
		{
			title.setText(getActivity().getResources().getString(R.string.main_enter_password));
		}
	}

	private void hideError()
	{		
		View error = parentLayout.findViewById(R.id.passwordSetError);
		if(error!=null)
		error.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Clears the typed code and all four digit views; with showNotice the bad-password error is
	 * shown first.
	 */
	private void resetDigits(boolean showNotice) 
	{
		TextView name  = (TextView)parentLayout.findViewById(R.id.passwordSetName);
		if(showNotice)
		{
			showError();
		}
		enteredCode = "";
		digitCount = 0;
		TextView digit = (TextView)parentLayout.findViewById(R.id.digit1);
		if(digit!=null)
		digit.setText("");
		digit = (TextView)parentLayout.findViewById(R.id.digit2);
		if(digit!=null)
		digit.setText("");
		digit = (TextView)parentLayout.findViewById(R.id.digit3);
		if(digit!=null)
		digit.setText("");
		digit = (TextView)parentLayout.findViewById(R.id.digit4);
		if(digit!=null)
		digit.setText("");				
	}

	private void showError()
	{
		TextView error = (TextView)parentLayout.findViewById(R.id.passwordSetError);
		if(error!=null)
		{
			error.setText(R.string.settings_password_set_bad_pass);
			error.setVisibility(View.VISIBLE);
		}
	}	
	
    /**
     * Warning shown before entry: the positive button opens the entry screen in the same
     * direction, and the negative one only closes the dialog.
     */
    public static void showAttentionDialog(final boolean on)
    {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.instance);
    	View view = View.inflate(MainActivity.instance, R.layout.puk_attension_dialog, null);
        TextView text = (TextView)view.findViewById(R.id.dialogText);
        if(text!=null)
        text.setText(MainActivity.instance.getResources().getString(on ? R.string.enter_puk_code_text_on : R.string.enter_puk_code_text_off));
    	alertDialogBuilder.setTitle(R.string.attention)
    	.setView(view)
    	.setPositiveButton(R.string.enter_puk_code_button_text,new	DialogInterface.OnClickListener() {
    	@Override
    	public void onClick(DialogInterface dialog,int which) {
    		openEnterPukCode(on);
    		dialog.dismiss();
    	}
    	})
    	.setNegativeButton(R.string.it_ready,new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog,int id) {
    		dialog.dismiss();
    	}
    	});
    	AlertDialog alertDialog = alertDialogBuilder.create();
    	if(alertDialog!=null)
    	{
    		alertDialog.show();
    	}
    }
    
    /**
     * Builds the final confirmation. The code is passed on unchanged as the second argument to
     * setServiceModeWithCode. The distance mode is read again on click, so a choice made in the distance dialog
     * applies.
     */
    public static void showConfirmDialog(boolean enable, int code, final Listener listener)
    {
    	final boolean turnOn = enable;    	
    	final int codeValue = code;
    	
    	String text2label = "";
    	String text3label = "";
    	String link = "";
    	
    	
    	final AlertDialog alertDialog;
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.instance);
    	View view = View.inflate(MainActivity.instance, R.layout.puk_confirm_dialog, null);
    	
    	TextView text = (TextView)view.findViewById(R.id.dialogTextSwichOffTime);    	
        // A null label means distance mode 0, so the never-off sentence replaces the distance
        // text.
        String distanceLabel = getDistanceLabel();
        if(distanceLabel!=null)
        {
        	text2label = MainActivity.instance.getResources().getString(R.string.confirm_puk_code_text2);
        	text.setText(text2label+ " " + distanceLabel);
        }
        else
        {
        	text2label = MainActivity.instance.getResources().getString(R.string.confirm_puk_code_text_never_off);
        	text.setText(text2label);
        }

        text2label = MainActivity.instance.getResources().getString(R.string.confirm_puk_code_link_text1);
        text3label = MainActivity.instance.getResources().getString(R.string.confirm_puk_code_link_text2);
        link = text2label + " " + text3label;

        // Only the second string becomes the link: for a first part of 5 characters the span
        // starts at 6, just past the joining space.
        SpannableString ss = new SpannableString(link);
        ss.setSpan(new URLSpan(""), text2label.length()+1, text2label.length()+1+text3label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
    	alertDialogBuilder.setView(view).setPositiveButton(R.string.switch_on, 
    	new DialogInterface.OnClickListener() 
    	{
    	// Loading-status values, the same 2 and 1 the fragment passes when it turns the mode off
    	// directly.
    	private final byte CONFIG_MODE_ON = 2;
    	private final byte CONFIG_MODE_OFF = 1;		
		@Override
    	public void onClick(DialogInterface dialog,int which) {
			int mode = EnterPukCodeFragment.getDistanceMode();
	   		MainActivity.setLoadingStatus("modeService", turnOn ? CONFIG_MODE_ON : CONFIG_MODE_OFF);
    		// A distance is sent only when turning on; turning off always sends 0.
    		ProfileMgr.getCurrentProvider().setServiceModeWithCode(turnOn, codeValue, turnOn ? mode : 0, listener);
    		dialog.dismiss();
    	}
    	}).setNegativeButton(R.string.cancel,
    	new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog,int id) {
    		dialog.dismiss();
    	}
    	});
    	
    	alertDialog = alertDialogBuilder.create();
    	
        text = (TextView)view.findViewById(R.id.dialogTextLink);
        text.setText(ss);
        // Tapping the link closes this dialog and opens the distance picker, which builds a new
        // confirmation when it closes.
        text.setOnClickListener(new OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			showDistanceDialog(turnOn, codeValue, listener);
    			if(alertDialog!=null)
    			{
    				alertDialog.dismiss();
    			}
    		}
    	});
    	if(alertDialog!=null)
    	{
    		alertDialog.show();
    	}    	
    }
    
    static void showDistanceDialog(final boolean enable, final int code, final Listener listener)
    {
    	final RadioGroup radioGroup;
    	final int codeValue = code;
		final boolean on = enable;
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.instance);
    	View view = View.inflate(MainActivity.instance, R.layout.service_mode_distance_dialog_view, null);
    	radioGroup = (RadioGroup) view.findViewById(R.id.radioSelection);
        // Preselects the current mode; 0 and any unknown value check the never-off option.
        switch(getDistanceMode())
        {	        
        	case 1 :	radioGroup.check(R.id.radio5km); break;
        	case 2 :	radioGroup.check(R.id.radio10km); break;
        	case 3 :	radioGroup.check(R.id.radio20km); break;
        	case 0 :	//never deactivate
        	default	:	radioGroup.check(R.id.radioInfinit); break;    	
        }
    	alertDialogBuilder.setTitle(R.string.service_mode_distance_title)
    	.setView(view)
    	.setPositiveButton(R.string.it_ready,	new DialogInterface.OnClickListener() {
    	@Override
    	public void onClick(DialogInterface dialog,int which) {
    		// Maps the checked button back to a mode, and any unrecognised id becomes 0. Cancel
    		// leaves distanceMode as it was, and both buttons return to the confirmation.
    		switch(radioGroup.getCheckedRadioButtonId())
    		{
	    		case R.id.radio5km 	 : distanceMode = 1; break;
	    		case R.id.radio10km	 : distanceMode = 2; break;
	    		case R.id.radio20km  : distanceMode = 3; break;
	    		case R.id.radioInfinit  :
	    		default	:	distanceMode = 0; break;    		
    		}
    		showConfirmDialog(on, codeValue, listener);
    		dialog.dismiss();
    	}
    	})
    	.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog,int id) {
    		showConfirmDialog(on, codeValue,listener);
    		dialog.dismiss();
    	}
    	});
    	AlertDialog alertDialog = alertDialogBuilder.create();
    	if(alertDialog!=null)
    	{
    		alertDialog.show();
    	}
    }
    
	/**
	 * Tapping the screen brings the keyboard back, since digits only arrive through the hidden
	 * fakeInput.
	 */
	@Override
	public void onClick(View v) {		
		if(imm!=null)
		if(fakeInput!=null)
		imm.showSoftInput(fakeInput, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.enter_puk_code_view, null);

		parentLayout = (RelativeLayout)view.findViewById(R.id.parentLayout);
		if(parentLayout!=null)
		parentLayout.setOnClickListener(this);
		
		showTitle();
		
		// Called before the views are wired, so a new screen starts with an empty code and blank
		// digit views.
		resetDigits(false);
		
		fakeInput = (EditText) view.findViewById(R.id.fake);
		
		if(fakeInput!=null)
		fakeInput.addTextChangedListener(this);
		
		imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);	
		
		cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		if(cancelButton!=null)
		cancelButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				MainActivity.closePukCodeScreen();				
			}
		});
		
		sendButton = (Button) view.findViewById(R.id.btn_send);
		if(sendButton!=null)
		sendButton.setOnClickListener(	new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Turning on needs the distance confirmation. Turning off shows loading status 1
				// and sends at once with distance 0.
				if(enabled)
				{					
					showConfirmDialog(enabled, codeValue, resultListener);
				}
				else
				{
					MainActivity.setLoadingStatus("modeService", enabled ? (byte)2 : (byte)1);
					ProfileMgr.getCurrentProvider().setServiceModeWithCode(enabled, codeValue, 0, resultListener);
				}
			}
		});
		// Send stays disabled until exactly four digits are counted.
		sendButton.setEnabled(false);
		return view;
	}

	@Override
	public void onPause() {
		MainActivity.onKeyboardHidden();
		if(imm!=null)
		if(fakeInput!=null)
		imm.hideSoftInputFromWindow(fakeInput.getWindowToken(), 0);
		
		// Forcing the keyboard hidden keeps it from staying open on the next screen; onResume does
		// the reverse.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		super.onPause();
	}

	@Override
	public void onResume() {
		MainActivity.onKeyboardShown();
		if(imm!=null)
		if(fakeInput!=null)
		imm.showSoftInput(fakeInput, InputMethodManager.SHOW_IMPLICIT);
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		super.onResume();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Detects insertions against deletions by comparing count with before. Only the last character
	 * of the text is checked, so a non-digit changes nothing.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(count>before)
		{
			char ch = s.charAt(s.length()-1);
			if(parentLayout!=null)
			if(ch>='0' && ch<='9')
			{
				TextView  digit = null;
				// Picks the slot for the next asterisk; a count of 4 or more falls to the default
				// slot.
				switch(digitCount)
				{
					case 3 : digit = (TextView)parentLayout.findViewById(R.id.digit4);  break;
					case 2 : digit = (TextView)parentLayout.findViewById(R.id.digit3);  break;
					case 1 : digit = (TextView)parentLayout.findViewById(R.id.digit2);  break;
					case 0 :
					default : digit = (TextView)parentLayout.findViewById(R.id.digit1);  break;
				}    
				enteredCode += String.valueOf(ch);
	            digit.setText("*");
	            digitCount++;
	            // Leading zeros are dropped, for example "0042" gives 42. Digits past the fourth
	            // leave the value of the first four, which Send uses again once they are deleted.
	            if(digitCount<=4)
	            codeValue = Integer.parseInt(enteredCode);
	        	hideError();
				if(digitCount==4)
				{
					sendButton.setEnabled(true);
				}
				else
				{
					sendButton.setEnabled(false);
				}
			}			
		}
		else if(count<before)
		{
			// Only a counted digit can be taken back: a paste counted just its last digit.
			if(parentLayout!=null && digitCount>0)
			{
				  TextView  digit = null;
				  // Clears the slot of the last counted digit; counts above 4 reach the default
				  // branch, but the check below keeps digit1 untouched.
				  switch(digitCount)
				  {
				     case 4 : digit = (TextView)parentLayout.findViewById(R.id.digit4);  break;
				     case 3 : digit = (TextView)parentLayout.findViewById(R.id.digit3);  break;
				     case 2 : digit = (TextView)parentLayout.findViewById(R.id.digit2);  break;
				     case 1 :
				     default : digit = (TextView)parentLayout.findViewById(R.id.digit1);  break;				
				  } 
				  if(enteredCode.length()>0)
				  enteredCode = enteredCode.substring(0, enteredCode.length()-1);
				  // a fifth or later digit had no slot of its own
				  if(digitCount<=4)
				  digit.setText("");
				  digitCount--;
				  // Send stays enabled only when the count comes back to exactly four.
				  sendButton.setEnabled(digitCount==4);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

}
