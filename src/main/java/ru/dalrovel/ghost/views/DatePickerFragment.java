/*
 * A dialog fragment that shows a date picker seeded from a timestamp in seconds and writes the
 * chosen date into a target text view as dd.MM.yyyy. A timestamp of 0 means the current day, and
 * only a nonzero one fills the text view right away. When the user picks a date, the owner's class
 * decides what follows. For a FilterFragment the text also goes into EventMgr's start or end
 * fields, chosen by the text view's id, before the owner applies the filter. For SettingsDateTime
 * the owner's handler runs.
 */
package ru.dalrovel.ghost.views;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import ru.dalrovel.ghost.model.EventMgr;
import ru.dalrovel.ghost.tabs.FilterFragment;
import ru.dalrovel.ghost.tabs.settings.SettingsDateTime;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.tecel.fancontrol.R;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, DialogInterface.OnClickListener {
    TextView targetView;
    int timestamp;
    int year;
    int month;
    int day;
    DatePickerDialog dialog;

    Object owner;

    public DatePickerFragment(TextView view, int ts, Object owner) {
        super();
        targetView = view;
        timestamp = ts;
        this.owner = owner;

        Calendar c = Calendar.getInstance();
        if (ts != 0) {
            // The cast to long comes before the multiply, because in int any seconds value above
            // about 2.1 million would overflow.
            c.setTimeInMillis((long) ts * 1000);
        }
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        if (ts != 0) {
            // A null picker only fills the text; onDateSet skips the owner and EventMgr when the
            // view is null.
            this.onDateSet(null, year, month, day);
        }
    }

    /**
     * For the framework, which restores a shown dialog with this. Such a copy has no text view to
     * write to, so it closes.
     */
    public DatePickerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (targetView == null) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Month is zero-based as in Calendar. The fields seed the picker when the dialog is next
     * created, and the text is updated without notifying the owner.
     */
    public void setDate(int y, int m, int d) {
        this.year = y;
        this.month = m;
        this.day = d;
        this.onDateSet(null, year, month, day);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener is this fragment, so the picker's chosen date arrives in onDateSet.
        dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        if (dialog != null) {
            dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, AppHelper.getStringResource("dialog_cancel"), this);
            // The positive button's listener is the DatePickerDialog itself, which reports the
            // picked date through onDateSet. Cancel goes to this fragment's onClick, which only
            // dismisses.
            dialog.setButton(DatePickerDialog.BUTTON_POSITIVE, AppHelper.getStringResource("dialog_save"), dialog);
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int y, int m, int d) {
        // m is zero-based, hence m + 1: day 5 with month index 0 gives 05.01 followed by the year.
        targetView.setText(String.format("%02d.%02d.%d", d, m + 1, y));
        // Owners are matched by exact class, so a subclass of either owner gets only the text
        // update.
        if (view != null && owner.getClass() == FilterFragment.class) {
            if (targetView.getId() == R.id.search_date_from) {
                EventMgr.dateFrom = targetView.getText().toString();
                EventMgr.startTime = AppHelper.dateToTimestamp(targetView.getText().toString());
            } else if (targetView.getId() == R.id.search_date_to) {
                EventMgr.dateTo = targetView.getText().toString();
                EventMgr.endTime = AppHelper.dateToTimestamp(targetView.getText().toString());
            }
        }
        if (view != null && owner.getClass() == FilterFragment.class) {
            ((FilterFragment) owner).applyDateFilter(targetView);
        } else if (view != null && owner.getClass() == SettingsDateTime.class) {
            ((SettingsDateTime) owner).onSetDateClick(targetView);
        }
    }
}
