/*
 * Edits five GSM flags as checkboxes loaded from the current profile's GSM state: voice and SMS
 * for critical and for ordinary notifications, plus roaming internet. The saved fields keep the
 * last loaded or saved values, and each checkbox change enables Save only while some box differs
 * from them. In demo mode Save writes the bytes straight into the local state. Otherwise it packs
 * them into one bit mask for ServiceProvider, and a later local broadcast of message type 6 with
 * code 0x90 hides the fragment.
 */
package ru.dalrovel.ghost.tabs.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.SoftwareVersion;
import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.tabs.BaseFragment;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.dalrovel.ghost.utils.ServiceProvider;
import ru.tecel.fancontrol.R;

public class SettingsRoaming extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Static, so it is shared by all instances; it is true only between onResume and onPause and
     * gates the broadcast handling.
     */
    private static boolean resumed;
    private TextView roamingText;
    private CheckBox voiceCriticalBox;
    private CheckBox smsCriticalBox;
    private CheckBox voiceBox;
    private CheckBox smsBox;
    private CheckBox roamingBox;
    private View rootView;

    /**
     * Snapshot of the values last loaded or saved, which updateSaveButton compares with the boxes.
     */
    private boolean savedVoiceCritical, savedSmsCritical;
    private boolean savedVoice, savedSms, savedRoaming;

    /**
     * Needs a current profile, because the version is read before the demo check. In demo mode the
     * revision is not checked; otherwise it must be at least 3265.
     */
    public static boolean supportsRoaming(){
        SoftwareVersion softwareVersion = ProfileMgr.getCurrentProfile().getSoftwareVersion();
        return AppHelper.isDemoMode() || softwareVersion.getGsmSoftwareRevision() >= 3265;
    }

    private void updateSaveButton () {
        // Reads all five boxes, so it must only run after onCreateView has assigned every one of
        // them.
        if (savedVoiceCritical == voiceCriticalBox.isChecked() && savedSmsCritical == smsCriticalBox.isChecked() &&
                savedVoice == voiceBox.isChecked() && savedSms == smsBox.isChecked() && savedRoaming == roamingBox.isChecked()) {

            rootView.findViewById(R.id.save).setEnabled(false);
        } else {
            rootView.findViewById(R.id.save).setEnabled(true);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateSaveButton();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.cancel) {
            mainActivity.onBackPressed();
        } else if (v.getId() == R.id.save) {

            // The flags go into the profile state as 0 or 1 bytes, and the snapshot moves to the
            // new values, which disables Save.
            if (AppHelper.isDemoMode() && ProfileMgr.getCurrentProfile() != null) {

                savedVoiceCritical = voiceCriticalBox.isChecked();
                savedSmsCritical = smsCriticalBox.isChecked();
                savedVoice = voiceBox.isChecked();
                savedSms = smsBox.isChecked();
                savedRoaming = roamingBox.isChecked();

                State stateGSM = ProfileMgr.getCurrentProfile().getStateGSM();
                stateGSM.setByte("allow_critical_voice_notifications", (byte) (voiceCriticalBox.isChecked() ? 1 : 0));
                stateGSM.setByte("allow_critical_sms_notifications", (byte) (smsCriticalBox.isChecked() ? 1 : 0));
                stateGSM.setByte("allow_voice_notifications", (byte) (voiceBox.isChecked() ? 1 : 0));
                stateGSM.setByte("allow_sms_notifications", (byte) (smsBox.isChecked() ? 1 : 0));
                stateGSM.setByte("allow_roaming_internet", (byte) (roamingBox.isChecked() ? 1 : 0));

                updateSaveButton();
            } else {
                // Each box becomes one bit from 0x02 to 0x20. For example, voice critical and
                // roaming internet checked give 0x02 | 0x20 = 0x22. Bit 0x01 is never set, and the
                // snapshot is not updated in this branch.
                int newVal = voiceCriticalBox.isChecked() ? 0x02 : 0;
                newVal |= smsCriticalBox.isChecked() ? 0x04 : 0;
                newVal |= voiceBox.isChecked() ? 0x08 : 0;
                newVal |= smsBox.isChecked() ? 0x10 : 0;
                newVal |= roamingBox.isChecked() ? 0x20 : 0;
                ServiceProvider.getInstance().setRoamingFlags((byte) newVal);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.settings_roaming, null);
        // Requires a current profile. Each box is checked only when its byte is exactly 1.
        State stateGSM = ProfileMgr.getCurrentProfile().getStateGSM();

        roamingText = (TextView) rootView.findViewById(R.id.roamingText);
        if (roamingText != null) {
            roamingText.setText(Html.fromHtml(getResources().getString(R.string.settings_roaming_text)));
        }

        voiceCriticalBox = (CheckBox) rootView.findViewById(R.id.notificationVoiceCritical);
        if (voiceCriticalBox != null) {

            if (stateGSM.getByte("allow_critical_voice_notifications").byteValue() == 1) {
                voiceCriticalBox.setChecked(true);
            } else {
                voiceCriticalBox.setChecked(false);
            }
            // The listener is attached after the initial setChecked, so updateSaveButton does not
            // run while later boxes are still unassigned.
            voiceCriticalBox.setOnCheckedChangeListener(this);
            // The snapshot is taken from the box itself, so it matches what is shown.
            savedVoiceCritical = voiceCriticalBox.isChecked();
        }

        smsCriticalBox = (CheckBox) rootView.findViewById(R.id.notificationSmsCritical);
        if (smsCriticalBox != null) {

            if (stateGSM.getByte("allow_critical_sms_notifications").byteValue() == 1) {
                smsCriticalBox.setChecked(true);
            } else {
                smsCriticalBox.setChecked(false);
            }
            smsCriticalBox.setOnCheckedChangeListener(this);
            savedSmsCritical = smsCriticalBox.isChecked();
        }

        voiceBox = (CheckBox) rootView.findViewById(R.id.notificationVoice);
        if (voiceBox != null) {

            if (stateGSM.getByte("allow_voice_notifications").byteValue() == 1) {
                voiceBox.setChecked(true);
            } else {
                voiceBox.setChecked(false);
            }
            voiceBox.setOnCheckedChangeListener(this);
            savedVoice = voiceBox.isChecked();
        }

        smsBox = (CheckBox) rootView.findViewById(R.id.notificationSms);
        if (smsBox != null) {

            if (stateGSM.getByte("allow_sms_notifications").byteValue() == 1) {
                smsBox.setChecked(true);
            } else {
                smsBox.setChecked(false);
            }
            smsBox.setOnCheckedChangeListener(this);
            savedSms = smsBox.isChecked();
        }

        roamingBox = (CheckBox) rootView.findViewById(R.id.roamingInternetAccess);
        if (roamingBox != null) {

            if (stateGSM.getByte("allow_roaming_internet").byteValue() == 1) {
                roamingBox.setChecked(true);
            } else {
                roamingBox.setChecked(false);
            }
            roamingBox.setOnCheckedChangeListener(this);
            savedRoaming = roamingBox.isChecked();
        }

        if (rootView.findViewById(R.id.cancel) != null) {
            rootView.findViewById(R.id.cancel).setOnClickListener(this);
        }

        if (rootView.findViewById(R.id.save) != null) {
            rootView.findViewById(R.id.save).setOnClickListener(this);
        }

        // With the snapshot equal to the boxes, Save starts disabled.
        updateSaveButton();
        return rootView;
    }

    @Override
    public void onPause() {
        if (settingsReceiver != null) {
            LocalBroadcastManager.getInstance(GhostApp.getAppContext()).unregisterReceiver(settingsReceiver);
        }
        // Any loading dialog still showing is dismissed when the screen leaves.
        MainActivity.hideLoadingDialog();
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        LocalBroadcastManager.getInstance(GhostApp.getAppContext()).registerReceiver(settingsReceiver, new IntentFilter(BCTags.uiIntentAction));
        resumed = true;
        super.onResume();
    }

    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int messageType = intent.getIntExtra(BCTags.extraMessage, -1);
            if (messageType == 6) {
                // The extra is narrowed to a byte before comparing. An int of 0x90 (144) becomes
                // -112, which matches (byte) 0x90. A missing extra gives 0, which does not match.
                byte code = (byte) intent.getIntExtra(BCTags.extraParam2, 0);
                // Ignored unless the static resumed flag is set.
                if (resumed) {
                    if (code == (byte) 0x90) {
                        MainActivity.hideLoadingDialog();
                        MainActivity.instance.hideCurrentFragment();
                    }
                }
            }
        }
    };

}
