/*
 * Screen for viewing and changing a date, a time and a GPS sync flag held in the current profile's
 * date/time state. onCreateView wires the views and pickers and fills them from the profile.
 * onResume registers a local broadcast receiver that refreshes the fields or, on confirmation,
 * closes the screen. Outside demo mode, saves pack the values into a six-byte array sent through
 * ServiceProvider and set pendingUpdate, which keeps incoming refreshes from overwriting the
 * user's edits until that confirmation arrives or the fragment pauses. In demo mode, values are
 * written straight into the profile state instead.
 */
package ru.dalrovel.ghost.tabs.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.model.DateTime;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.SoftwareVersion;
import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.tabs.BaseFragment;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.dalrovel.ghost.utils.ServiceProvider;
import ru.dalrovel.ghost.views.DatePickerFragment;
import ru.dalrovel.ghost.views.TimePickerFragment;
import ru.tecel.fancontrol.R;

public class SettingsDateTime extends BaseFragment implements View.OnClickListener {

    /**
     * Both pickers are created in onCreateView, so onClick expects it to have run first.
     */
    TimePickerFragment timePicker;
    DatePickerFragment datePicker;

    LinearLayout dateLayout;
    LinearLayout timeLayout;
    LinearLayout gpsSyncLayout;
    TextView dateText;
    TextView timeText;
    CheckBox gpsSyncCheckbox;

    View rootView;

    /**
     * Set by a save and cleared by a confirmation broadcast, onPause or onResume; while true and
     * not in demo mode, refreshDateTime leaves the fields alone.
     */
    boolean pendingUpdate;
    /**
     * Static, so it is shared by every instance of this fragment; confirmations are acted on only
     * between onResume and onPause.
     */
    private static boolean resumed;

    /**
     * True in demo mode or when the profile's GSM software revision is at least 3017; a null
     * current profile would fail outside demo mode.
     */
    public static boolean isSoftwareSupported() {
        SoftwareVersion sw = ProfileMgr.getCurrentProfile().getSoftwareVersion();
        return AppHelper.isDemoMode() || sw.getGsmSoftwareRevision() >= 3017;
    }

