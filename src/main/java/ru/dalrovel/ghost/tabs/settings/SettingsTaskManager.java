/*
 * Runs three screens from one fragment class, chosen by the mode given at construction. The list
 * screen groups the device's schedule and timer tasks into engine start, engine with preheat,
 * heater and ventilation sections. The two editor screens change one schedule task or one timer
 * task. The list asks ServiceProvider for tasks, then waits for a local broadcast before
 * rebuilding its rows from TaskManager.getTasks(). Rows can toggle a task, mark it for deletion or
 * push an editor instance that holds the same Task object. Editors copy their picker, checkbox and
 * day selections into that Task, pass it to TaskManager.saveTask with this fragment as listener,
 * and close themselves in onResult for some return codes. The static needsAutoRefresh flag is
 * shared by all instances, so a result reported to an editor makes the list reload when it
 * resumes.
 */
package ru.dalrovel.ghost.tabs.settings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;

import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.SoftwareVersion;
import ru.dalrovel.ghost.model.StateService;
import ru.dalrovel.ghost.model.StateService4;
import ru.dalrovel.ghost.model.Task;
import ru.dalrovel.ghost.model.TaskManager;
import ru.dalrovel.ghost.tabs.BaseFragment;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.dalrovel.ghost.utils.Listener;
import ru.dalrovel.ghost.utils.ServiceProvider;
import ru.dalrovel.ghost.views.CustomPicker;
import ru.dalrovel.ghost.views.CustomPickerListener;
import ru.tecel.fancontrol.R;

public class SettingsTaskManager extends BaseFragment implements OnClickListener, CustomPickerListener, OnCheckedChangeListener, Listener
{
	/**
	 * Screen mode: modeList, modeSchedule or modeTimer. It is fixed at construction and picks the
	 * layout onCreateView inflates and the branches taken in onClick, updateSaveButton, onResult
	 * and onResume.
	 */
	private final int mode;
	/**
	 * In list mode, true turns rows into deletion markers. On/off toggles are hidden, delete
	 * markers are shown, and the Delete/Cancel panel replaces the add buttons. Only the
	 * five-argument constructor can set it to true.
	 */
	public final boolean deleteMode;
	/**
	 * When true, the editor screens load their controls from editedTask. newInstance always passes
	 * true, so the default-value branches in onCreateView run only for instances built directly
	 * with false.
	 */
	public final boolean editMode;
	/**
	 * Task changed in place by the editor screens and null for the list screen. Fields are written
	 * into this object on save, so the list's own Task instance is the one handed to
	 * TaskManager.saveTask.
	 */
	private final Task editedTask;

	/**
	 * Set by requestTasks and cleared by taskReceiver, so only a broadcast that answers this
	 * screen's own request rebuilds the rows.
	 */
	private boolean taskRequested = false;
	private boolean isResumed = false;

	// режимы экрана
	public static final int modeList = 1;
	/**
	 * Mode values. modeList is public, while the two editor modes are used only inside this class
	 * through newInstance.
	 */
	private static final int modeSchedule = 2;
	private static final int modeTimer = 3;

	// окно со списком заданий
	private PullToRefreshScrollView refreshView;
	/**
	 * Each section has an outer layout that is hidden when its feature is unavailable, an
	 * underline below its header, and an inner container that rebuildTaskViews fills with task
	 * rows.
	 */
	private LinearLayout engineStartLayout;
	private LinearLayout enginePreheatStartLayout;
	private LinearLayout heaterLayout;
	private LinearLayout ventilationLayout;
	private View engineStartUnderline;
	private View enginePreheatStartUnderline;
	private View heaterUnderline;
	private View ventilationUnderline;
	private LinearLayout engineStartTasks;
	private LinearLayout enginePreheatStartTasks;
	private LinearLayout heaterTasks;
	private LinearLayout ventilationTasks;

	// экран расписания
	private static final int defaultHour = 8;
	/**
	 * Together with defaultHour, gives 8:00 as the start for a new timer. New schedules start at
	 * the current time instead.
	 */
	private static final int defaultMinute = 0;
	/**
	 * Seven days. Flag numbers run 1..7, so day index i maps to flag i+1 and to the resource names
	 * days_(i+1), selectionDay(i+1) and underlineDay(i+1).
	 */
	private static final int dayCount = 7;
	/**
	 * For each day, index 0 is the clickable selectionDayN view and index 1 the underlineDayN
	 * view. The selected state of the underline view is what records whether that day is chosen.
	 */
	private ArrayList<ArrayList<View>> dayViews;
	/**
	 * A checked box means the schedule repeats, which is stored as oneTime false.
	 */
	private CheckBox repeatCheck;
	private CustomPicker hoursPicker;
	private CustomPicker minutesPicker;
	/**
	 * Picker labels. The ranges start at 0 and step by 1, so a picker index equals the hour or
	 * minute it shows.
	 */
	private ArrayList<String> hourLabels;
	private ArrayList<String> minuteLabels;

	// экран таймера
	private CheckBox singleCheck;
	/**
	 * Timer type checkboxes. The singleButton and periodicallyButton clicks keep them mutually
	 * exclusive, and a checked single box is stored as oneTime true.
	 */
	private CheckBox periodicallyCheck;
	private TextView headerText;
	private View singleButton;
	private View periodicallyButton;

	private View rootView;

	/**
	 * Snapshot taken by rebuildTaskViews. Each row's checkButton tag is an index into this list,
	 * so it must stay the list the rows were built from.
	 */
	private List<Task> tasks;
	/**
	 * Ranges used by fillPickers: 0..23 in steps of 1 gives 24 hour labels, and 0..59 gives 60
	 * minute labels.
	 */
	private static final int minHours  = 0;
	private static final int maxHours  = 23;
	private static final int hoursStep = 1;

	private static final int minMinutes  = 0;
	private static final int maxMinutes  = 59;
	private static final int minutesStep = 1;

	/**
	 * Static, so the list instance and the editor instances stacked on it share one value. Every
	 * constructor overwrites it: the default constructor sets true and newInstance passes false.
	 * onResult sets it, and the list's onResume reloads once and clears it.
	 */
	private static boolean needsAutoRefresh;

	/**
	 * Because && binds tighter than ||, the result is true when StateService4 reports ventilation
	 * enabled and either asSubType is false or the GSM revision is at least 2880. Demo mode always
	 * gives true. With asSubType false it decides whether the section is shown; with true it
	 * decides whether adding offers the schedule/timer dialog.
	 */
	private boolean isVentilationAvailable(boolean asSubType)
	{
		boolean result = false;

		SoftwareVersion sw  = ProfileMgr.getCurrentProfile().getSoftwareVersion();
		StateService4   ss4 = ProfileMgr.getCurrentProfile().getStateService4();

		if( asSubType && ss4.isVentilationEnabled() && sw.getGsmSoftwareRevision() >= 2880 ||
			!asSubType && ss4.isVentilationEnabled() || AppHelper.isDemoMode() )
		{
			result = true;
		}

		return result;
	}

