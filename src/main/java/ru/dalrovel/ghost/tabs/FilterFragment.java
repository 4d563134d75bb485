/*
 * Builds a filter screen with one checkbox per event type from LogEventType.getFilters(), plus a
 * date-range checkbox and two date fields that open date picker dialogs. Filter state lives in
 * EventMgr, both its static date fields and its singleton's per-type flags. That state is mirrored
 * to a private SharedPreferences file named by R.string.filter_preferences. Each checkbox change
 * or date change first updates EventMgr and then rewrites the preferences. On creation, views are
 * built first, then saved values are restored into EventMgr and the checkboxes, and only then are
 * the pickers created from the restored start and end times.
 */
package ru.dalrovel.ghost.tabs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import ru.dalrovel.ghost.logs.LogEventType;
import ru.dalrovel.ghost.model.EventMgr;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.Prefs;
import ru.dalrovel.ghost.views.DatePickerFragment;
import ru.tecel.fancontrol.R;

public class FilterFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

  DatePickerFragment dateFromPicker, dateToPicker;

  ArrayList<CheckBox> checkBoxes;
  TextView dateFromView, dateToView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated with a null parent, so root layout parameters from the XML are not applied.
    View rootView = inflater.inflate(R.layout.info_search_screen, null);
    initViews(rootView);
    return rootView;
  }

  private void initViews(View root) {

    LinearLayout layout = (LinearLayout) root.findViewById(R.id.checkboxLayout);
    checkBoxes = new ArrayList<CheckBox>();
    SparseArray<LogEventType.Filter> filters = LogEventType.getFilters();
    // Builds one row per filter, in the SparseArray's ascending key order.
    for (int i = 0; i < filters.size(); i++) {
      int key = filters.keyAt(i);
      LogEventType.Filter filter = filters.get(key);
      LinearLayout li = (LinearLayout) View.inflate(getActivity(), R.layout.filter_event_type, null);
      if (li != null) {
        TextView tv = ((TextView) li.findViewById(R.id.filterChckboxText));
        if (tv != null) {
          tv.setText(filter.name);
        }
        CheckBox  cb = (CheckBox) li.findViewById(R.id.filterCheckbox);
        if (cb != null) {
          cb.setText("");
          // The filter key is stored as the tag. onCheckedChanged parses it back, and
          // restorePreferences finds the checkbox again with findViewWithTag.
          cb.setTag(key);
          cb.setOnCheckedChangeListener(this);
          checkBoxes.add(cb);
        }
        // On the last row only (i + 1 equal to the size), the divider line is hidden so no
        // separator trails the list.
        if (i+1 >= filters.size()) {
          View vw = li.findViewById(R.id.filterLine);
          if (vw != null) vw.setVisibility(View.GONE);
        }
        layout.addView(li);
      }
    }

    dateFromView = (TextView) root.findViewById(R.id.search_date_from);
    dateToView = (TextView) root.findViewById(R.id.search_date_to);
    dateFromView.setOnClickListener(this);
    dateToView.setOnClickListener(this);

    CheckBox cb = (CheckBox) root.findViewById(R.id.filterDateCheckbox);
    if (cb != null) {
      cb.setOnCheckedChangeListener(this);
      // The date fields start enabled or disabled from the current EventMgr flag.
      // restorePreferences may then change that flag via the date checkbox.
      if (dateFromView != null) dateFromView.setEnabled(EventMgr.dateFilterEnabled);
      if (dateToView != null) dateToView.setEnabled(EventMgr.dateFilterEnabled);
    }

    restorePreferences(root);

    // Created after restorePreferences so the pickers start from the restored EventMgr start and
    // end times.
    dateFromPicker = new DatePickerFragment(dateFromView, EventMgr.startTime, this);
    dateToPicker = new DatePickerFragment(dateToView, EventMgr.endTime, this);

    ImageView imgFon = (ImageView)root.findViewById(R.id.disableFon);
    // The disableFon image is shown only while SMS mode is on, otherwise it is invisible.
    imgFon.setVisibility(Prefs.isSmsEnabled() ? View.VISIBLE : View.INVISIBLE);

  }

  private void restorePreferences(View view) {
    Context context = getActivity();
    if (context != null) {
      SharedPreferences settings = context.getSharedPreferences(getString(R.string.filter_preferences), Context.MODE_PRIVATE);
      if (settings != null) {
        // The start date comes from preferences, falling back to EventMgr. The end date is always
        // taken from EventMgr.dateTo, because savePreferences stores only the start date.
        if (dateFromView != null) dateFromView.setText(settings.getString("dateFrom", EventMgr.dateFrom));
        if (dateToView != null) dateToView.setText(EventMgr.dateTo);
        // The date checkbox's state is keyed by its resource id written as a string.
        EventMgr.dateFilterEnabled = settings.getBoolean(String.valueOf(R.id.filterDateCheckbox), EventMgr.dateFilterEnabled);
        if (EventMgr.dateFilterEnabled) {
          // Appending 00:00 and 23:59 makes the range cover both whole days.
          EventMgr.startTime = AppHelper.dateTimeToTimestamp(dateFromView.getText().toString() + " 00:00");
          EventMgr.endTime = AppHelper.dateTimeToTimestamp(dateToView.getText().toString() + " 23:59");
          EventMgr.dateFrom = dateFromView.getText().toString();
          EventMgr.dateTo = dateToView.getText().toString();
          EventMgr.getInstance().saveFilters();
        }
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.checkboxLayout);
        SparseArray<LogEventType.Filter> filters = LogEventType.getFilters();
        // Each type's flag is read from preferences under its key as a string. When a key is
        // missing, the flag EventMgr already holds is kept.
        for (int i = 0; i < filters.size(); i++) {
          int type = filters.keyAt(i);
          EventMgr.getInstance().setFilterEnabled(type, settings.getBoolean(String.valueOf(type), EventMgr.getInstance().isTypeEnabled(type)));
        }
        // Checkboxes are synced in a second pass, after all flags are set. setChecked fires the
        // listener when the state changes, which calls setFilterEnabled and savePreferences with
        // the same values.
        for (int i = 0; i < filters.size(); i++) {
          int type = filters.keyAt(i);
          CheckBox cb = (CheckBox) layout.findViewWithTag(type);
          if (cb != null) {
            cb.setChecked(EventMgr.getInstance().isTypeEnabled(type));
          }
        }
        CheckBox cb = (CheckBox) view.findViewById(R.id.filterDateCheckbox);
        // Checking the date box here runs onCheckedChanged, which re-derives the timestamps and
        // saves them.
        if (cb != null) cb.setChecked(EventMgr.dateFilterEnabled);
      }
    }
  }

  // Saving checkbox states in preferences
  private void savePreferences() {
    Context context = getActivity();
    if (context != null) {
      SharedPreferences settings = context.getSharedPreferences(getString(R.string.filter_preferences), Context.MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          SparseArray<LogEventType.Filter> filters = LogEventType.getFilters();
          for (int i = 0; i < filters.size(); i++) {
            int type = filters.keyAt(i);
            // Keys match those read in restorePreferences: the type number as a string, and the
            // date checkbox id as a string.
            editor.putBoolean(String.valueOf(type), EventMgr.getInstance().isTypeEnabled(type));
          }
          editor.putBoolean(String.valueOf(R.id.filterDateCheckbox), EventMgr.dateFilterEnabled);
          if (dateFromView != null) editor.putString("dateFrom", dateFromView.getText().toString());
          // commit writes synchronously, so the values are on disk when this returns.
          editor.commit();
        }
      }
    }
  }

  public void applyDateFilter(View view) {
    int id = view.getId();
    // When only the start date is set, the end date defaults to today (UTC)
    if (id == dateFromView.getId() && dateFromView.getText().length() > 0) {
      if (dateToView != null && dateToView.getText().length() == 0) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Day and month are zero-padded and Calendar.MONTH is 0-based, so day 5 with month index 2
        // gives 05.03 followed by the year.
        dateToView.setText(String.format("%02d.%02d.%d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH)+1, c.get(Calendar.YEAR)));
      }
    }

    // The timestamps are updated only while the date filter is on. Preferences are saved either
    // way.
    if (EventMgr.dateFilterEnabled) {
      EventMgr.startTime = AppHelper.dateTimeToTimestamp(dateFromView.getText().toString() + " 00:00");
      EventMgr.endTime = AppHelper.dateTimeToTimestamp(dateToView.getText().toString() + " 23:59");
      EventMgr.dateFrom = dateFromView.getText().toString();
      EventMgr.dateTo = dateToView.getText().toString();
      EventMgr.getInstance().saveFilters();
    }
    savePreferences();
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // The date checkbox is recognised by id. Every other checkbox is an event-type box carrying
    // its key as a tag.
    if (buttonView.getId() == R.id.filterDateCheckbox) {
      if (dateFromView != null) dateFromView.setEnabled(isChecked);
      if (dateToView != null) dateToView.setEnabled(isChecked);
      if (isChecked) {
        if (dateFromView != null && dateFromView.getText().length() > 0) {
          if (dateToView != null && dateToView.getText().length() == 0) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            dateToView.setText(String.format("%02d.%02d.%d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH)+1, c.get(Calendar.YEAR)));
          }
        }
        // Timestamps are recomputed only when both fields hold text. Otherwise the previous
        // EventMgr times stay, but the filter is still flagged as enabled.
        if (dateFromView.getText().toString().length() > 0 && dateToView.getText().toString().length() > 0) {
          EventMgr.startTime = AppHelper.dateTimeToTimestamp(dateFromView.getText().toString() + " 00:00");
          EventMgr.endTime = AppHelper.dateTimeToTimestamp(dateToView.getText().toString() + " 23:59");
          EventMgr.dateFrom = dateFromView.getText().toString();
          EventMgr.dateTo = dateToView.getText().toString();
          EventMgr.getInstance().saveFilters();
        }
        EventMgr.dateFilterEnabled = true;
      } else {
        // Zero start and end times mark the date range as off. The field texts are still copied so
        // they can be shown again later.
        EventMgr.startTime = 0;
        EventMgr.endTime = 0;
        EventMgr.dateFrom = dateFromView.getText().toString();
        EventMgr.dateTo = dateToView.getText().toString();
        EventMgr.dateFilterEnabled = false;
        EventMgr.getInstance().saveFilters();
      }
    } else {
      // The tag holds the Integer set in initViews; toString and parseInt turn it back into the
      // filter key.
      int type = Integer.parseInt(buttonView.getTag().toString());
      EventMgr.getInstance().setFilterEnabled(type, isChecked);
    }

    savePreferences();
  }

  @Override
  public void onClick(View view) {
    // Each date field opens its own picker. Both pickers are shown under the same fragment tag.
    switch (view.getId()) {
      case R.id.search_date_from:
        dateFromPicker.show(getActivity().getSupportFragmentManager(), "datePicker");
        break;
      case R.id.search_date_to:
        dateToPicker.show(getActivity().getSupportFragmentManager(), "datePicker");
        break;
      default:
        break;
    }
  }

}
