/*
 * Runs a four-digit PIN entry screen that either creates a password (enter, repeat) or changes one
 * (current, new, repeat). Keystrokes arrive through a hidden EditText whose TextWatcher fills four
 * masked digit cells. step, digitCount, enteredCode and confirmCode hold the progress, and each
 * fourth digit advances the step, shows an error through resetInput, or saves. onCreateView fixes
 * the flow by checking whether a non-blank password is stored. onResume forces the soft keyboard
 * up and onPause hides it again.
 */
package ru.dalrovel.ghost.tabs.settings;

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

import ru.dalrovel.ghost.tabs.BaseFragment;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.Prefs;
import ru.tecel.fancontrol.R;

public class SettingsPasswordSet extends BaseFragment implements View.OnClickListener, TextWatcher {

    /**
     * Position in the flow: 0 to 1 when creating, 0 to 2 when changing.
     */
    int step;
    /**
     * Number of digits shown in the current four-cell row, from 0 to 4; resetInput sets it back to
     * 0.
     */
    int digitCount;
    /**
     * Collects the new code; in the change flow it first collects the current code typed at step
     * 0.
     */
    String enteredCode;
    String confirmCode;

    EditText fakeInput;
    InputMethodManager inputMethodManager;
    /**
     * Defaults to false, meaning the change flow, unless onCreateView finds no stored password.
     */
    boolean creatingPassword;

    RelativeLayout parentLayout;

