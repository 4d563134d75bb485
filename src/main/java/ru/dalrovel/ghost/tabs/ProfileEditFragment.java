/*
 * Edits one stored profile's name, phone number, access code and default flag, or fills in a new
 * profile when no id argument is given. onCreateView looks up the profile and copies its fields
 * into the form. The save button copies the form into the name, phoneNumber and accessCode fields,
 * checks them and calls saveProfile, which writes them into the profile, stores it through
 * ProfileMgr, reloads the list and leaves the screen. A local broadcast receiver, registered only
 * between onStart and onStop, can also call saveProfile with auth and secure paths when a message
 * value of 1 arrives.
 */
package ru.dalrovel.ghost.tabs;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import util.log.Logger;

import ru.dalrovel.ghost.model.Profile;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.dalrovel.ghost.utils.ChoosePhoneNumber;
import ru.dalrovel.ghost.utils.DialHelper;
import ru.dalrovel.ghost.views.UnderlineEditText;
import ru.tecel.fancontrol.R;

public class ProfileEditFragment extends BaseFragment implements View.OnClickListener, ChoosePhoneNumber.ChoosePhoneNumberListener {

    /**
     * The profile being edited; saveProfile replaces it with whatever ProfileMgr.saveProfile
     * returns.
     */
    private Profile profile;
    private TextView nameView;
    private TextView numberView;
    private TextView codeView;
    private CheckBox defaultCheckBox;
    private ProgressDialog progressDialog;

    /**
     * Form values captured by the save click and written into the profile by saveProfile, so they
     * hold whatever the last save click read.
     */
    String name;
    String phoneNumber;
    String accessCode;

    /**
     * The id travels in the arguments bundle under "profileId"; onCreateView uses the presence of
     * that key to choose between editing an existing profile and creating a new one.
     */
    public static ProfileEditFragment newInstance(int profileId) {
        ProfileEditFragment f = new ProfileEditFragment();

        Bundle args = new Bundle();
        args.putInt("profileId", profileId);
        f.setArguments(args);

        return f;
    }

    /**
     * A null path leaves the profile's stored path unchanged, so the save button's call with
     * (null, null) keeps any paths set earlier.
     */
    private void saveProfile(String authPath, String securePath){
        if (authPath != null)
            profile.setAuthPath(authPath);
        if(securePath != null)
            profile.setSecurePath(securePath);
        profile.setName(name);
        profile.setPhoneNumber(phoneNumber);
        profile.setAccessCode(accessCode);

        // When the box is checked, the existing default flags are cleared before this profile's
        // flag is set below.
        if(defaultCheckBox.isChecked()) {
            ProfileMgr.clearDefaultFlags();
        }

        // The flag is written unless this profile is already the default and the box is unchecked.
        // For example, on the current default with the box cleared, both sides are false, so
        // setIsDefault is skipped and the profile keeps its flag.
        if (ProfileMgr.getDefaultProfile() != profile || defaultCheckBox.isChecked()) {
            profile.setIsDefault(defaultCheckBox.isChecked());
        }

        // After storing, the list is reloaded from the view's context before going back, so the
        // previous screen rebuilds from fresh data.
        profile = ProfileMgr.saveProfile(profile);
        ProfileMgr.loadProfiles(getView().getContext());
        getActivity().onBackPressed();
    }

