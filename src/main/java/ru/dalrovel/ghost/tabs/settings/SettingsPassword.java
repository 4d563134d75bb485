/*
 * Lets the user turn the app password on or off and open the screen that creates or changes it.
 * Unchecking clears the stored password. Checking enables protection only if a password is already
 * stored; otherwise the click opens SettingsPasswordSet to create one. onResume re-reads Prefs so
 * the checkbox matches whatever that screen saved.
 */
package ru.dalrovel.ghost.tabs.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.tabs.BaseFragment;
import ru.dalrovel.ghost.utils.Prefs;
import ru.tecel.fancontrol.R;

public class SettingsPassword extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    CheckBox askCheckbox;
    LinearLayout changeLayout;
    TextView changeName;


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Turning protection off erases the stored password as well as the flag, so turning it
        // back on goes through creating a new one.
        if (!isChecked) {
            Prefs.setPass(false);
            Prefs.setPassword("");
        } else {

            // With no stored password the flag stays false here; SettingsPasswordSet sets it once
            // a code is saved.
            if (Prefs.getPassword() != null && Prefs.getPassword().trim().length() > 0) {
                Prefs.setPass(true);
            }
        }

        // The change row is made unclickable and greyed out with 153,153,153 while protection is
        // off.
        changeLayout.setClickable(isChecked);
        if (isChecked) {
            changeName.setTextColor(Color.BLACK);
        } else {
            changeName.setTextColor(Color.rgb(153, 153, 153));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = View.inflate(getActivity(), R.layout.settings_password, null);

        askCheckbox = (CheckBox) view.findViewById(R.id.passwordAskCheckbox);
        changeLayout = (LinearLayout) view.findViewById(R.id.passwordChangeLayout);
        changeName = (TextView) view.findViewById(R.id.passwordChangeName);
        if (askCheckbox != null && changeLayout != null) {

            // State is applied before the listeners are attached, so restoring it does not write
            // to Prefs.
            askCheckbox.setChecked(Prefs.isPass());
            if (Prefs.isPass()) {
                changeName.setTextColor(Color.BLACK);
            } else {
                changeName.setTextColor(Color.rgb(153, 153, 153));
            }
            askCheckbox.setOnClickListener(this);
            askCheckbox.setOnCheckedChangeListener(this);
            changeLayout.setOnClickListener(this);
        }

        return view;
    }


    @Override
    public void onClick(View v) {
        if (v == changeLayout && askCheckbox != null && askCheckbox.isChecked()) {
            BaseFragment fragment = new SettingsPasswordSet();
            openFragment(fragment);
            // The title depends on whether a non-blank password is stored: edit if one is, create
            // if not.
            if (Prefs.getPassword() != null && Prefs.getPassword().trim().length() > 0) {
                mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_password_settings_edit));
            } else {
                mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_password_settings_create));
            }
        } else if (v == askCheckbox) {

            // CompoundButton toggles its state before the click listener runs, so isChecked is
            // already the new state. Only turning protection on opens the set screen.
            if (askCheckbox.isChecked()) {
                BaseFragment fragment = new SettingsPasswordSet();
                openFragment(fragment);
                ProfileMgr.getCurrentProfile();
                if (Prefs.getPassword() != null && Prefs.getPassword().trim().length() > 0) {
                    mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_password_settings_edit));
                } else {
                    mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.window_password_settings_create));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (askCheckbox != null) {
            // If the set screen was left without saving, isPass is still false and this unchecks
            // the box. Through onCheckedChanged, that greys the change row out again.
            askCheckbox.setChecked(Prefs.isPass());
        }
    }

}