	/**
	 * Same shape as isVentilationAvailable, but needs both automatic engine and automatic heater
	 * enabled in StateService. Example: with both enabled and revision 2700, the result is false
	 * for asSubType true and true for asSubType false.
	 */
	private boolean isPreheatAvailable(boolean asSubType)
	{
		boolean result = false;

		SoftwareVersion sw        = ProfileMgr.getCurrentProfile().getSoftwareVersion();
		StateService    stateSvc1 = ProfileMgr.getCurrentProfile().getStateService();

		if( asSubType && stateSvc1.isAutomaticEngineEnabled() && stateSvc1.isAutomaticHeaterEnabled() && sw.getGsmSoftwareRevision() >= 2880 ||
			!asSubType && stateSvc1.isAutomaticEngineEnabled() && stateSvc1.isAutomaticHeaterEnabled() || AppHelper.isDemoMode() )
		{
			result = true;
		}

		return result;
	}

	/**
	 * Requires automatic engine enabled in StateService. With asSubType true it also requires a
	 * GSM revision of at least 2880. Demo mode returns true regardless.
	 */
	private boolean isEngineStartAvailable(boolean asSubType)
	{
		boolean result = false;

		SoftwareVersion sw        = ProfileMgr.getCurrentProfile().getSoftwareVersion();
		StateService    stateSvc1 = ProfileMgr.getCurrentProfile().getStateService();

		if( asSubType && stateSvc1.isAutomaticEngineEnabled() && sw.getGsmSoftwareRevision() >= 2880 ||
			!asSubType && stateSvc1.isAutomaticEngineEnabled() || AppHelper.isDemoMode() )
		{
			result = true;
		}

		return result;
	}

	/**
	 * Requires automatic heater enabled in StateService. With asSubType true it also requires a
	 * GSM revision of at least 2880. Demo mode returns true regardless.
	 */
	private boolean isHeaterAvailable(boolean asSubType)
	{
		boolean result = false;

		SoftwareVersion sw        = ProfileMgr.getCurrentProfile().getSoftwareVersion();
		StateService    stateSvc1 = ProfileMgr.getCurrentProfile().getStateService();

		if( asSubType && stateSvc1.isAutomaticHeaterEnabled() && sw.getGsmSoftwareRevision() >= 2880 ||
			!asSubType && stateSvc1.isAutomaticHeaterEnabled() || AppHelper.isDemoMode() )
		{
			result = true;
		}

		return result;
	}

	/**
	 * Calls TaskManager.reset and then asks the service for a fresh list, which taskReceiver
	 * handles when it arrives as a broadcast. taskRequested is set before the request goes out, so
	 * the receiver can match the reply.
	 */
	private void requestTasks()
	{
		taskRequested = true;
		TaskManager.reset();
		ServiceProvider.getInstance().requestTaskList();
	}

	/**
	 * Builds new label lists on each call and hands them to the pickers that were found. In
	 * onCreateView it runs before setCurrentIndex, so the indexes point into filled lists. Each
	 * label is the number followed by a localized unit string.
	 */
	private void fillPickers()
	{
		hourLabels = new ArrayList<>();

		for( int i = minHours; i <= maxHours; i += hoursStep )
		{
			hourLabels.add(i + " " + getResources().getString(R.string.settings_time_hours));
		}

		if( hoursPicker != null )
		{
			hoursPicker.setValues(hourLabels);
		}

		minuteLabels = new ArrayList<>();

		for( int i = minMinutes; i <= maxMinutes; i += minutesStep )
		{
			minuteLabels.add(i + " " + getResources().getString(R.string.settings_time_mins));
		}

		if( minutesPicker != null )
		{
			minutesPicker.setValues(minuteLabels);
		}
	}