    private BroadcastReceiver dateTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras fall to -1 and match neither case.
            int message = intent.getIntExtra(BCTags.extraMessage, -1);
            switch (message) {
                case 5:
                    refreshDateTime();
                    break;
                case 6:
                    byte command = (byte) intent.getIntExtra(BCTags.extraParam2, 0);
                    // 0xF1 confirms that the date/time command was sent
                    if (resumed && command == (byte) 0xF1) {
                        pendingUpdate = false;
                        MainActivity.hideLoadingDialog();
                        MainActivity.instance.hideCurrentFragment();
                    }
                    break;
            }
        }
    };

    /**
     * The condition reduces to "demo mode or no pending update", so refreshes are skipped only
     * while a real save awaits confirmation.
     */
    private void refreshDateTime() {
        if (!pendingUpdate && !AppHelper.isDemoMode() || AppHelper.isDemoMode()) {
            if (ProfileMgr.getCurrentProfile() != null) {
                DateTime dt = ProfileMgr.getCurrentProfile().getDateTime();
                if (datePicker != null) {
                    // The stored month is handed to the picker one lower, so a stored month of 3
                    // becomes 2.
                    datePicker.setDate(dt.getYear(), dt.getMonth() - 1, dt.getDay());
                }
                if (timePicker != null) {
                    timePicker.setTime(dt.getHour(), dt.getMinute());
                }
                if (gpsSyncCheckbox != null) {
                    gpsSyncCheckbox.setChecked(dt.getByte("synchronization") == 1);
                }
            }
        }
    }

    /**
     * Reads the day.month.year and hour:minute text, for example "07.03.2024" and "14:05" become
     * {24, 3, 7, 14, 5}, with the year stored as an offset from 2000; non-numeric or out-of-range
     * parts make the parse throw.
     */
    private void saveDateTime() {
        if (!AppHelper.isDemoMode()) {
            pendingUpdate = true;
            String[] date = dateText.getText().toString().split("\\.");
            String[] time = timeText.getText().toString().split(":");
            // The sixth byte defaults to 1 and is replaced by the checkbox state only when the GPS
            // row is shown.
            byte[] data = new byte[]{
                    (byte) (Integer.valueOf(date[2]) - 2000),
                    Byte.valueOf(date[1]),
                    Byte.valueOf(date[0]),
                    Byte.valueOf(time[0]),
                    Byte.valueOf(time[1]),
                    (byte) 0x01
            };
            if (gpsSyncLayout.getVisibility() == View.VISIBLE) {
                data[5] = (byte) (gpsSyncCheckbox.isChecked() ? 1 : 0);
            }
            ServiceProvider.getInstance().sendDateTime(data, true);
        } else {
            if (ProfileMgr.getCurrentProfile() != null) {
                String[] date = dateText.getText().toString().split("\\.");
                String[] time = timeText.getText().toString().split(":");
                byte[] data = new byte[] {
                        (byte) (Integer.valueOf(date[2]) - 2000),
                        Byte.valueOf(date[1]),
                        Byte.valueOf(date[0]),
                        Byte.valueOf(time[0]),
                        Byte.valueOf(time[1])
                };
                State dt = ProfileMgr.getCurrentProfile().getDateTime();
                dt.setByte("year", data[0]);
                dt.setByte("month", data[1]);
                dt.setByte("day", data[2]);
                dt.setByte("hour", data[3]);
                dt.setByte("minute", data[4]);
                // Clearing both flags marks the date and time as set in the demo profile.
                dt.setByte("date_was_not_set", (byte)0);
                dt.setByte("time_was_not_set", (byte)0);
            }
        }
    }

    /**
     * Sends a packet whose first five bytes are fixed, so only the last byte, the checkbox state,
     * carries a value; in demo mode only the sync flag is updated, and only when its row is
     * visible.
     */
    private void saveGpsSync() {
        if (!AppHelper.isDemoMode()) {
            pendingUpdate = true;
            byte[] data = new byte[]{
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    (byte)0xFF,
                    0x01
            };
            if (gpsSyncLayout.getVisibility() == View.VISIBLE) {
                data[5] = (byte) (gpsSyncCheckbox.isChecked() ? 1 : 0);
            }
            ServiceProvider.getInstance().sendDateTime(data, true);
        } else {
            if (ProfileMgr.getCurrentProfile() != null && gpsSyncLayout.getVisibility() == View.VISIBLE) {
                State dt = ProfileMgr.getCurrentProfile().getDateTime();
                dt.setByte("synchronization", (byte)(gpsSyncCheckbox.isChecked() ? 1 : 0));
            }
        }

    }

    public void onSetDateClick(View v) {
        saveDateTime();
    }

    public void onSetTimeClick(View v) {
        saveDateTime();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.dateLayout) {
            datePicker.show(getActivity().getSupportFragmentManager(), "datePicker");
        } else if (view.getId() == R.id.timeLayout) {
            // The time picker is shown under the same tag as the date picker.
            timePicker.show(getActivity().getSupportFragmentManager(), "datePicker");
        } else if (view.getId() == R.id.gpsSyncCheckbox) {
            saveGpsSync();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings_date_time, null);
        gpsSyncCheckbox = (CheckBox)rootView.findViewById(R.id.gpsSyncCheckbox);
        if (gpsSyncCheckbox != null) {
            gpsSyncCheckbox.setOnClickListener(this);
        }
        gpsSyncLayout = (LinearLayout)rootView.findViewById(R.id.gpsSyncLayout);
        dateLayout = (LinearLayout)rootView.findViewById(R.id.dateLayout);
        timeLayout = (LinearLayout)rootView.findViewById(R.id.timeLayout);
        dateText = (TextView)rootView.findViewById(R.id.currentDate);
        timeText = (TextView)rootView.findViewById(R.id.currentTime);
        if (dateLayout != null) {
            dateLayout.setOnClickListener(this);
        }
        if (timeLayout != null) {
            timeLayout.setOnClickListener(this);
        }
        // With a real profile, the GPS row appears only when GPS_ENABLE is 1; in demo mode or with
        // no profile it is always shown.
        if (!AppHelper.isDemoMode() && ProfileMgr.getCurrentProfile() != null) {
            State system2 = ProfileMgr.getCurrentProfile().getStateSystem2();
            byte gpsEnabled = system2.getByte("GPS_ENABLE");
            if (gpsEnabled == (byte)1) {
                gpsSyncLayout.setVisibility(View.VISIBLE);
            } else {
                gpsSyncLayout.setVisibility(View.GONE);
            }
        } else {
            gpsSyncLayout.setVisibility(View.VISIBLE);
        }
        // In demo mode an empty date field starts from the current time in seconds; otherwise 0 is
        // passed.
        if (AppHelper.isDemoMode() && dateText != null && dateText.getText().length() == 0) {
            datePicker = new DatePickerFragment(dateText, (int)(System.currentTimeMillis() / 1000L), this);
        } else {
            datePicker = new DatePickerFragment(dateText, 0, this);
        }
        timePicker = new TimePickerFragment(timeText, this);
        refreshDateTime();
        return rootView;
    }

    @Override
    public void onPause() {
        if (dateTimeReceiver != null) {
            LocalBroadcastManager
                    .getInstance(GhostApp.getAppContext())
                    .unregisterReceiver(dateTimeReceiver);
        }
        // Dismissing the dialog and clearing both flags here leaves no save waiting across a
        // pause.
        MainActivity.hideLoadingDialog();
        resumed = false;
        pendingUpdate = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        LocalBroadcastManager
                .getInstance(GhostApp.getAppContext())
                .registerReceiver(dateTimeReceiver, new IntentFilter(BCTags.uiIntentAction));
        resumed = true;
        // Starting clear lets the next broadcast refresh the fields.
        pendingUpdate = false;
        super.onResume();
    }
}