    private BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as -1; only the value 1 is acted on and every other value is
            // ignored.
            int arg = intent.getIntExtra(BCTags.extraMessage, -1);
            switch (arg) {
                case 1: // registration done
                    Logger.debug("Got message BC_ACTIONC_REG_DONE: " + arg);
                    String authPath = intent.getStringExtra(BCTags.extraAuthPass);
                    String securePath = intent.getStringExtra(BCTags.extraSecPass);
                    // The dialog is hidden before saving because saveProfile leaves the screen.
                    if(progressDialog != null)
                        progressDialog.hide();
                    saveProfile(authPath, securePath);
                    break;
            }
        }
    };

    @Override
    public void onPhoneNumberChosen(String phoneNumber, String name) {
        // Both fields are looked up in the current view by id, and a field that is not found is
        // skipped.
        UnderlineEditText numberEdit = (UnderlineEditText) this.getView().findViewById(R.id.number);
        if (numberEdit != null) {
            numberEdit.setText(phoneNumber);
        }
        UnderlineEditText nameEdit = (UnderlineEditText) this.getView().findViewById(R.id.name);
        if (nameEdit != null) {
            nameEdit.setText(name);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                getActivity().onBackPressed();
                break;
            case R.id.btn_save:
                name = nameView.getText().toString();
                phoneNumber = numberView.getText().toString();
                accessCode = codeView.getText().toString();

                // If any field is empty, a toast is shown and nothing is saved. The phone and code
                // validators are then checked in turn, and a false result from either ends the
                // click.
                if(name.length() == 0 || phoneNumber.length() == 0 || accessCode.length() == 0) {
                    Toast.makeText(getActivity(), AppHelper.getStringResource("enter_all_fields"), Toast.LENGTH_SHORT).show();
                    return;
                }

                if(!AppHelper.validatePhone(getActivity(), phoneNumber))
                    return;

                if (!AppHelper.validateCode(getActivity(), accessCode))
                    return;

                try {
                    if(profile.getPhoneNumber().equals(phoneNumber)
                            && profile.getAccessCode().equals(accessCode)) {
                        saveProfile(null, null);
                    } else {
                        saveProfile(null, null);
                    }
                } catch(NullPointerException e) {
                    saveProfile(null, null);
                }

                break;
            case R.id.call_layout:
                // Dials only when the number currently in the field passes validatePhone.
                if (numberView!=null && AppHelper.validatePhone(getActivity(), numberView.getText().toString()))
                    DialHelper.dial(getActivity(),numberView.getText().toString());
                break;
            case R.id.telephone_book:
                AppHelper.offlineMode = true;
                ChoosePhoneNumber.requestContactPermission(getActivity());
                break;
            case R.id.view_info_layout:
                // This case is reached only when onCreateView attached the listener, which it does
                // only for profiles with device info.
                MainActivity.instance.onProfileSelected(profile);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog shows the "registering" text; the receiver hides it once registration is
        // reported done.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(AppHelper.getStringResource("registering"));

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });

        // With an id argument the existing profile is fetched; without one, a blank Profile is
        // edited and only added on save.
        if (getArguments()!=null&&getArguments().containsKey("profileId"))
            profile = ProfileMgr.getProfileById(getArguments().getInt("profileId"));
        else
            profile = new Profile();

        View v = inflater.inflate(
                R.layout.profile_edit_screen, null);

        v.findViewById(R.id.btn_save).setOnClickListener(this);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        v.findViewById(R.id.call_layout).setOnClickListener(this);
        v.findViewById(R.id.telephone_book).setOnClickListener(this);

        // The default row is shown when editing an existing profile while more than one exists, or
        // when creating a new profile while at least one exists. For example, editing the only
        // profile gives a size of 1, which is not greater than 1, so the row is hidden; creating
        // the first profile gives 0, which also hides it.
        if ((ProfileMgr.getProfiles() != null && ProfileMgr.getProfiles().size() > 1 && getArguments() != null && getArguments().containsKey("profileId")) ||
                (ProfileMgr.getProfiles() != null && ProfileMgr.getProfiles().size() > 0 && (getArguments() == null || !getArguments().containsKey("profileId")))) {
            v.findViewById(R.id.default_car_layout).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.default_car_layout).setVisibility(View.GONE);
        }

        nameView = (TextView) v.findViewById(R.id.name);
        nameView.setText(profile.getName());

        numberView = (TextView) v.findViewById(R.id.number);
        numberView.setText(profile.getPhoneNumber());

        codeView = (TextView) v.findViewById(R.id.code);
        codeView.setText(profile.getAccessCode());

        defaultCheckBox = (CheckBox) v.findViewById(R.id.is_default);
        defaultCheckBox.setChecked(profile.getIsDefault());

        TextView viewInfoLabel = (TextView) v.findViewById(R.id.view_info_text);
        viewInfoLabel.setText(viewInfoLabel.getText().toString().toUpperCase());

        // Only profiles with device info get a clickable, enabled info row; otherwise the row
        // stays without a listener.
        if(profile.haveInfoForDevice()) {
            v.findViewById(R.id.view_info_layout).setOnClickListener(this);
            viewInfoLabel.setEnabled(true);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.instance.setHeaderTitle(profile.getName());
        MainActivity.instance.hideHeaderButtons();
        MainActivity.instance.setBackArrowVisible(true);
    }

    @Override
    public void onStart() {
        // Registration here pairs with the unregistration in onStop, so registration results reach
        // saveProfile only while the fragment is started.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(registrationReceiver,
                        new IntentFilter(BCTags.uiIntentAction));
        super.onStart();
    }

    @Override
    public void onStop() {
        if (registrationReceiver != null)
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(registrationReceiver);
        super.onStop();
    }
}