	/**
	 * Clears all four section containers, then inflates one row per task from
	 * TaskManager.getTasks(). Schedule tasks (paramType 0) are always shown. Timer tasks
	 * (paramType 1) are shown only on GSM revision 2880 or later, or in demo mode. Other paramType
	 * values are skipped. Rows go to sections by subType 0, 5, 1 or 6, and a row with any other
	 * subType is inflated but never added.
	 */
	private void rebuildTaskViews()
	{
		SoftwareVersion sw = ProfileMgr.getCurrentProfile().getSoftwareVersion();

		if( engineStartTasks != null )
		{
			engineStartTasks.removeAllViews();
		}

		if( enginePreheatStartTasks != null )
		{
			enginePreheatStartTasks.removeAllViews();
		}

		if( heaterTasks != null )
		{
			heaterTasks.removeAllViews();
		}

		if( ventilationTasks != null )
		{
			ventilationTasks.removeAllViews();
		}

		tasks = TaskManager.getTasks();

		for( int i = 0; i < tasks.size(); i++ )
		{
			Task t = tasks.get(i);

			if( t.paramType == 0 || t.paramType == 1 && (sw.getGsmSoftwareRevision() >= 2880 || AppHelper.isDemoMode()) )
			{
				View taskView = null;

				if( t.paramType == 0 ) // schedule task
				{
					taskView = View.inflate(mainActivity, R.layout.settings_task_manager_schedule_task, null);

					if( taskView != null )
					{
						TextView textView = taskView.findViewById(R.id.timeToStart);

						if( textView != null )
						{
							// Zero-padded start time from param1 as the hour and param2 as the
							// minute; for example, 7 and 5 give 07:05.
							textView.setText(String.format("%02d", t.param1) + ":" + String.format("%02d", t.param2));
						}

						textView = taskView.findViewById(R.id.daysToStart);

						if( textView != null )
						{
							String text = "";
							int    cnt  = 0;

							// Appends each selected day's name with a trailing space and adds a
							// line break after the third selected day. Five selected days
							// therefore show as three names, a line break, then two names.
							for( byte day = 1; day <= dayCount; day++ )
							{
								if( t.isFlagSet(day) )
								{
									// Day names are looked up at run time by the resource names
									// days_1 to days_7.
									text += getResources().getString(getResources().getIdentifier("days_" + day, "string", mainActivity.getPackageName())) + " ";
									cnt++;

									if( cnt == 3 )
									{
										text += "\n";
									}
								}
							}

							textView.setText(text);
						}

						View but = taskView.findViewById(R.id.checkButton);

						if( but != null )
						{
							// Index tag read back in onClick to find this row's Task in tasks when
							// its check area is tapped.
							but.setTag(i);
							but.setOnClickListener(this);
						}

						// Delete mode swaps the on/off toggle for the delete marker. Otherwise the
						// toggle is shown with a selected state that mirrors t.enabled.
						if( deleteMode )
						{
							but = taskView.findViewById(R.id.turnOnOffButton);

							if( but != null )
							{
								but.setVisibility(View.GONE);
							}

							but = taskView.findViewById(R.id.deleteButton);

							if( but != null )
							{
								but.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							but = taskView.findViewById(R.id.turnOnOffButton);

							if( but != null )
							{
								but.setSelected(t.enabled);
								but.setVisibility(View.VISIBLE);
							}

							but = taskView.findViewById(R.id.deleteButton);

							if( but != null )
							{
								but.setVisibility(View.GONE);
							}
						}

						but = taskView.findViewById(R.id.taskEdit);

						if( but != null )
						{
							// The edit area carries the Task object itself, unlike checkButton,
							// which carries an index.
							but.setTag(t);
							but.setOnClickListener(this);
						}
					}
				}
				else // timer task
				{
					taskView = View.inflate(mainActivity, R.layout.settings_task_manager_timer_task, null);

					if( taskView != null )
					{
						// For demo-mode or disabled timers, value is copied into backupValue
						// before the labels are built, so the before- and after-start texts show
						// the full configured time.
						if( AppHelper.isDemoMode() || !t.enabled )
						{
							t.backupValue = t.value;
						}

						// One-time timers show only taskEdit2 with the after-start text. Periodic
						// timers show taskEdit with the period and, while enabled, the time before
						// the next start.
						if( t.oneTime ) // isSingle
						{
							if( taskView.findViewById(R.id.taskEdit) != null )
							{
								taskView.findViewById(R.id.taskEdit).setVisibility(View.GONE);
							}

							if( taskView.findViewById(R.id.taskEdit2) != null )
							{
								taskView.findViewById(R.id.taskEdit2).setVisibility(View.VISIBLE);
							}

							TextView text = taskView.findViewById(R.id.timerBeforeStart2);

							if( text != null )
							{
								// The minute count is split into whole hours and a remainder and
								// substituted for %h% and %m%; for example, 135 gives 2 and 15.
								text.setText(getResources().getString(R.string.settings_task_manager_timer_time_after_info).replace("%h%", String.valueOf(t.backupValue / 60)).replace("%m%", String.valueOf(t.backupValue % 60)));
							}
						}
						else // !t.isSingle
						{
							if( taskView.findViewById(R.id.taskEdit) != null )
							{
								taskView.findViewById(R.id.taskEdit).setVisibility(View.VISIBLE);
							}

							if( taskView.findViewById(R.id.taskEdit2) != null )
							{
								taskView.findViewById(R.id.taskEdit2).setVisibility(View.GONE);
							}

							TextView text = taskView.findViewById(R.id.timerPeriod);

							if( text != null )
							{
								text.setText(getResources().getString(R.string.settings_task_manager_timer_time_period_info).replace("%h%", String.valueOf(t.value / 60)).replace("%m%", String.valueOf(t.value % 60)));
							}

							text = taskView.findViewById(R.id.timeBeforeStart);

							if( text != null )
							{
								text.setText(getResources().getString(R.string.settings_task_manager_timer_time_before_info).replace("%h%", String.valueOf(t.backupValue / 60)).replace("%m%", String.valueOf(t.backupValue % 60)));

								if( t.enabled )
								{
									text.setVisibility(View.VISIBLE);
								}
								else
								{
									text.setVisibility(View.GONE);
								}
							}
						}

						// Timer rows are wired like schedule rows, and both taskEdit and taskEdit2
						// carry the Task, so either visible edit area opens the editor.
						View but = taskView.findViewById(R.id.checkButton);

						if( but != null )
						{
							but.setTag(i);
							but.setOnClickListener(this);
						}

						if( deleteMode )
						{
							but = taskView.findViewById(R.id.turnOnOffButton);

							if( but != null )
							{
								but.setVisibility(View.GONE);
							}

							but = taskView.findViewById(R.id.deleteButton);

							if( but != null )
							{
								but.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							but = taskView.findViewById(R.id.turnOnOffButton);

							if( but != null )
							{
								but.setSelected(t.enabled);
								but.setVisibility(View.VISIBLE);
							}

							but = taskView.findViewById(R.id.deleteButton);

							if( but != null )
							{
								but.setVisibility(View.GONE);
							}
						}

						but = taskView.findViewById(R.id.taskEdit);

						if( but != null )
						{
							but.setTag(t);
							but.setOnClickListener(this);
						}

						but = taskView.findViewById(R.id.taskEdit2);

						if( but != null )
						{
							but.setTag(t);
							but.setOnClickListener(this);
						}
					}
				}

				// In delete mode a section's header underline, hidden in onCreateView, is shown
				// again once the section receives its first row.
				if( t.subType == 0 && engineStartTasks != null )
				{
					engineStartTasks.addView(taskView);

					if( deleteMode )
					{
						if( engineStartUnderline != null && engineStartUnderline.getVisibility() == View.GONE )
						{
							engineStartUnderline.setVisibility(View.VISIBLE);
						}
					}
				}
				else if( t.subType == 5 )
				{
					enginePreheatStartTasks.addView(taskView);

					if( deleteMode )
					{
						if( enginePreheatStartUnderline != null && enginePreheatStartUnderline.getVisibility() == View.GONE )
						{
							enginePreheatStartUnderline.setVisibility(View.VISIBLE);
						}
					}
				}
				else if( t.subType == 1 )
				{
					heaterTasks.addView(taskView);

					if( deleteMode )
					{
						if( heaterUnderline != null && heaterUnderline.getVisibility() == View.GONE )
						{
							heaterUnderline.setVisibility(View.VISIBLE);
						}
					}
				}
				else if( t.subType == 6 )
				{
					ventilationTasks.addView(taskView);

					if( deleteMode )
					{
						if( ventilationUnderline != null && ventilationUnderline.getVisibility() == View.GONE )
						{
							ventilationUnderline.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}

		// Only the last row of each section has its own underline state set here. It is hidden in
		// delete mode and shown otherwise. The earlier rows are newly inflated and keep their
		// layout default.
		if( engineStartTasks != null && engineStartTasks.getChildCount() > 0 )
		{
			View underline = engineStartTasks.getChildAt(engineStartTasks.getChildCount() - 1).findViewById(R.id.taskUnderline);

			if( underline != null )
			{
				if( deleteMode )
				{
					underline.setVisibility(View.GONE);
				}
				else
				{
					underline.setVisibility(View.VISIBLE);
				}
			}
		}

		if( enginePreheatStartTasks != null && enginePreheatStartTasks.getChildCount() > 0 )
		{
			View underline = enginePreheatStartTasks.getChildAt(enginePreheatStartTasks.getChildCount() - 1).findViewById(R.id.taskUnderline);

			if( underline != null )
			{
				if( deleteMode )
				{
					underline.setVisibility(View.GONE);
				}
				else
				{
					underline.setVisibility(View.VISIBLE);
				}
			}
		}

		if( heaterTasks != null && heaterTasks.getChildCount() > 0 )
		{
			View underline = heaterTasks.getChildAt(heaterTasks.getChildCount() - 1).findViewById(R.id.taskUnderline);

			if( underline != null )
			{
				if( deleteMode )
				{
					underline.setVisibility(View.GONE);
				}
				else
				{
					underline.setVisibility(View.VISIBLE);
				}
			}
		}

		if( ventilationTasks != null && ventilationTasks.getChildCount() > 0 )
		{
			View underline = ventilationTasks.getChildAt(ventilationTasks.getChildCount() - 1).findViewById(R.id.taskUnderline);

			if( underline != null )
			{
				if( deleteMode )
				{
					underline.setVisibility(View.GONE);
				}
				else
				{
					underline.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Acts only on the two editor screens. The list screen matches neither branch and leaves every
	 * button unchanged.
	 */
	private void updateSaveButton()
	{
		boolean newButtonState = false;

		// Save is enabled only when the editor differs from editedTask. A checked repeat box
		// corresponds to oneTime being false. Picker indices are compared directly with param1 and
		// param2, which works because index equals value.
		if( mode == modeSchedule && repeatCheck != null && hoursPicker != null && minutesPicker != null && rootView.findViewById(R.id.btn_save) != null )
		{
			boolean daysEqual = true;

			for( int i = 0; i < dayCount; i++ )
			{
				// Compares day i's underline selection with flag i+1 and stops at the first
				// difference.
				if( dayViews.get(i).get(1) != null && dayViews.get(i).get(1).isSelected() != editedTask.isFlagSet((byte)(i + 1)) )
				{
					daysEqual = false;
					break;
				}
			}

			if( !((!editedTask.oneTime && repeatCheck.isChecked() || editedTask.oneTime && !repeatCheck.isChecked()) && editedTask.param1 == hoursPicker.getCurrentIndex() && editedTask.param2 == minutesPicker.getCurrentIndex() && daysEqual) )
			{
				newButtonState = true;
			}

			if( !newButtonState )
			{
				rootView.findViewById(R.id.btn_save).setEnabled(false);
			}
			else
			{
				rootView.findViewById(R.id.btn_save).setEnabled(true);
			}
		}
		else if( mode == modeTimer && singleCheck != null && hoursPicker != null && minutesPicker != null && rootView.findViewById(R.id.btn_save) != null )
		{
			// On the timer form, "unchanged" means the same type and editedTask.value equal to
			// hours*60+minutes. Example: value 90 with the pickers at 1 and 30 and the same type
			// leaves Save disabled.
			if( !((editedTask.oneTime && singleCheck.isChecked() || !editedTask.oneTime && periodicallyCheck.isChecked()) && editedTask.value == hoursPicker.getCurrentIndex() * 60 + minutesPicker.getCurrentIndex()) )
			{
				newButtonState = true;
			}

			if( !newButtonState )
			{
				rootView.findViewById(R.id.btn_save).setEnabled(false);
			}
			else
			{
				rootView.findViewById(R.id.btn_save).setEnabled(true);
			}
		}
	}

	/**
	 * In list mode, codes 0 and 5 leave needsAutoRefresh false and any other code sets it; codes
	 * 0, 13 and 5 also close the current fragment. In editor modes the static flag is always set,
	 * so the list reloads on resume, and the editor is popped only on code 0. Always returns true.
	 */
	@Override
	public boolean onResult(int _returnCode)
	{
		if( mode == modeList )
		{
			needsAutoRefresh = _returnCode != 0 && _returnCode != 5;

			if( _returnCode == 0 || _returnCode == 13 || _returnCode == 5 )
			{
				mainActivity.hideCurrentFragment();
			}
		}
		else
		{
			needsAutoRefresh = true;

			if( _returnCode == 0 )
			{
				mainActivity.safePopFragment();
			}
		}

		return true;
	}

	/**
	 * Called when a picker's scroll settles, so Save follows the newly chosen hour or minute.
	 */
	@Override
	public void onScrollSettled()
	{
		updateSaveButton();
	}

	/**
	 * Fires for the repeat, single and periodic checkboxes alike. Each change only re-evaluates
	 * Save and writes nothing to the Task.
	 */
	@Override
	public void onCheckedChanged(CompoundButton _buttonView, boolean _isChecked)
	{
		updateSaveButton();
	}

	@Override
	public boolean isSettingsScreen()
	{
		return true;
	}

	/**
	 * One click handler for all three screens, dispatched on view id. btn_save, btn_cancel and
	 * checkButton appear on more than one screen, so their branches use mode or deleteMode to
	 * choose what to do.
	 */
	@Override
	public void onClick(final View _v)
	{
		if( _v.getId() == R.id.btn_delete )
		{
			// Deletion goes through TaskManager.removeNextTask with this fragment as listener, and
			// only when findHighestActiveTask returns a task.
			if( TaskManager.findHighestActiveTask() != null )
			{
				TaskManager.removeNextTask(this);
			}
		}
		else if( _v.getId() == R.id.btn_save )
		{
			if( mode == modeSchedule )
			{
				boolean doSave = false;

				// Saving a schedule requires at least one selected day. Otherwise a toast is shown
				// and editedTask is left unchanged.
				for( int i = 0; dayViews != null && i < dayViews.size(); i++ )
				{
					if( dayViews.get(i).get(1) != null && dayViews.get(i).get(1).isSelected() )
					{
						doSave = true;
						break;
					}
				}

				if( doSave )
				{
					if( hoursPicker != null && minutesPicker != null && dayViews != null && repeatCheck != null )
					{
						editedTask.enabled = true; // активное задание
						editedTask.oneTime = !repeatCheck.isChecked(); // repeatCheckbox.isChecked - это повторять ежедневно!
						// Picker indexes are cast to byte directly as hours and minutes, which
						// works because indexes equal values within 0..23 and 0..59.
						editedTask.param1 = (byte)hoursPicker.getCurrentIndex();
						editedTask.param2 = (byte)minutesPicker.getCurrentIndex();

						for( int i = 0; dayViews != null && i < dayViews.size(); i++ )
						{
							// flags
							if( dayViews.get(i).get(1) != null )
							{
								editedTask.setFlag((byte)(i + 1), dayViews.get(i).get(1).isSelected());
							}
						}

						TaskManager.saveTask(mainActivity, editedTask, this);
					}
				}
				else
				{
					AppHelper.showToastOnUiThread(mainActivity, getResources().getString(R.string.settings_task_manager_schedule_alert));
				}
			}
			else
			{
				// A timer of 0 h 0 min is refused with a toast before anything is written to
				// editedTask.
				if( hoursPicker != null && minutesPicker != null && hoursPicker.getCurrentIndex() == 0 && minutesPicker.getCurrentIndex() == 0 )
				{
					AppHelper.showToastOnUiThread(mainActivity, getResources().getString(R.string.settings_task_manager_timer_alert));
				}
				else if( hoursPicker != null && minutesPicker != null && singleCheck != null && periodicallyCheck != null )
				{
					editedTask.enabled = true; // активное задание
					editedTask.oneTime = singleCheck.isChecked(); // однократное задание
					// The timer duration is stored in minutes; for example, 2 h 15 min becomes
					// 135.
					editedTask.value = hoursPicker.getCurrentIndex() * 60 + minutesPicker.getCurrentIndex();

					TaskManager.saveTask(mainActivity, editedTask, this);
				}
			}
		}
		else if( _v.getId() == R.id.singleButton )
		{
			// Choosing single unchecks periodic and sets a header naming the heater for subType 1,
			// ventilation for 6, or the engine for any other subType.
			if( singleCheck != null && periodicallyCheck != null )
			{
				singleCheck.setChecked(true);
				periodicallyCheck.setChecked(false);

				if( editedTask.subType == 1 )
				{
					headerText.setText(getResources().getText(R.string.settings_task_manager_timer_single_header_heater));
				}
				else if( editedTask.subType == 6 )
				{
					headerText.setText(getResources().getText(R.string.settings_task_manager_timer_single_header_ventilation));
				}
				else
				{
					headerText.setText(getResources().getText(R.string.settings_task_manager_timer_single_header_engine));
				}
			}
		}
		else if( _v.getId() == R.id.periodicallyButton )
		{
			if( singleCheck != null && periodicallyCheck != null )
			{
				singleCheck.setChecked(false);
				periodicallyCheck.setChecked(true);

				if( headerText != null )
				{
					headerText.setText(getResources().getText(R.string.settings_task_manager_timer_periodically_header));
				}
			}
		}
		else if( _v.getId() == R.id.btn_cancel )
		{
			mainActivity.popFragment();
		}
		else if( _v.getId() == R.id.checkButton )
		{
			// The row's other views are found through the tapped view's parent. In delete mode the
			// marker toggles, Task.inProgress records the mark, and the tag must parse to an index
			// inside tasks before the Task is touched.
			if( deleteMode )
			{
				View deleteButton = ((ViewGroup)_v.getParent()).findViewById(R.id.deleteButton);

				if( deleteButton != null )
				{
					deleteButton.setSelected(!deleteButton.isSelected());
				}

				if( deleteButton != null && _v.getTag() != null && Integer.parseInt(_v.getTag().toString()) >= 0 && Integer.parseInt(_v.getTag().toString()) < tasks.size() )
				{
					Task task = tasks.get(Integer.parseInt(_v.getTag().toString()));

					if( task != null )
					{
						task.inProgress = deleteButton.isSelected();
					}
				}

				updateDeleteButton();
			}
			else
			{
				// Outside delete mode, a tap flips the toggle first and then saves the task with
				// enabled set to the new toggle state.
				View onOffButton = ((ViewGroup)_v.getParent()).findViewById(R.id.turnOnOffButton);

				if( onOffButton != null )
				{
					onOffButton.setSelected(!onOffButton.isSelected());
				}

				if( onOffButton != null && _v.getTag() != null && Integer.parseInt(_v.getTag().toString()) >= 0 && Integer.parseInt(_v.getTag().toString()) < tasks.size() )
				{
					Task task = tasks.get(Integer.parseInt(_v.getTag().toString()));

					if( task != null )
					{
						task.enabled = onOffButton.isSelected();
						TaskManager.saveTask(mainActivity, task, this);
					}
				}
			}
		}
		else if( (_v.getId() == R.id.taskEdit || _v.getId() == R.id.taskEdit2) && !deleteMode )
		{
			Task currentTask = (Task)_v.getTag();

			if( currentTask != null )
			{
				pushFragment(SettingsTaskManager.newInstance((currentTask.paramType == 0) ? modeSchedule : modeTimer, currentTask));
			}
		}
		else if( _v.getId() == R.id.addEngineStartTask || _v.getId() == R.id.addEnginePreheatStartTask || _v.getId() == R.id.addHeaterTask || _v.getId() == R.id.addVentilationTask )
		{
			// Adding is refused once TaskManager.countValidTasks reaches TaskManager.limit.
			if( TaskManager.countValidTasks() >= TaskManager.limit )
			{
				AppHelper.showToastOnUiThread(mainActivity, getResources().getString(R.string.maximum_task_count));
			}
			else
			{
				AlertDialog.Builder builder  = new AlertDialog.Builder(mainActivity);
				final View          taskTypeView = View.inflate(getActivity(), R.layout.task_type_view, null);

				if( taskTypeView != null )
				{
					// The new task starts with queueIndex -1 and takes its subType from the add
					// button that was tapped.
					final Task newTask = new Task();
					newTask.queueIndex = -1;

					if( _v.getId() == R.id.addEngineStartTask )
					{
						newTask.subType = 0;  // engine start
					}
					else if( _v.getId() == R.id.addEnginePreheatStartTask )
					{
						newTask.subType = 5;  // engine+preheat start
					}
					else if( _v.getId() == R.id.addHeaterTask )
					{
						newTask.subType = 1; // heater
					}
					else if( _v.getId() == R.id.addVentilationTask )
					{
						newTask.subType = 6; // ventilation
					}

					// If the subtype passes its availability check with asSubType true, which
					// includes the revision test, a dialog lets the user choose schedule or timer.
					// Otherwise the schedule editor opens directly.
					if( _v.getId() == R.id.addEngineStartTask && isEngineStartAvailable(true) || _v.getId() == R.id.addEnginePreheatStartTask && isPreheatAvailable(true) || _v.getId() == R.id.addHeaterTask && isHeaterAvailable(true) || _v.getId() == R.id.addVentilationTask && isVentilationAvailable(true) )
					{
						final RadioGroup radioGroup = taskTypeView.findViewById(R.id.radioSelection);
						View             optionView = taskTypeView.findViewById(R.id.schedule);

						if( optionView != null )
						{
							// Tapping either option row checks its radio button, so the whole row
							// works as the selector.
							optionView.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View _v)
								{
									if( radioGroup != null )
									{
										radioGroup.check(R.id.radioSchedule);
									}
								}
							});
						}

						optionView = taskTypeView.findViewById(R.id.timer);

						if( optionView != null )
						{
							optionView.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View _v)
								{
									if( radioGroup != null )
									{
										radioGroup.check(R.id.radioTimer);
									}
								}
							});
						}

						builder.setTitle(R.string.settings_task_manager_dialog_header).setView(taskTypeView).setPositiveButton(R.string.settings_task_manager_dialog_okbtn, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface _dialog, int _id)
							{
								// paramType is set from the checked radio button before the editor
								// is pushed. If neither button is checked, the dialog just closes.
								if( radioGroup != null && radioGroup.getCheckedRadioButtonId() == R.id.radioSchedule )
								{
									newTask.paramType = 0;
									pushFragment(SettingsTaskManager.newInstance(modeSchedule, newTask));
								}
								else if( radioGroup != null && radioGroup.getCheckedRadioButtonId() == R.id.radioTimer )
								{
									newTask.paramType = 1;
									pushFragment(SettingsTaskManager.newInstance(modeTimer, newTask));
								}

								_dialog.dismiss();
							}
						}).setNegativeButton(R.string.settings_task_manager_dialog_cancelbtn, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface _dialog, int _id)
							{
								_dialog.dismiss();
							}
						});

						// create dialog box
						AlertDialog alert = builder.create();

						if( alert != null )
						{
							alert.show();
						}
					}
					else
					{
						pushFragment(SettingsTaskManager.newInstance(modeSchedule, newTask));
					}
				}
			}
		}
		else if( _v.getId() == R.id.selectionDay1 || _v.getId() == R.id.selectionDay2 || _v.getId() == R.id.selectionDay3 || _v.getId() == R.id.selectionDay4 || _v.getId() == R.id.selectionDay5 || _v.getId() == R.id.selectionDay6 || _v.getId() == R.id.selectionDay7 )
		{
			// A day click toggles the underline paired with the clicked selection view, then
			// refreshes Save.
			for( int i = 0; dayViews != null && i < dayViews.size(); i++ )
			{
				if( dayViews.get(i).get(0) != null && dayViews.get(i).get(1) != null && _v == dayViews.get(i).get(0) )
				{
					if( dayViews.get(i).get(1).isSelected() )
					{
						dayViews.get(i).get(1).setSelected(false);
					}
					else
					{
						dayViews.get(i).get(1).setSelected(true);
					}
				}
			}

			updateSaveButton();
		}
	}

