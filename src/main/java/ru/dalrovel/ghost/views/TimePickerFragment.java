/*
 * Shows a time picker dialog preset to the stored hour and minute and writes the time as HH:MM
 * into a text view. The constructor and setTime write the text at once by calling onTimeSet with a
 * null picker, which does not notify the target. Only a time set from the dialog, which passes a
 * real picker, calls onSetTimeClick, and only when the target is a SettingsDateTime. The negative
 * button just dismisses. The positive button uses the dialog itself as its listener, and
 * TimePickerDialog then reports the chosen time through onTimeSet.
 */
package ru.dalrovel.ghost.views;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import ru.dalrovel.ghost.tabs.settings.SettingsDateTime;
import ru.dalrovel.ghost.utils.AppHelper;

public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener,
                   DialogInterface.OnClickListener {

    TimePickerDialog timePickerDialog;
    TextView timeView;
    Object target;

    public TimePickerFragment(TextView textView, Object target) {
        timeView = textView;
        this.target = target;

        final Calendar c = Calendar.getInstance();
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);

        // Fills the text view with the current time at once, e.g. 9:05 becomes "09:05".
        onTimeSet(null, hour, minute);
    }

    /**
     * For the framework, which restores a shown dialog with this. Such a copy has no text view to
     * write to, so it closes.
     */
    public TimePickerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (timeView == null) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Initial values for the dialog, set by the constructor or setTime; changes made in the dialog
     * go only to the text view.
     */
    int hour;
    int minute;

    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;

        onTimeSet(null, hour, minute);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The 12- or 24-hour layout follows the device setting.
        timePickerDialog = new TimePickerDialog(getActivity(),
                this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        if (timePickerDialog != null) {
            timePickerDialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, AppHelper
                    .getStringResource("dialog_cancel"), this);
            // TimePickerDialog is its own click listener: it reads the picker and calls onTimeSet
            // on this fragment.
            timePickerDialog.setButton(TimePickerDialog.BUTTON_POSITIVE,
                    AppHelper.getStringResource("dialog_save"), timePickerDialog);
            timePickerDialog.setTitle(AppHelper.getStringResource("settings_date_time_dialog_time"));
        }
        return timePickerDialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int h, int m) {
        // %02d pads both fields to two digits, e.g. 7 and 3 give "07:03".
        timeView.setText(String.format("%02d:%02d", h, m));

        if (view != null) {
            // An exact class comparison, so a subclass of SettingsDateTime is not notified.
            if (target.getClass() == SettingsDateTime.class) {
                ((SettingsDateTime) target).onSetTimeClick(timeView);
            }
        }
    }
}