    private void hideError() {
        View errorLayout = parentLayout.findViewById(R.id.passwordSetError);
        if (errorLayout != null) {
            errorLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Creating: step 0 asks for a new password and later steps ask for the repeat. Changing: step
     * 0 asks for the current password, step 1 for the new one and step 2 for the repeat.
     */
    private void updateTitle() {

        TextView passwordSetName = (TextView) parentLayout.findViewById(R.id.passwordSetName);

        if (passwordSetName != null) {

            if (creatingPassword) {
                if (step == 0) {
                    passwordSetName.setText(getActivity().getResources().getString(R.string.settings_password_set_new_password));
                } else {
                    passwordSetName.setText(getActivity().getResources().getString(R.string.settings_password_set_repeat_password));
                }
            } else {
                if (step == 0) {
                    passwordSetName.setText(getActivity().getResources().getString(R.string.settings_password_set_current_password));
                } else if (step == 1) {
                    passwordSetName.setText(getActivity().getResources().getString(R.string.settings_password_set_new_password));
                } else {
                    passwordSetName.setText(getActivity().getResources().getString(R.string.settings_password_set_repeat_password));
                }
            }
        }
    }

    /**
     * reset starts over from step 0. wrongEntry handles a wrong entry: show the error, step back one
     * and clear both codes. For example, a mismatch at change-flow step 2 returns to step 1 to
     * type the new code again. A wrong current code at step 0 stays at 0.
     */
    private void resetInput(boolean reset, boolean wrongEntry, boolean bad) {

        TextView passwordSetName = (TextView) parentLayout.findViewById(R.id.passwordSetName);

        // сброс сразу после открытия окна
        if (reset) {
            step = 0;
            enteredCode = "";
            confirmCode = "";
            updateTitle();
        } else if (wrongEntry) {
			// ошибка при вводе
            showError(bad);
            if (step > 0) {
                step--;
            }
            enteredCode = "";
            confirmCode = "";
            updateTitle();
        }
        // Parsed as (!creatingPassword && step == 1) || step == 0. enteredCode is cleared whenever
        // the next entry starts it afresh: at step 0, or at change-flow step 1 after the current
        // code matched. At creating step 1 the first code is kept so the repeat can be compared
        // with it.
        if (!creatingPassword && step == 1 || step == 0) {
            enteredCode = "";
        }

        // Only the counter and the four cells are cleared; the hidden EditText keeps its text,
        // because typing is tracked by change counts, not by the field's content.
        digitCount = 0;
        // сброс заполнения
        TextView digit1 = (TextView) parentLayout.findViewById(R.id.digit1);
        if (digit1 != null) {
            digit1.setText("");

        }
        TextView digit2 = (TextView) parentLayout.findViewById(R.id.digit2);
        if (digit2 != null) {
            digit2.setText("");

        }
        TextView digit3 = (TextView) parentLayout.findViewById(R.id.digit3);
        if (digit3 != null) {
            digit3.setText("");

        }
        TextView digit4 = (TextView) parentLayout.findViewById(R.id.digit4);
        if (digit4 != null) {
            digit4.setText("");

        }


    }

    /**
     * bad selects the wrong-password text; otherwise the mismatch text is shown.
     */
    private void showError(boolean bad) {
        TextView errorName = (TextView) parentLayout.findViewById(R.id.passwordSetError);
        if (errorName != null) {

            if (bad) {
                errorName.setText(R.string.settings_password_set_bad_pass);
            } else {
                errorName.setText(R.string.settings_password_set_not_equal);
            }
            errorName.setVisibility(View.VISIBLE);
        }
    }

    private void savePassword() {
        // By the time this runs, confirmCode has just been found equal to enteredCode.
        Prefs.setPassword(confirmCode);
        Prefs.setPass(true);
        mainActivity.onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = View.inflate(getActivity(), R.layout.settings_password_set, null);

        // A null or whitespace-only stored password selects the creating flow.
        if (Prefs.getPassword() == null || (Prefs.getPassword() != null && Prefs.getPassword().trim().length() == 0)) {
            creatingPassword = true;
        }


        parentLayout = (RelativeLayout) view.findViewById(R.id.parentLayout);
        if (parentLayout != null) {
            parentLayout.setOnClickListener(this);
        }

        // Must run after parentLayout is found, because resetInput looks up the title and digit
        // cells through it.
        resetInput(true, false, false);

        fakeInput = (EditText) view.findViewById(R.id.fake);
        if (fakeInput != null) {
            fakeInput.addTextChangedListener(this);
        }

        // Kept for onClick, onResume and onPause, which show and hide the keyboard for the hidden
        // input.
        inputMethodManager = (InputMethodManager) (mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE));
        return view;
    }


    @Override
    public void onClick(View v) {
        // Tapping anywhere on the layout brings the keyboard back if it was dismissed.
        if (inputMethodManager != null && fakeInput != null) {
            inputMethodManager.showSoftInput(fakeInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onPause() {

        MainActivity.onKeyboardHidden();

        if (inputMethodManager != null && fakeInput != null) {
            inputMethodManager.hideSoftInputFromWindow(fakeInput.getWindowToken(), 0);
        }
        // ALWAYS_HIDDEN undoes the ALWAYS_VISIBLE mode set in onResume, so the keyboard does not
        // stay forced open on the next screen.
        mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onPause();
    }

    @Override
    public void onResume() {

        MainActivity.onKeyboardShown();

        if (inputMethodManager != null && fakeInput != null) {
            inputMethodManager.showSoftInput(fakeInput, InputMethodManager.SHOW_IMPLICIT);
        }
        mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        super.onResume();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // A larger count than before means text was added. Only the last character is read, so
        // each change adds at most one digit. Further input is ignored once four digits are in,
        // until the row is reset.
        if (count > before && digitCount < 4) {

            char ch = s.charAt(s.length() - 1);

            // Non-digit characters are dropped without touching the counters or codes.
            if (parentLayout != null && ch >= '0' && ch <= '9') {
                TextView digitName = null;
                // The count before the increment picks the cell: 0 fills digit1 and 3 fills
                // digit4.
                if (digitCount == 3) {
                    digitName = (TextView) parentLayout.findViewById(R.id.digit4);
                } else if (digitCount == 2) {
                    digitName = (TextView) parentLayout.findViewById(R.id.digit3);
                } else if (digitCount == 1) {
                    digitName = (TextView) parentLayout.findViewById(R.id.digit2);
                } else {
                    digitName = (TextView) parentLayout.findViewById(R.id.digit1);
                }

                // The target code depends on flow and step. enteredCode takes digits at creating
                // step 0 and change steps 0 and 1. confirmCode takes the repeat at creating step 1
                // and change step 2.
                if (step == 0 || (step == 1 && !creatingPassword)) {     // ввод пароля
                    enteredCode += String.valueOf(ch);
                } else if (step == 1 || (step == 2 && !creatingPassword)) {// повтор пароля
                    confirmCode += String.valueOf(ch);
                }

                digitName.setText("*");
                digitCount++;
                hideError();

                // Creating flow: a fourth digit at step 0 moves to the repeat and keeps
                // enteredCode. At step 1 the password is saved if both codes match; otherwise
                // resetInput steps back to 0 and clears both codes.
                if (digitCount == 4 && creatingPassword) {
                    if (step == 0) {
                        step++;
                        updateTitle();
                        resetInput(false, false, false);
                    } else if (step == 1) {
                        if (enteredCode.compareTo(confirmCode) == 0) {
                            savePassword();
                        } else {
                            resetInput(false, true, false);
                        }
                    }
                } else if (digitCount == 4) {
                    if (step == 0) {
                        // The current code is compared with the stored one. A wrong code shows the
                        // bad-password error and stays at step 0.
                        if ((Prefs.getPassword() != null && enteredCode.compareTo(Prefs.getPassword()) == 0)) {
                            step++;
                            updateTitle();
                            resetInput(false, false, false);
                        } else {
                            resetInput(false, true, true);
                        }
                    } else if (step == 1) {
                        // Change-flow step 1 only records the new code; the comparison happens at
                        // step 2.
                        step++;
                        updateTitle();
                        resetInput(false, false, false);
                    } else if (step == 2) {
                        if (enteredCode.compareTo(confirmCode) == 0) {
                            savePassword();
                        } else {
                            resetInput(false, true, false);
                        }
                    }
                }
            }

        } else if (count < before && digitCount > 0) {
            // A smaller count is treated as one backspace: the last filled cell is cleared and one
            // character is dropped from the code being typed. For example, with digitCount 3,
            // digit3 is cleared and the count falls to 2.
            if (parentLayout != null) {
                TextView digitName = null;
                if (digitCount == 4) {
                    digitName = (TextView) parentLayout.findViewById(R.id.digit4);
                } else if (digitCount == 3) {
                    digitName = (TextView) parentLayout.findViewById(R.id.digit3);
                } else if (digitCount == 2) {
                    digitName = (TextView) parentLayout.findViewById(R.id.digit2);
                } else {
                    digitName = (TextView) parentLayout.findViewById(R.id.digit1);
                }

                if (step == 0 || (step == 1 && !creatingPassword)) {     // ввод пароля
                    enteredCode = enteredCode.substring(0, enteredCode.length() - 1);
                } else if (step == 1 || (step == 2 && !creatingPassword)) {// повтор пароля
                    confirmCode = confirmCode.substring(0, confirmCode.length() - 1);
                }

                digitName.setText("");
                digitCount--;
            }

        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
