/*
 * Lists the stored profiles and lets the user pick one and connect to it, open it for editing,
 * enter demo mode, or delete checked profiles in a separate delete mode. reloadProfiles rebuilds
 * one row per profile, tagging each row with its Profile, and sets the enabled state of the
 * connect and delete buttons. itemClickListener keeps the check images and selectedProfile in step
 * as rows are tapped. The static deleteMode flag is read by onCreateView to pick the button bar
 * and by reloadProfiles to pick the check image. Connecting goes through ServiceProvider: an open
 * session is closed first, and the profile is made current only from the close callback.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.dalrovel.ghost.RegistrationActivity;
import ru.dalrovel.ghost.model.Profile;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.dalrovel.ghost.utils.Prefs;
import ru.dalrovel.ghost.utils.ServiceProvider;
import ru.tecel.fancontrol.R;

public class ProfilesFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Static, so it outlives any single fragment instance; cancel, back and a finished delete all
     * reset it to false.
     */
    public static boolean deleteMode = false;

    private View connectButton;
    private View deleteButton;
    /**
     * Reset to the current profile on every reload and replaced by the tapped row's profile in
     * itemClickListener; connectSelectedProfile acts on it.
     */
    private Profile selectedProfile;
    /**
     * Set once this screen has made a profile current and started authentication. After that,
     * reloadProfiles keeps the connect button disabled and onBack stops showing the not-connected
     * dialog.
     */
    private boolean profileSelected = false;

    private ViewGroup profilesLayout;

    /**
     * Does nothing without a selected profile and always leaves demo mode first. With SMS off it
     * starts authentication, closing any open session beforehand; with SMS on it only makes the
     * profile current and goes back.
     */
    private void connectSelectedProfile() {
        if (selectedProfile != null) {
            AppHelper.setDemoMode(false);
            if(!Prefs.isSmsEnabled()) {
                if (ServiceProvider.getInstance().isSessionOpened()) {
                    ServiceProvider.getInstance().closeSession(true, new ServiceProvider.OnCloseSession() {
                        @Override
                        public void onSessionClosed() {
                            // mainActivity, not getActivity(): the user may have left this
                            // screen before the session closed
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ProfileMgr.setCurrentProfile(mainActivity, selectedProfile);
                                    MainActivity.visible = true;
                                    mainActivity.startAuth();
                                    profileSelected = true;
                                }
                            });
                        }
                    });
                } else {
                    // No session is open, so the profile can be switched and authentication
                    // started at once.
                    ProfileMgr.setCurrentProfile(
                            getActivity(), selectedProfile);
                    ((MainActivity) getActivity()).startAuth();
                    profileSelected = true;
                }
            } else {
                // In SMS mode no authentication is started; the profile is just made current.
                ProfileMgr.setCurrentProfile(getActivity(), selectedProfile);
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * The session is closed only when the deleted profile has the same phone number as the current
     * one, outside demo and SMS modes. Because the match is by phone number, deleting a different
     * profile that shares the current number also closes the session.
     */
    private void deleteProfile(Profile profile) {
        if (ProfileMgr.getCurrentProfile() != null) {
            if (ProfileMgr.getCurrentProfile().getPhoneNumber().equals(profile.getPhoneNumber())&&
                    !AppHelper.isDemoMode()&&!Prefs.isSmsEnabled()) {
                ServiceProvider.getInstance().closeSession(true, null);
            }
        }

        ProfileMgr.deleteProfile(profile);
    }

    /**
     * Each row, its name view and its check view carry the Profile as their tag, so the click
     * handlers read the profile from the tapped view. The connect button starts disabled, and only
     * the current profile's row can enable it.
     */
    private void reloadProfiles() {
        selectedProfile = ProfileMgr.getCurrentProfile();
        profilesLayout.removeAllViews();
        connectButton.setEnabled(false);

        for (Profile profile : ProfileMgr.getProfiles()) {
            View v = View.inflate(getActivity(),
                    R.layout.profile_section, null);

            v.setTag(profile);
            ((TextView)v.findViewById(R.id.name)).setText(profile.getName());
            v.findViewById(R.id.name).setTag(profile);
            v.findViewById(R.id.name).setOnClickListener(this);
            ImageView check = (ImageView)v.findViewById(R.id.check);
            check.setTag(profile);
            check.setOnClickListener(itemClickListener);
            if(deleteMode) {
                v.findViewById(R.id.profile_arrow).setVisibility(View.GONE);
            } else {
                v.findViewById(R.id.profile_arrow).setVisibility(View.GONE);
            }

            ImageView checkbox = (ImageView)v.findViewById(R.id.check);
            checkbox.setTag(profile);
            if(deleteMode) {
                // In delete mode every row gets the delete-style image, and none starts selected.
                checkbox.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.profile_delete_checkbox));
            } else {
                checkbox.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.profile_checkbox));
                // The current profile's check is selected only while a session is open. Connect is
                // enabled only outside demo and SMS modes, with no open session and no profile
                // connected from this screen. For example, with the current profile, no session
                // and profileSelected false, the check is unselected and connect is enabled.
                if (selectedProfile != null && profile.equals(selectedProfile)) {
                    boolean isSessionOpened = false;

                    if (ServiceProvider.getInstance().isSessionOpened()) {
                        checkbox.setSelected(true);
                        isSessionOpened = true;
                    } else {
                        checkbox.setSelected(false);
                    }

                    connectButton.setEnabled(!AppHelper.isDemoMode()&&
                            !Prefs.isSmsEnabled()&&
                            !ServiceProvider.getInstance().isSessionOpened()&&
                            !profileSelected&&
                            !isSessionOpened);
                } else {
                    checkbox.setSelected(false);
                }
            }
            profilesLayout.addView(v);
        }

        // Delete is enabled when any row's check is selected. After a rebuild in normal mode, that
        // happens only when the current profile has an open session.
        boolean isEnabled = false;
        for(int i = 0; i < profilesLayout.getChildCount(); i++){
            View v = profilesLayout.getChildAt(i);
            View b = v.findViewById(R.id.check);
            if(b != null) {
                if(b.isSelected()) {
                    isEnabled = true;
                    break;
                }
            }
        }
        deleteButton.setEnabled(isEnabled);
    }

    private BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(BCTags.extraMessage, -1);
        }
    };

    /**
     * In delete mode this leaves delete mode and returns false. Otherwise, when nothing is
     * connected (not demo, not SMS, no session and no profile connected here), it offers the exit
     * dialog and returns false. It returns true in every remaining case.
     */
    @Override
    public boolean onBack() {
        if(deleteMode) {
            deleteMode = false;
            resetMainActivity();

            return false;
        } else {
            if(!AppHelper.isDemoMode()&&
                    !Prefs.isSmsEnabled()&&
                    !ServiceProvider.getInstance().isSessionOpened()&&
                    !profileSelected) {
                // Any exception while building or showing the dialog is dropped, and false is
                // still returned.
                try {
                    showNotConnectedDialog();
                } catch (Exception e) {}

                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * The exit button finishes the hosting activity; the cancel button only closes the dialog.
     */
    private void showNotConnectedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(AppHelper.getStringResource("youre_not_connected_to_alert_system"))
                .setPositiveButton(AppHelper.getStringResource("main_menu_exit"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().finish();
                    }
                })
                .setNegativeButton(AppHelper.getStringResource("dialog_reg_cancelbtn"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_demo:
                // Outside demo mode this closes an open session, turns demo on, reloads the
                // profiles, re-sets the current profile, starts authentication and switches to
                // "tabMain". In demo mode the same button, which onCreateView relabels, just goes
                // back.
                if(!AppHelper.isDemoMode()) {
                    if (ServiceProvider.getInstance().isSessionOpened()) {
                        ServiceProvider.getInstance().closeSession(true, null);
                    }
                    AppHelper.setDemoMode(true);
                    ProfileMgr.loadProfiles(getActivity());
                    ProfileMgr.setCurrentProfile(getActivity(), ProfileMgr.getCurrentProfile());
                    ((MainActivity) getActivity()).startAuth();
                    ((MainActivity) getActivity()).switchTab("tabMain");
                } else {
                    getActivity().onBackPressed();
                }
                break;
            case R.id.btn_connect:
                // A selection whose id differs from the current profile's, or no current profile
                // at all, is connected directly. Re-pressing connect on the current profile calls
                // onDemoModeEnabled, then reconnects only if no session is open.
                if(ProfileMgr.getCurrentProfile() == null || selectedProfile.id != ProfileMgr.getCurrentProfile().id) {
                    connectSelectedProfile();
                } else {
                    ((MainActivity) getActivity()).onDemoModeEnabled();
                    if(!ServiceProvider.getInstance().isSessionOpened()) {
                        ProfilesFragment.this.connectSelectedProfile();
                    }
                }
                break;
            case R.id.btn_cancel:
                deleteMode = false;
                resetMainActivity();
                break;
            case R.id.btn_delete:
                // The profile to delete is read from each checked row's check tag. The rows
                // themselves are rebuilt later by reloadProfiles.
                for (int i = profilesLayout.getChildCount() - 1; i >= 0; i--) {
                    View v = profilesLayout.getChildAt(i);
                    if (v != null) {
                        ImageView checkbox = (ImageView) v.findViewById(R.id.check);
                        if (checkbox != null && checkbox.isSelected()) {
                            deleteProfile((Profile) checkbox.getTag());
                        }
                    }
                }

                // When no profiles remain, the password is switched off and cleared. After the
                // refresh, the activity is finished and RegistrationActivity is started.
                if(ProfileMgr.getProfiles().size() == 0) {
                    Prefs.setPass(false);
                    Prefs.setPassword("");
                }

                deleteMode = false;
                resetMainActivity();
                reloadProfiles();

                if(ProfileMgr.getProfiles().size() == 0) {
                    ((MainActivity)getActivity()).finish();
                    getActivity().startActivity(new Intent(getActivity(), RegistrationActivity.class));
                }
                break;
            case R.id.name:
                // Row names open the editor only outside delete mode, and the header is updated
                // before the fragment is opened.
                if(!deleteMode) {
                    Profile profile = (Profile) view.getTag();
                    ((MainActivity)getActivity()).hideHeaderButtons();
                    ((MainActivity)getActivity()).setHeaderTitle(profile.getName());
                    openFragment(ProfileEditFragment.newInstance(profile.id));
                }
                break;
        }

    }

    /**
     * In delete mode a tap toggles that row's check and enables delete when any check is selected.
     * Otherwise the checks act like radio buttons: all are cleared, the tapped row's profile
     * becomes selectedProfile and the tapped check is selected. Connect is disabled only when the
     * tapped profile is the current one and a session is open.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(deleteMode) {
                if (view.isSelected()) {
                    view.setSelected(false);
                } else {
                    view.setSelected(true);
                }

                boolean isEnabled = false;
                for (int i = 0; i < profilesLayout.getChildCount(); i++) {
                    View v = profilesLayout.getChildAt(i);
                    View b = v.findViewById(R.id.check);
                    if (b != null) {
                        if (b.isSelected()) {
                            isEnabled = true;
                            break;
                        }
                    }
                }
                deleteButton.setEnabled(isEnabled);

            } else {
                for (int i = 0; i < profilesLayout.getChildCount(); i++) {
                    View v = profilesLayout.getChildAt(i);
                    View b = v.findViewById(R.id.check);
                    if (b != null) {
                        if (view.equals(b))
                            selectedProfile = (Profile) v.getTag();
                        b.setSelected(false);
                    }
                }

                if(connectButton != null) {
                    if(ServiceProvider.getInstance().isSessionOpened()
                            && view.getTag().equals(ProfileMgr.getCurrentProfile())) {
                        connectButton.setEnabled(false);
                    } else {
                        connectButton.setEnabled(true);
                    }
                }
                view.setSelected(true);
                for (int i = 0; i < profilesLayout.getChildCount(); i++) {
                    View v = profilesLayout.getChildAt(i);
                    v.findViewById(R.id.check);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The button bar shown depends on deleteMode, since this fragment is rebuilt whenever
        // delete mode is entered or left.
        View v = inflater.inflate(
                R.layout.profiles_screen, null);
        v.findViewById(R.id.btn_connect).setOnClickListener(this);

        Button demoButton = (Button) v.findViewById(R.id.btn_demo);
        // In demo mode the demo button is relabelled with the cancel text and, per onClick, then
        // acts as a back button.
        if(AppHelper.isDemoMode()) {
            demoButton.setText(R.string.profile_cancel);
        }
        demoButton.setOnClickListener(this);

        deleteButton = v.findViewById(R.id.btn_delete);
        if(deleteButton != null) {
            deleteButton.setOnClickListener(this);
        }

        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        profilesLayout = (ViewGroup) v.findViewById(R.id.profiles_layout);
        connectButton = v.findViewById(R.id.btn_connect);

        if(deleteMode) {
            LinearLayout ordinaryMode = (LinearLayout) v.findViewById(R.id.profile_ordinary_mode_buttons);
            if(ordinaryMode != null) {
                ordinaryMode.setVisibility(View.GONE);
            }
            LinearLayout deleteMode = (LinearLayout) v.findViewById(R.id.profile_delete_mode_buttons);
            if(deleteMode != null) {
                deleteMode.setVisibility(View.VISIBLE);
            }
        } else {
            LinearLayout ordinaryMode = (LinearLayout) v.findViewById(R.id.profile_ordinary_mode_buttons);
            if(ordinaryMode != null) {
                ordinaryMode.setVisibility(View.VISIBLE);
            }
            LinearLayout deleteMode = (LinearLayout) v.findViewById(R.id.profile_delete_mode_buttons);
            if(deleteMode != null) {
                deleteMode.setVisibility(View.GONE);
            }
        }

        // The list is built only when both the connect button and the list container were found in
        // the layout.
        if(connectButton != null && profilesLayout != null) {
            reloadProfiles();
        }

        return v;
    }

    @Override
    public void onResume() {
        // The list is rebuilt on every resume so it reflects edits and session changes made while
        // another screen was showing.
        if(connectButton != null && profilesLayout != null) {
            reloadProfiles();
        }
        MainActivity.onKeyboardHidden();
        super.onResume();
    }

    @Override
    public void onStart() {
        // Registration here pairs with the unregistration in onStop.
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

    /**
     * Asks MainActivity to reopen the profiles tab, show this fragment's title and hide the
     * current fragment. This runs after leaving delete mode, so the screen is rebuilt with the
     * normal button bar.
     */
    public void resetMainActivity() {
        ((MainActivity)getActivity()).openProfilesTab();
        ((MainActivity)getActivity()).showFragmentTitle(this);
        ((MainActivity)getActivity()).hideCurrentFragment();
    }
}
