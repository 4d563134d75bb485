/*
 * Four-digit password screen: a hidden EditText takes the keystrokes, and each digit appears as an
 * asterisk in one of four boxes. onTextChanged keeps password and digitCount in step. On the
 * fourth digit it checks the entry against Prefs and either calls the activity's resetAuth or
 * clears the boxes and shows an error. onResume forces the soft keyboard visible and onPause
 * forces it hidden, each also notifying MainActivity. Tapping the layout shows the keyboard again.
 */
package ru.dalrovel.ghost.tabs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.utils.Prefs;
import ru.tecel.fancontrol.R;

public class EnterPassFragment extends BaseFragment implements View.OnClickListener, TextWatcher {

	/**
	 * Digits entered so far; always as long as digitCount, which also picks the next box.
	 */
	String password;
	int digitCount = 0;
	RelativeLayout parentLayout;
	EditText passwordInput;
	InputMethodManager inputMethodManager;

	private void hidePasswordError() {
		View error = parentLayout.findViewById(R.id.passwordSetError);
		if (error != null) {
			error.setVisibility(View.INVISIBLE);
		}
	}

	private void showPasswordTitle() {
		TextView tv = (TextView) parentLayout.findViewById(R.id.passwordSetName);
		if (tv != null) {
			tv.setText(getActivity().getResources().getString(R.string.main_enter_password));
		}
	}

	/**
	 * Clears password and digitCount together so the next digit goes into the first box. The
	 * EditText's own text is not cleared.
	 */
	private void resetPassword(boolean showError) {
		TextView tv = (TextView) parentLayout.findViewById(R.id.passwordSetName);

		if (showError) {
			showPasswordError();
		}

		password = "";
		digitCount = 0;

		TextView digit = (TextView) parentLayout.findViewById(R.id.digit1);
		if (digit != null) {
			digit.setText("");
		}

		digit = (TextView) parentLayout.findViewById(R.id.digit2);
		if (digit != null) {
			digit.setText("");
		}

		digit = (TextView) parentLayout.findViewById(R.id.digit3);
		if (digit != null) {
			digit.setText("");
		}

		digit = (TextView) parentLayout.findViewById(R.id.digit4);
		if (digit != null) {
			digit.setText("");
		}
	}

	private void showPasswordError() {
		View error = parentLayout.findViewById(R.id.passwordSetError);
		if (error != null) {
			TextView tv = (TextView) error;
			tv.setText(R.string.settings_password_set_bad_pass);
			error.setVisibility(View.VISIBLE);
		}
	}

	public void onClick(View v) {
		if (inputMethodManager != null && passwordInput != null) {
			inputMethodManager.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.settings_password_set, null);

		parentLayout = (RelativeLayout) view.findViewById(R.id.parentLayout);

		if (parentLayout != null) {
			parentLayout.setOnClickListener(this);
		}

		showPasswordTitle();

		resetPassword(false);

		passwordInput = (EditText) view.findViewById(R.id.fake);
		if (passwordInput != null) {
			passwordInput.addTextChangedListener(this);
		}

		// mainActivity comes from BaseFragment and must be set before the view is created.
		inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

		return view;
	}

	@Override
	public void onPause() {
		// The keyboard is hidden and the window set to keep it hidden, so it does not stay open on
		// the next screen.
		MainActivity.onKeyboardHidden();

		if (inputMethodManager != null && passwordInput != null) {
			inputMethodManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
		}

		mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		super.onPause();
	}

	@Override
	public void onResume() {
		MainActivity.onKeyboardShown();

		if (inputMethodManager != null && passwordInput != null) {
			inputMethodManager.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
		}
		// ALWAYS_VISIBLE keeps the keyboard up while this screen is resumed.
		mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		super.onResume();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// count > before means text was added, count < before means text was removed, and an
		// equal-length replacement is ignored. Only the last character is read, so pasting several
		// characters at once records just the final one.
		if (count > before) {
			// symbol added
			char lastCharacter = s.charAt(s.length() - 1);
			// Non-digits are ignored and do not advance digitCount. digitCount 0 to 3 maps to
			// boxes digit1 to digit4; for example, after "12" digitCount is 2, so the next digit
			// fills digit3.
			if (parentLayout != null && lastCharacter >= '0' && lastCharacter <= '9') {
				// handle symbol
				final TextView digit = digitCount == 3 ? (TextView) parentLayout.findViewById(R.id.digit4)
						: digitCount == 2 ? (TextView) parentLayout.findViewById(R.id.digit3)
						: digitCount == 1 ? (TextView) parentLayout.findViewById(R.id.digit2)
						: (TextView) parentLayout.findViewById(R.id.digit1);

				password += String.valueOf(lastCharacter);
				digit.setText("*");
				digitCount++;

				hidePasswordError();

				if (digitCount == 4) {
					// A mismatch, or no current profile, clears all four boxes and shows the
					// error; only an exact match calls resetAuth.
					if (ProfileMgr.getCurrentProfile() == null || (password.compareTo(Prefs.getPassword()) != 0)) {
						resetPassword(true);
					} else {
						mainActivity.resetAuth();
					}
				}
			}
		} else if (count < before) {
			// symbol deleted; after a reset the field may still hold digits that are no longer
			// counted
			if (parentLayout != null && digitCount > 0) {
				// Clears the box of the last counted digit: with digitCount 3, digit3 is blanked
				// and the count drops to 2.
				final TextView digit = digitCount == 4 ? (TextView) parentLayout.findViewById(R.id.digit4)
						: digitCount == 3 ? (TextView) parentLayout.findViewById(R.id.digit3)
						: digitCount == 2 ? (TextView) parentLayout.findViewById(R.id.digit2)
						: (TextView) parentLayout.findViewById(R.id.digit1);

				// The guard keeps substring from getting a negative end index.
				if (password.length() > 0) {
					password = password.substring(0, password.length() - 1);
				}

				digit.setText("");
				digitCount--;
			}
		}
	}
}