	/**
	 * Editor factory: delete mode off, editMode on, and needsAutoRefresh set to false for the
	 * whole class.
	 */
	public static SettingsTaskManager newInstance(int _mode, Task _editedTask)
	{
		return new SettingsTaskManager(_mode, false, true, _editedTask, false);
	}

	/**
	 * List-screen constructor. It sets the shared needsAutoRefresh flag, so the next resume
	 * reloads the tasks.
	 */
	public SettingsTaskManager()
	{
		mode = modeList;
		deleteMode = false;
		editMode = false;
		editedTask = null;

		needsAutoRefresh = true;
	}

	/**
	 * Stores the given flags unchanged. It is the only constructor that can set deleteMode, and it
	 * also overwrites the shared needsAutoRefresh.
	 */
	public SettingsTaskManager(int _mode, boolean _deleteMode, boolean _editMode, Task _editedTask, boolean _needsAutoRefresh)
	{
		mode = _mode;
		deleteMode = _deleteMode;
		editMode = _editMode;
		editedTask = _editedTask;

		needsAutoRefresh = _needsAutoRefresh;
	}

	/**
	 * Inflates one of three layouts by mode and wires its listeners. The header title is changed
	 * only when mainActivity's current fragment is a SettingsTaskManager.
	 */
	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState)
	{
		if( mode == modeSchedule )
		{
			rootView = View.inflate(getActivity(), R.layout.settings_task_manager_schedule, null);

			if( mainActivity.getCurrentFragment().getClass() == SettingsTaskManager.class )
			{
				mainActivity.setHeaderTitle(getResources().getString(R.string.window_task_manager_settings_schedule));
				mainActivity.hideHeaderButtons();
			}

			if( rootView.findViewById(R.id.btn_save) != null )
			{
				rootView.findViewById(R.id.btn_save).setOnClickListener(this);
			}

			if( rootView.findViewById(R.id.btn_cancel) != null )
			{
				rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
			}

			hoursPicker = rootView.findViewById(R.id.pickerHours);
			minutesPicker = rootView.findViewById(R.id.pickerMinutes);

			if( hoursPicker != null )
			{
				hoursPicker.setPickerListener(this);
				hoursPicker.setPickerType(false);
			}

			if( minutesPicker != null )
			{
				minutesPicker.setPickerListener(this);
				minutesPicker.setPickerType(false);
			}

			// day selection views
			dayViews = new ArrayList<>();

			// Day views are found at run time by the resource names selectionDay1..7 and
			// underlineDay1..7. Only the selection view gets the click listener.
			for( int i = 0; i < dayCount; i++ )
			{
				dayViews.add(i, new ArrayList<View>());
				dayViews.get(i).add(0, rootView.findViewById(getResources().getIdentifier("selectionDay" + (i + 1), "id", mainActivity.getPackageName())));
				dayViews.get(i).add(1, rootView.findViewById(getResources().getIdentifier("underlineDay" + (i + 1), "id", mainActivity.getPackageName())));

				if( dayViews.get(i).get(0) != null )
				{
					dayViews.get(i).get(0).setOnClickListener(this);
				}
			}

			repeatCheck = rootView.findViewById(R.id.repeatCheckbox);

			if( repeatCheck != null )
			{
				repeatCheck.setOnCheckedChangeListener(this);
			}

			// Fills the pickers before any setCurrentIndex call below.
			fillPickers();

			// load schedule task
			if( editMode && editedTask != null )
			{
				for( int i = 0; i < dayCount; i++ )
				{
					if( dayViews.get(i).get(1) != null )
					{
						dayViews.get(i).get(1).setSelected(editedTask.isFlagSet((byte)(i + 1)));
					}
				}

				if( repeatCheck != null )
				{
					// Inverted because a checked repeat box means oneTime is false.
					repeatCheck.setChecked(!editedTask.oneTime);
				}

				if( hoursPicker != null )
				{
					hoursPicker.setCurrentIndex(editedTask.param1);
				}

				if( minutesPicker != null )
				{
					minutesPicker.setCurrentIndex(editedTask.param2);
				}
			}
			else
			{
				// New schedules default to repeating, at the current local hour and minute.
				if( repeatCheck != null )
				{
					repeatCheck.setChecked(true);
				}

				Time now = new Time();
				now.setToNow();

				if( hoursPicker != null )
				{
					hoursPicker.setCurrentIndex(now.hour);
				}

				if( minutesPicker != null )
				{
					minutesPicker.setCurrentIndex(now.minute);
				}
			}

			updateSaveButton();
		}
		else if( mode == modeTimer )
		{
			rootView = View.inflate(getActivity(), R.layout.settings_task_manager_timer, null);

			if( mainActivity.getCurrentFragment().getClass() == SettingsTaskManager.class )
			{
				mainActivity.setHeaderTitle(getResources().getString(R.string.window_task_manager_settings_timer));
				mainActivity.hideHeaderButtons();
			}

			// Heater timers (subType 1) hide taskTimeSettings, and every other subType shows it.
			if( rootView.findViewById(R.id.taskTimeSettings) != null )
			{
				if( editedTask.subType == 1 )
				{
					rootView.findViewById(R.id.taskTimeSettings).setVisibility(View.GONE);
				}
				else if( editedTask.subType == 6 )
				{
					rootView.findViewById(R.id.taskTimeSettings).setVisibility(View.VISIBLE);
				}
				else
				{
					rootView.findViewById(R.id.taskTimeSettings).setVisibility(View.VISIBLE);
				}
			}

			if( rootView.findViewById(R.id.btn_save) != null )
			{
				rootView.findViewById(R.id.btn_save).setOnClickListener(this);
			}

			if( rootView.findViewById(R.id.btn_cancel) != null )
			{
				rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
			}

			hoursPicker = rootView.findViewById(R.id.pickerHours);
			minutesPicker = rootView.findViewById(R.id.pickerMinutes);

			if( hoursPicker != null )
			{
				hoursPicker.setPickerListener(this);
				hoursPicker.setPickerType(false);
			}

			if( minutesPicker != null )
			{
				minutesPicker.setPickerListener(this);
				minutesPicker.setPickerType(false);
			}

			headerText = rootView.findViewById(R.id.settingsName);
			singleCheck = rootView.findViewById(R.id.singleCheck);
			periodicallyCheck = rootView.findViewById(R.id.periodicallyCheck);

			if( singleCheck != null )
			{
				singleCheck.setOnCheckedChangeListener(this);
			}

			if( periodicallyCheck != null )
			{
				periodicallyCheck.setOnCheckedChangeListener(this);
			}

			singleButton = rootView.findViewById(R.id.singleButton);
			periodicallyButton = rootView.findViewById(R.id.periodicallyButton);

			if( singleButton != null )
			{
				singleButton.setOnClickListener(this);
			}

			if( periodicallyButton != null )
			{
				periodicallyButton.setOnClickListener(this);
			}

			fillPickers();

			// load timer task
			if( editMode && editedTask != null )
			{
				// Sets the type checkbox and header from oneTime, then splits value into hours and
				// minutes; for example, 135 puts the pickers at 2 and 15.
				if( editedTask.oneTime && singleCheck != null )
				{
					singleCheck.setChecked(true);

					if( headerText != null )
					{
						if( editedTask.subType == 1 )
						{
							headerText.setText(getResources().getText(R.string.settings_task_manager_timer_single_header_heater));
						}
						else if( editedTask.subType == 6 )
						{
							headerText.setText(getResources().getText(R.string.settings_task_manager_timer_single_header_ventilation));
						}
						else
						{
							headerText.setText(getResources().getText(R.string.settings_task_manager_timer_single_header_engine));
						}
					}
				}
				else if( periodicallyCheck != null )
				{
					periodicallyCheck.setChecked(true);

					if( headerText != null )
					{
						headerText.setText(getResources().getText(R.string.settings_task_manager_timer_periodically_header));
					}
				}

				if( hoursPicker != null )
				{
					hoursPicker.setCurrentIndex(editedTask.value / 60);
				}

				if( minutesPicker != null )
				{
					minutesPicker.setCurrentIndex(editedTask.value % 60);
				}
			}
			else
			{
				// New timers default to single at 8:00, with the heater header for subType 1 and
				// the engine header otherwise.
				if( singleCheck != null )
				{
					singleCheck.setChecked(true);

					if( editedTask.subType == 1 )
					{
						headerText.setText(getResources().getText(R.string.settings_task_manager_timer_single_header_heater));
					}
					else
					{
						headerText.setText(getResources().getText(R.string.settings_task_manager_timer_single_header_engine));
					}
				}

				if( hoursPicker != null )
				{
					hoursPicker.setCurrentIndex(defaultHour);
				}

				if( minutesPicker != null )
				{
					minutesPicker.setCurrentIndex(defaultMinute);
				}
			}

			// Runs after all controls hold their starting values, so Save reflects what was
			// loaded.
			updateSaveButton();
		}
		else
		{
			rootView = View.inflate(getActivity(), R.layout.settings_task_manager, null);

			refreshView = rootView.findViewById(R.id.taskmngr_refresh_layout);

			if( refreshView != null )
			{
				// Pull to refresh works only from the top. In demo mode the refresh ends at once;
				// otherwise the spinner stays until taskReceiver calls onRefreshComplete.
				refreshView.setMode(Mode.PULL_FROM_START);
				refreshView.setOnRefreshListener(new OnRefreshListener<ScrollView>()
				{
					@Override
					public void onRefresh(PullToRefreshBase<ScrollView> _refreshView)
					{
						if( AppHelper.isDemoMode() )
						{
							_refreshView.onRefreshComplete();
						}
						else
						{
							_refreshView.setRefreshing();
							requestTasks();
						}
					}
				});
			}

			if( mainActivity.getCurrentFragment().getClass() == SettingsTaskManager.class )
			{
				if( deleteMode )
				{
					mainActivity.setHeaderTitle(getResources().getString(R.string.window_task_manager_settings_delete));
					mainActivity.hideHeaderButtons();
				}
				else
				{
					mainActivity.setHeaderTitle(getResources().getString(R.string.window_task_manager_settings));
					mainActivity.hideHeaderButtons();
					// Outside delete mode the header also gets a button with the tag delete_tasks
					// and a basket icon.
					mainActivity.setHeaderButton(3, "delete_tasks", R.drawable.basket);
				}
			}

			// Delete mode shows the Delete/Cancel panel and hides the add buttons. Otherwise the
			// panel is hidden and the add buttons are shown and wired. Both branches run only if
			// buttonsPanel exists in the layout.
			if( deleteMode && rootView.findViewById(R.id.buttonsPanel) != null )
			{
				rootView.findViewById(R.id.buttonsPanel).setVisibility(View.VISIBLE);

				if( rootView.findViewById(R.id.btn_delete) != null )
				{
					rootView.findViewById(R.id.btn_delete).setOnClickListener(this);
				}

				if( rootView.findViewById(R.id.btn_cancel) != null )
				{
					rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
				}

				if( rootView.findViewById(R.id.addEngineStartTask) != null )
				{
					rootView.findViewById(R.id.addEngineStartTask).setVisibility(View.GONE);
				}

				if( rootView.findViewById(R.id.addEnginePreheatStartTask) != null )
				{
					rootView.findViewById(R.id.addEnginePreheatStartTask).setVisibility(View.GONE);
				}

				if( rootView.findViewById(R.id.addHeaterTask) != null )
				{
					rootView.findViewById(R.id.addHeaterTask).setVisibility(View.GONE);
				}

				if( rootView.findViewById(R.id.addVentilationTask) != null )
				{
					rootView.findViewById(R.id.addVentilationTask).setVisibility(View.GONE);
				}
			}
			else if( rootView.findViewById(R.id.buttonsPanel) != null )
			{
				rootView.findViewById(R.id.buttonsPanel).setVisibility(View.GONE);

				if( rootView.findViewById(R.id.addEngineStartTask) != null )
				{
					rootView.findViewById(R.id.addEngineStartTask).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.addEngineStartTask).setOnClickListener(this);
				}

				if( rootView.findViewById(R.id.addEnginePreheatStartTask) != null )
				{
					rootView.findViewById(R.id.addEnginePreheatStartTask).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.addEnginePreheatStartTask).setOnClickListener(this);
				}

				if( rootView.findViewById(R.id.addHeaterTask) != null )
				{
					rootView.findViewById(R.id.addHeaterTask).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.addHeaterTask).setOnClickListener(this);
				}

				if( rootView.findViewById(R.id.addVentilationTask) != null )
				{
					rootView.findViewById(R.id.addVentilationTask).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.addVentilationTask).setOnClickListener(this);
				}
			}

			engineStartLayout = rootView.findViewById(R.id.engineStartLayout);
			enginePreheatStartLayout = rootView.findViewById(R.id.enginePreheatStartLayout);
			heaterLayout = rootView.findViewById(R.id.heaterLayout);
			ventilationLayout = rootView.findViewById(R.id.ventilationLayout);
			engineStartUnderline = rootView.findViewById(R.id.engineStartUnderline);
			enginePreheatStartUnderline = rootView.findViewById(R.id.enginePreheatStartUnderline);
			heaterUnderline = rootView.findViewById(R.id.heaterUnderline);
			ventilationUnderline = rootView.findViewById(R.id.ventilationUnderline);
			engineStartTasks = rootView.findViewById(R.id.engineStartTasks);
			enginePreheatStartTasks = rootView.findViewById(R.id.enginePreheatStartTasks);
			heaterTasks = rootView.findViewById(R.id.heaterTasks);
			ventilationTasks = rootView.findViewById(R.id.ventilationTasks);

			// Each section is shown only when its feature passes the availability check with
			// asSubType false, which skips the revision test.
			if( engineStartLayout != null )
			{
				if( !isEngineStartAvailable(false) )
				{
					engineStartLayout.setVisibility(View.GONE);
				}
				else
				{
					engineStartLayout.setVisibility(View.VISIBLE);
				}
			}

			if( enginePreheatStartLayout != null )
			{
				if( !isPreheatAvailable(false) )
				{
					enginePreheatStartLayout.setVisibility(View.GONE);
				}
				else
				{
					enginePreheatStartLayout.setVisibility(View.VISIBLE);
				}
			}

			if( heaterLayout != null )
			{
				if( !isHeaterAvailable(false) )
				{
					heaterLayout.setVisibility(View.GONE);
				}
				else
				{
					heaterLayout.setVisibility(View.VISIBLE);
				}
			}

			if( ventilationLayout != null )
			{
				if( !isVentilationAvailable(false) )
				{
					ventilationLayout.setVisibility(View.GONE);
				}
				else
				{
					ventilationLayout.setVisibility(View.VISIBLE);
				}
			}

			// Delete mode hides every section underline here, and rebuildTaskViews shows one again
			// when its section receives a row.
			if( deleteMode )
			{
				if( engineStartUnderline != null )
				{
					engineStartUnderline.setVisibility(View.GONE);
				}

				if( enginePreheatStartUnderline != null )
				{
					enginePreheatStartUnderline.setVisibility(View.GONE);
				}

				if( heaterUnderline != null )
				{
					heaterUnderline.setVisibility(View.GONE);
				}

				if( ventilationUnderline != null )
				{
					ventilationUnderline.setVisibility(View.GONE);
				}

				// Gives the Delete button its starting enabled state before any row is marked.
				updateDeleteButton();
			}
			else
			{
				if( engineStartUnderline != null )
				{
					engineStartUnderline.setVisibility(View.VISIBLE);
				}

				if( enginePreheatStartUnderline != null )
				{
					enginePreheatStartUnderline.setVisibility(View.VISIBLE);
				}

				if( heaterUnderline != null )
				{
					heaterUnderline.setVisibility(View.VISIBLE);
				}

				if( ventilationUnderline != null )
				{
					ventilationUnderline.setVisibility(View.VISIBLE);
				}
			}

			// Draws rows from what TaskManager already holds. onResume may then request a fresh
			// list, and its reply rebuilds the rows.
			rebuildTaskViews();
		}

		return rootView;
	}

	/**
	 * Handles local broadcasts on BCTags.uiIntentAction while the screen is resumed, with -1 used
	 * when the message extra is missing. Message 8, after this screen's own request, ends the
	 * refresh, rebuilds the rows and hides the loading dialog. Message 3 on the list screen
	 * outside demo mode sends a new request.
	 */
	private BroadcastReceiver taskReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context _context, Intent _intent)
		{
			int message = _intent.getIntExtra(BCTags.extraMessage, -1);

			if( taskRequested == true && message == 8 )
			{
				if( refreshView != null )
				{
					refreshView.onRefreshComplete();
				}

				taskRequested = false;
				rebuildTaskViews();
				MainActivity.hideLoadingDialog();
			}
			else if( message == 3 && !AppHelper.isDemoMode() && mode == modeList )
			{
				requestTasks();
			}
		}
	};

	/**
	 * Unregisters taskReceiver so no rebuilds happen while paused, and hides any loading dialog
	 * left open by a pending request.
	 */
	@Override
	public void onPause()
	{
		if( taskReceiver != null )
		{
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(taskReceiver);
		}

		MainActivity.hideLoadingDialog();

		isResumed = false;
		super.onPause();
	}

	/**
	 * Registers taskReceiver before any request is sent, so a reply that arrives after this point
	 * is received. Only the list screen reloads automatically, outside demo mode and only while
	 * needsAutoRefresh is set, which is then cleared.
	 */
	@Override
	public void onResume()
	{
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(taskReceiver, new IntentFilter(BCTags.uiIntentAction));

		isResumed = true;

		if( !AppHelper.isDemoMode() )
		{
			if( mode == modeList )
			{
				if( needsAutoRefresh )
				{
					requestTasks();
					needsAutoRefresh = false;
				}
			}
		}

		super.onResume();
	}

	/**
	 * Enables btn_delete when TaskManager.findHighestActiveTask returns a task and disables it
	 * otherwise. It runs when the list is created in delete mode and after each marker toggle.
	 */
	void updateDeleteButton()
	{
		Button delButton = rootView.findViewById(R.id.btn_delete);

		if( delButton != null )
		{
			if( TaskManager.findHighestActiveTask() != null )
			{
				delButton.setEnabled(true);
			}
			else
			{
				delButton.setEnabled(false);
			}
		}
	}
}
