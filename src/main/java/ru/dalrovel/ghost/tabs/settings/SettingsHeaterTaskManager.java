/*
 * Shows, edits and creates device tasks in one of three modes fixed at construction: a list of
 * stored tasks grouped into sections, a schedule editor (hour, minute and weekday flags) or a
 * timer editor (a duration in minutes, single or periodic). The list builds one row per task from
 * TaskManager.getTasks(), toggles or marks rows in place and opens editor instances of this same
 * class for editing or for new tasks. Editors copy picker and checkbox state into the Task, pass
 * it to TaskManager.saveTask with this fragment as the Listener, and then go back. onResult sets
 * the shared static syncOnResume, so an editor's outcome decides whether the list refreshes on its
 * next onResume. A local broadcast receiver, registered only between onResume and onPause,
 * finishes pull-to-refresh cycles and rebuilds the rows.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;

import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.SoftwareVersion;
import ru.dalrovel.ghost.model.StateService;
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

/**
 * Implements the click, picker, check-change and task-result callbacks itself, so every view in
 * every mode reports to the single instance that built it.
 */
public class SettingsHeaterTaskManager extends BaseFragment implements OnClickListener, CustomPickerListener, OnCheckedChangeListener, Listener {

	private View rootView;

	/**
	 * Mode selectors passed to the constructors and compared in onCreateView, onResult,
	 * updateSaveButton, the receiver and onResume. The no-argument constructor uses listMode.
	 */
	public static int listMode = 1;
	public static int scheduleMode = 2;
	public static int timerMode = 3;

	/**
	 * Fixed for the life of the instance; a different screen always means a new instance.
	 */
	private final int mode;
	/**
	 * The task being edited or created. It is null in list mode, and both editor modes read its
	 * fields directly.
	 */
	private final Task task;
	/**
	 * True only through the three-argument constructor. It makes the editors start from the task's
	 * stored values instead of defaults, and it makes onResult request a resync only for a
	 * non-zero result.
	 */
	public final boolean editing;

	/**
	 * Read by onCreateView and rebuildTaskViews to swap on/off toggles for delete markers. It has
	 * to be set, for example through setDeleteMode, before the view is built for the rows to
	 * reflect it.
	 */
	public boolean deleteMode;

	/**
	 * Starting duration for a new timer. Hour index 8 and minute index 0 give a value of 8 * 60 +
	 * 0 = 480 if it is saved unchanged.
	 */
	private static int defaultHour = 8;
	private static int defaultMinute = 0;

	/**
	 * The range starts at 0 with step 1, so a picker index equals the hour itself. This is why
	 * task.param1 and setCurrentIndex can use the same number.
	 */
	private static int minHour = 0;
	private static int maxHour = 23;
	private static int hourStep = 1;

	/**
	 * Same layout for minutes: indexes 0..59 are the minute values, so param2 and the timer's
	 * remainder modulo 60 map directly to picker positions.
	 */
	private static int minMinute = 0;
	private static int maxMinute = 59;
	private static int minuteStep = 1;

	/**
	 * Number of weekday flags. Day i (0-based) uses flag i + 1, the view ids selectionDay(i+1) and
	 * underlineDay(i+1), and the string days_(i+1).
	 */
	private static int dayCount = 7;

	/**
	 * Pull-to-refresh container, present only in list mode.
	 */
	private PullToRefreshScrollView refreshLayout;

	/**
	 * Section containers; each one is hidden when its kind of task is unavailable.
	 */
	private LinearLayout engineStartLayout;
	private LinearLayout enginePreheatStartLayout;
	private LinearLayout heaterLayout;

	/**
	 * Row containers that rebuildTaskViews clears and refills.
	 */
	private LinearLayout engineStartTasks;
	private LinearLayout enginePreheatStartTasks;
	private LinearLayout heaterTasks;

	/**
	 * Section dividers. They are hidden in delete mode until a row lands in their section.
	 */
	private View engineStartUnderline;
	private View enginePreheatStartUnderline;
	private View heaterUnderline;


	// == Schedule editor ==

	private ArrayList<ArrayList<View>> repeatViews;
	/**
	 * Repeat state is kept in the view's selected flag rather than its checked flag and is flipped
	 * by hand in onClick.
	 */
	private CheckBox repeatCheckBox;
	/**
	 * Shared by both editors. Their current indexes are compared in updateSaveButton and written
	 * into the task on save.
	 */
	private CustomPicker hoursPicker;
	private CustomPicker minutesPicker;
	private ArrayList<String> hourLabels;
	private ArrayList<String> minuteLabels;

	// == Timer editor ==

	private TextView headerText;
	/**
	 * Tappable rows that drive singleCheck and periodicCheck.
	 */
	private View singleButton;
	private View periodicallyButton;
	/**
	 * Kept mutually exclusive by the singleButton and periodicallyButton handlers. On save,
	 * task.oneTime follows singleCheck.
	 */
	private CheckBox singleCheck;
	private CheckBox periodicCheck;


	/**
	 * constructors
	 */

	// Used when the system recreates the fragment, which then comes back as the list.
	public SettingsHeaterTaskManager() {
		this(listMode);
	}

	public SettingsHeaterTaskManager(int mode) {
		this.mode = mode;
		task = null;
		editing = false;
		deleteMode = false;

		// Only a list instance sets the shared static flag, so the list it belongs to refreshes
		// from the device on its first onResume.
		if (mode == listMode)
		{
			syncOnResume = true;
		}
	}

	/**
	 * Used for a task that does not exist yet. With editing false, the schedule editor starts at
	 * the current clock time and the timer editor starts at the defaults.
	 */
	public SettingsHeaterTaskManager(int mode, Task task) {
		this.mode = mode;
		this.task = task;
		editing = false;
		deleteMode = false;
	}

	/**
	 * Used for an existing task that should be edited. The editors then load the task's own fields
	 * into the pickers and checkboxes.
	 */
	public SettingsHeaterTaskManager(int mode, Task task, boolean editing) {
		this.mode = mode;
		this.task = task;
		this.editing = editing;
		deleteMode = false;
	}

	// engine start tasks are never available
	private boolean isEngineStartAvailable(boolean checkVersion)
	{
		return false;
	}

	// engine preheat start tasks are never available
	private boolean isEnginePreheatAvailable(boolean checkVersion)
	{
		return false;
	}

	/**
	 * With checkVersion true, the automatic heater must be enabled and the GSM revision must be at
	 * least 2880. With checkVersion false, only the enabled flag counts. Demo mode passes either
	 * way. Example: enabled at revision 2879 shows the heater section, because the list passes
	 * false, but the add button then skips the type dialog.
	 */
	private boolean isHeaterAvailable(boolean checkVersion)
	{
		SoftwareVersion softwareVersion = ProfileMgr.getCurrentProfile().getSoftwareVersion();
		StateService stateService = ProfileMgr.getCurrentProfile().getStateService();

		if ((checkVersion && stateService.isAutomaticHeaterEnabled() && softwareVersion.getGsmSoftwareRevision() >= 2880) || (!checkVersion && stateService.isAutomaticHeaterEnabled()) || AppHelper.isDemoMode())
		{
			return true;
		}

		return false;
	}

	/**
	 * Inflates one of three layouts depending on mode, wires every found view to this instance and
	 * fills it from the task or from defaults. Each lookup is null-checked, so layouts that lack a
	 * view simply skip that feature.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (mode == scheduleMode) {
			rootView = View.inflate(getActivity(), R.layout.settings_task_manager_schedule, null);

			// Compares classes, not instances, so any SettingsHeaterTaskManager that is currently
			// shown lets this one set the header title.
			if (mainActivity.getCurrentFragment().getClass() == SettingsHeaterTaskManager.class) {
				mainActivity.setHeaderTitle(getResources().getString(
						R.string.window_task_manager_settings_schedule));
				mainActivity.hideHeaderButtons();
			}

			if (rootView.findViewById(R.id.btn_save) != null) {
				rootView.findViewById(R.id.btn_save).setOnClickListener(this);
			}

			if (rootView.findViewById(R.id.btn_cancel) != null) {
				rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
			}

			hoursPicker = (CustomPicker) rootView.findViewById(R.id.pickerHours);
			minutesPicker = (CustomPicker) rootView.findViewById(R.id.pickerMinutes);

			if (hoursPicker != null) {
				hoursPicker.setPickerListener(this);
				hoursPicker.setPickerType(false);
			}

			if (minutesPicker != null) {
				minutesPicker.setPickerListener(this);
				minutesPicker.setPickerType(false);
			}

			// Each day entry holds two views: index 0 is the clickable selection area and index 1
			// is the underline, whose selected state stores the flag. Both are looked up by
			// generated id names and may be null.
			repeatViews = new ArrayList<ArrayList<View>>();

			for (int i = 0; i < dayCount; i++) {
				repeatViews.add(i, new ArrayList<View>());
				// getIdentifier returns 0 for a name that does not exist, and findViewById(0) then
				// returns null, which later checks tolerate.
				repeatViews.get(i).add(0, rootView.findViewById(getResources().getIdentifier("selectionDay" + (i + 1), "id", mainActivity.getPackageName())));
				repeatViews.get(i).add(1, rootView.findViewById(getResources().getIdentifier("underlineDay" + (i + 1), "id", mainActivity.getPackageName())));

				if (repeatViews.get(i).get(0) != null) {
					repeatViews.get(i).get(0).setOnClickListener(this);
				}
			}

			repeatCheckBox = (CheckBox) rootView.findViewById(R.id.repeatCheckbox);

			if (repeatCheckBox != null) {
				repeatCheckBox.setOnClickListener(this);
			}

			// The pickers must hold their value lists before setCurrentIndex is called below,
			// otherwise the indexes refer to an empty list.
			populateTimePickers();

			if (editing && task != null) {
				for (int i = 0; i < dayCount; i++) {
					if (repeatViews.get(i).get(1) != null) {
						// The first day view reflects flag 1 and the seventh reflects flag 7.
						repeatViews.get(i).get(1).setSelected(task.isFlagSet((byte)(i + 1)));
					}
				}

				if (repeatCheckBox != null) {
					// The repeat box shows the inverse of oneTime, so a one-time task starts
					// unselected.
					repeatCheckBox.setSelected(!task.oneTime);
				}

				if (hoursPicker != null) {
					// param1 and param2 are the hour and minute, and they are also valid picker
					// indexes because both ranges start at 0 with step 1.
					hoursPicker.setCurrentIndex(task.param1);
				}

				if (minutesPicker != null) {
					minutesPicker.setCurrentIndex(task.param2);
				}
			} else {
				// A new schedule starts out repeating at the current local time. For example,
				// 14:37 selects hour index 14 and minute index 37.
				if (repeatCheckBox != null) {
					repeatCheckBox.setSelected(true);
				}

				Time time = new Time();
				time.setToNow();

				if (hoursPicker != null) {
					hoursPicker.setCurrentIndex(time.hour);
				}

				if (minutesPicker != null) {
					minutesPicker.setCurrentIndex(time.minute);
				}
			}

			// Sets the save button's initial enabled state by comparing the freshly loaded picker
			// and day state against the task.
			updateSaveButton();
		} else if (mode == timerMode) {
			// Timer editor: it needs a non-null task, because subType is read right away and again
			// when the header is chosen.
			rootView = View.inflate(getActivity(), R.layout.settings_task_manager_timer, null);

			if (mainActivity.getCurrentFragment().getClass() == SettingsHeaterTaskManager.class) {
				mainActivity.setHeaderTitle(getResources().getString(R.string.window_task_manager_settings_timer));
				mainActivity.hideHeaderButtons();
			}

			// Timer mode reads task.subType straight away, so this mode needs a task. Heater timers
			// (target 1) hide the time settings block.
			if (task.subType == 1) {
				if (rootView.findViewById(R.id.taskTimeSettings) != null) {
					rootView.findViewById(R.id.taskTimeSettings).setVisibility(View.GONE);
				}
			} else {
				if (rootView.findViewById(R.id.taskTimeSettings) != null) {
					rootView.findViewById(R.id.taskTimeSettings).setVisibility(View.VISIBLE);
				}
			}

			if (rootView.findViewById(R.id.btn_save) != null) {
				rootView.findViewById(R.id.btn_save).setOnClickListener(this);
			}

			if (rootView.findViewById(R.id.btn_cancel) != null) {
				rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
			}

			hoursPicker = (CustomPicker) rootView.findViewById(R.id.pickerHours);
			minutesPicker = (CustomPicker) rootView.findViewById(R.id.pickerMinutes);

			if (hoursPicker != null) {
				hoursPicker.setPickerListener(this);
				hoursPicker.setPickerType(false);
			}

			if (minutesPicker != null) {
				minutesPicker.setPickerListener(this);
				minutesPicker.setPickerType(false);
			}

			// Header whose text follows the single or periodic choice and, for single timers, the
			// task's subType.
			headerText = (TextView)rootView.findViewById(R.id.settingsName);

			singleCheck = (CheckBox)rootView.findViewById(R.id.singleCheck);
			periodicCheck = (CheckBox)rootView.findViewById(R.id.periodicallyCheck);

			if (singleCheck != null) {
				// A change to either box re-evaluates the save button through onCheckedChanged.
				singleCheck.setOnCheckedChangeListener(this);
			}

			if (periodicCheck != null) {
				periodicCheck.setOnCheckedChangeListener(this);
			}

			singleButton = rootView.findViewById(R.id.singleButton);
			periodicallyButton = rootView.findViewById(R.id.periodicallyButton);

			if (singleButton != null) {
				singleButton.setOnClickListener(this);
			}

			if (periodicallyButton != null) {
				periodicallyButton.setOnClickListener(this);
			}

			// Fills the pickers before any index is set.
			populateTimePickers();

			if (editing && task != null)
			{
				// A stored one-time timer checks singleCheck; any other case falls through to
				// periodicCheck.
				if (task.oneTime && singleCheck != null) {
					singleCheck.setChecked(true);

					if (headerText != null)
					{
						if (task.subType == 1)
						{
							headerText.setText(getResources().getText(R.string.settings_task_manager_timer_single_header_heater));
						}
						else
						{
							headerText.setText(getResources().getText(R.string.settings_task_manager_timer_single_header_engine));
						}
					}
				} else if (periodicCheck != null) {
					periodicCheck.setChecked(true);

					if (headerText != null)
					{
						headerText.setText(getResources().getText(R.string.settings_task_manager_timer_periodically_header));
					}
				}

				if (hoursPicker != null) {
					// value is a duration in minutes split into hours and remainder. For example,
					// 135 selects hour index 2 and minute index 15.
					hoursPicker.setCurrentIndex(task.value / 60);
				}

				if (minutesPicker != null) {
					minutesPicker.setCurrentIndex(task.value % 60);
				}
			}
			else
			{
				// A new timer starts as single, with a header chosen by subType (1 gives the
				// heater wording, anything else the engine wording).
				if (singleCheck != null)
				{
					singleCheck.setChecked(true);

					if (task.subType == 1)
					{
						headerText.setText(getResources().getText(R.string.settings_task_manager_timer_single_header_heater));
					}
					else
					{
						headerText.setText(getResources().getText(R.string.settings_task_manager_timer_single_header_engine));
					}
				}

				if (hoursPicker != null) {
					// New timers open at defaultHour:defaultMinute rather than at the clock time.
					hoursPicker.setCurrentIndex(defaultHour);
				}

				if (minutesPicker != null) {
					minutesPicker.setCurrentIndex(defaultMinute);
				}
			}

			updateSaveButton();
		} else {
			// List mode: pull-to-refresh, section visibility, the delete or add controls, then the
			// task rows.
			rootView = View.inflate(getActivity(), R.layout.settings_heater_task_manager, null);

			refreshLayout = (PullToRefreshScrollView) rootView.findViewById(R.id.taskmngr_refresh_layout);
			if (refreshLayout != null) {
				refreshLayout.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				// Demo mode ends the pull gesture at once. Otherwise the spinner stays until the
				// receiver sees result 8 while refreshPending is set.
				refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
						if (AppHelper.isDemoMode()) {
							refreshView.onRefreshComplete();
						} else {
							refreshView.setRefreshing();
							requestTaskRefresh();
						}
					}
				});
			}

			if (mainActivity.getCurrentFragment().getClass() == SettingsHeaterTaskManager.class) {

				if (deleteMode) {
					mainActivity.setHeaderTitle(getResources().getString(R.string.window_task_manager_settings_delete));
					mainActivity.hideHeaderButtons();
				} else {
					mainActivity.setHeaderTitle(getResources().getString(R.string.window_task_manager_settings));
					mainActivity.hideHeaderButtons();
					// Outside delete mode, the header gets a basket button keyed "delete_tasks"
					// next to the normal title.
					mainActivity.setHeaderButton(3, "delete_tasks", R.drawable.basket);
				}
			}

			// Both branches require buttonsPanel. If it is missing, neither branch runs, and the
			// add buttons keep their layout visibility and get no click listener.
			if (deleteMode && rootView.findViewById(R.id.buttonsPanel) != null) {
				rootView.findViewById(R.id.buttonsPanel).setVisibility(View.VISIBLE);

				if (rootView.findViewById(R.id.btn_delete) != null) {
					rootView.findViewById(R.id.btn_delete).setOnClickListener(this);
				}

				if (rootView.findViewById(R.id.btn_cancel) != null) {
					rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
				}

				if (rootView.findViewById(R.id.addEngineStartTask) != null) {
					rootView.findViewById(R.id.addEngineStartTask).setVisibility(View.GONE);
				}

				if (rootView.findViewById(R.id.addEnginePreheatStartTask) != null) {
					rootView.findViewById(R.id.addEnginePreheatStartTask).setVisibility(View.GONE);
				}

				if (rootView.findViewById(R.id.addHeaterTask) != null) {
					rootView.findViewById(R.id.addHeaterTask).setVisibility(View.GONE);
				}
			} else if (rootView.findViewById(R.id.buttonsPanel) != null) {
				rootView.findViewById(R.id.buttonsPanel).setVisibility(View.GONE);

				if (rootView.findViewById(R.id.addEngineStartTask) != null) {
					rootView.findViewById(R.id.addEngineStartTask).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.addEngineStartTask).setOnClickListener(this);
				}

				if (rootView.findViewById(R.id.addEnginePreheatStartTask) != null) {
					rootView.findViewById(R.id.addEnginePreheatStartTask).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.addEnginePreheatStartTask).setOnClickListener(this);
				}

				if (rootView.findViewById(R.id.addHeaterTask) != null) {
					rootView.findViewById(R.id.addHeaterTask).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.addHeaterTask).setOnClickListener(this);
				}
			}

			engineStartLayout = (LinearLayout)rootView.findViewById(R.id.engineStartLayout);
			enginePreheatStartLayout = (LinearLayout)rootView.findViewById(R.id.enginePreheatStartLayout);
			heaterLayout = (LinearLayout)rootView.findViewById(R.id.heaterLayout);

			engineStartUnderline = rootView.findViewById(R.id.engineStartUnderline);
			enginePreheatStartUnderline = rootView.findViewById(R.id.enginePreheatStartUnderline);
			heaterUnderline = rootView.findViewById(R.id.heaterUnderline);

			engineStartTasks = (LinearLayout) rootView.findViewById(R.id.engineStartTasks);
			enginePreheatStartTasks = (LinearLayout) rootView.findViewById(R.id.enginePreheatStartTasks);
			heaterTasks = (LinearLayout) rootView.findViewById(R.id.heaterTasks);

			// Section visibility uses availability without the revision check (false), so a
			// section can show even when adding to it skips the type dialog.
			if (engineStartLayout != null)
			{
				if (!isEngineStartAvailable(false))
				{
					engineStartLayout.setVisibility(View.GONE);
				}
				else
				{
					engineStartLayout.setVisibility(View.VISIBLE);
				}
			}

			if (enginePreheatStartLayout != null)
			{
				if (!isEnginePreheatAvailable(false))
				{
					enginePreheatStartLayout.setVisibility(View.GONE);
				}
				else
				{
					enginePreheatStartLayout.setVisibility(View.VISIBLE);
				}
			}

			if (heaterLayout != null)
			{
				if (!isHeaterAvailable(false))
				{
					heaterLayout.setVisibility(View.GONE);
				}
				else
				{
					heaterLayout.setVisibility(View.VISIBLE);
				}
			}

			// In delete mode, the engine section underlines start hidden; rebuildTaskViews shows
			// one again once its section receives a row.
			if (deleteMode)
			{
				if (engineStartUnderline != null)
				{
					engineStartUnderline.setVisibility(View.GONE);
				}

				if (enginePreheatStartUnderline != null)
				{
					enginePreheatStartUnderline.setVisibility(View.GONE);
				}
			}
			else
			{
				if (engineStartUnderline != null)
				{
					engineStartUnderline.setVisibility(View.VISIBLE);
				}

				if (enginePreheatStartUnderline != null)
				{
					enginePreheatStartUnderline.setVisibility(View.VISIBLE);
				}
			}

			// Fills the sections; this reads deleteMode, so the mode has to be settled before this
			// call.
			rebuildTaskViews();
		}

		return rootView;
	}

	/**
	 * Builds a label "value unit" for each picker step: 24 hour labels (0..23) and 60 minute
	 * labels (0..59). Label i stands for min + i * step, which equals i here.
	 */
	private void populateTimePickers()
	{
		hourLabels = new ArrayList<String>();

		for (int i = minHour; i <= maxHour; i += hourStep) {
			hourLabels.add(i + " " + getResources().getString(R.string.settings_time_hours));
		}

		if (hoursPicker != null) {
			hoursPicker.setValues(hourLabels);
		}

		minuteLabels = new ArrayList<String>();

		for (int i = minMinute; i <= maxMinute; i += minuteStep) {
			minuteLabels.add(i + " " + getResources().getString(R.string.settings_time_mins));
		}

		if (minutesPicker != null) {
			minutesPicker.setValues(minuteLabels);
		}
	}

	/**
	 * Static snapshot from the last rebuild. The integer tags on checkButton views are indexes
	 * into it, so it must match the rows on screen when a tap arrives.
	 */
	private static List<Task> tasks;

	/**
	 * Clears all three containers, reloads the task list, inflates a schedule row or a timer row
	 * for each task that passes the filter, puts it into a section chosen by subType, and finally
	 * sets the divider on the last row of each section.
	 */
	private void rebuildTaskViews()
	{
		SoftwareVersion softwareVersion = ProfileMgr.getCurrentProfile().getSoftwareVersion();

		if (engineStartTasks != null)
		{
			engineStartTasks.removeAllViews();
		}

		if (enginePreheatStartTasks != null)
		{
			enginePreheatStartTasks.removeAllViews();
		}

		if (heaterTasks != null)
		{
			heaterTasks.removeAllViews();
		}

		// Replaces the shared snapshot before any row is tagged with an index.
		tasks = TaskManager.getTasks();

		for (int i = 0; i < tasks.size(); i++) {
			Task task = tasks.get(i);
			View taskView = null;

			// Schedules (paramType 0) are always listed. Timers (paramType 1) are listed only at
			// GSM revision 2880 or above, or in demo mode. Any other paramType gets no row.
			if (task.paramType == 0
					|| (task.paramType == 1
					&& (softwareVersion.getGsmSoftwareRevision() >= 2880 || AppHelper.isDemoMode()) ))
			{
				if (task.paramType == 0) {
					taskView = View.inflate(mainActivity, R.layout.settings_task_manager_schedule_task, null);

					if (taskView != null) {
						TextView tt = (TextView) taskView.findViewById(R.id.timeToStart);
						if (tt != null) {
							// Zero-padded to two digits, so hour 7 and minute 5 show as "07:05".
							tt.setText(String.format("%02d", task.param1) + ":" + String.format("%02d", task.param2));
						}

						TextView dd = (TextView) taskView.findViewById(R.id.daysToStart);
						if (dd != null) {
							String cont="";
							int shownDays = 0;

							// Day names are added in flag order, and a line break follows the
							// third name shown. With flags 1..5 set, that gives "d1 d2 d3" on one
							// line and "d4 d5" on the next; only one break is ever inserted.
							for (int d=1; d<= dayCount; d++) {
								if (task.isFlagSet((byte)d)) {
									// Day names come from string resources found by name, days_1
									// through days_7.
									cont+=getResources().getString(getResources().getIdentifier("days_"+(d+""),"string", mainActivity.getPackageName()))+" ";

									if (++shownDays == 3) {
										cont+="\n";
									}
								}
							}

							dd.setText(cont);
						}

						View cb = taskView.findViewById(R.id.checkButton);
						if (cb != null) {

							// The tag is the row's index into tasks; the checkButton handler
							// parses it back to find the task.
							cb.setTag(i);
							cb.setOnClickListener(this);
						}

						if (deleteMode) {
							View tb = taskView.findViewById(R.id.turnOnOffButton);
							if (tb != null) {
								tb.setVisibility(View.GONE);
							}

							View db = taskView.findViewById(R.id.deleteButton);
							if (db != null) {
								db.setVisibility(View.VISIBLE);
							}
						} else {
							View tb = taskView.findViewById(R.id.turnOnOffButton);
							if (tb != null) {
								tb.setSelected(task.enabled);
								tb.setVisibility(View.VISIBLE);
							}

							View db = taskView.findViewById(R.id.deleteButton);
							if (db != null) {
								db.setVisibility(View.GONE);
							}
						}

						View te = taskView.findViewById(R.id.taskEdit);
						if (te != null) {
							// The edit area carries the Task object itself, which is handed to the
							// editor constructor.
							te.setTag(task);
							te.setOnClickListener(this);
						}
					}
				} else {
					taskView = View.inflate(mainActivity, R.layout.settings_task_manager_timer_task, null);

					if (taskView != null) {

						// In demo mode, or for a disabled task, the shown "before start" time is
						// reset to the full value. For an enabled task outside demo mode,
						// backupValue is kept as loaded.
						if (AppHelper.isDemoMode() || !task.enabled)
						{
							task.backupValue = task.value;
						}

						// One-time timers show taskEdit2 with the "after" text. Periodic timers
						// show taskEdit with the period and, when enabled, the time left before
						// start.
						if (task.oneTime)
						{
							if (taskView.findViewById(R.id.taskEdit) != null)
							{
								taskView.findViewById(R.id.taskEdit).setVisibility(View.GONE);
							}

							if (taskView.findViewById(R.id.taskEdit2) != null)
							{
								taskView.findViewById(R.id.taskEdit2).setVisibility(View.VISIBLE);
							}

							TextView tt2 = (TextView)taskView.findViewById(R.id.timerBeforeStart2);
							if (tt2 != null)
							{
								// The %h% and %m% placeholders receive hours and leftover minutes.
								// For example, backupValue 90 fills in 1 and 30.
								tt2.setText(getResources().getString(R.string.settings_task_manager_timer_time_after_info).replace(
										"%h%", String.valueOf(task.backupValue / 60)).replace("%m%", String.valueOf(task.backupValue % 60)));
							}
						}
						else
						{
							if (taskView.findViewById(R.id.taskEdit) != null)
							{
								taskView.findViewById(R.id.taskEdit).setVisibility(View.VISIBLE);
							}

							if (taskView.findViewById(R.id.taskEdit2) != null)
							{
								taskView.findViewById(R.id.taskEdit2).setVisibility(View.GONE);
							}

							TextView tt = (TextView) taskView.findViewById(R.id.timerPeriod);

							if (tt != null)
							{
								tt.setText(getResources().getString(R.string.settings_task_manager_timer_time_period_info).replace(
										"%h%", String.valueOf(task.value / 60)).replace("%m%", String.valueOf(task.value % 60)));
							}

							TextView tt2 = (TextView)taskView.findViewById(R.id.timeBeforeStart);
							if (tt2 != null)
							{
								tt2.setText(getResources().getString(R.string.settings_task_manager_timer_time_before_info).replace(
										"%h%", String.valueOf(task.backupValue / 60)).replace("%m%", String.valueOf(task.backupValue % 60)));

								// The countdown line appears only for enabled periodic timers.
								if (task.enabled) {
									tt2.setVisibility(View.VISIBLE);
								} else {
									tt2.setVisibility(View.GONE);
								}
							}
						}

						View cb = taskView.findViewById(R.id.checkButton);
						if (cb != null) {
							cb.setTag(i);
							cb.setOnClickListener(this);
						}

						if (deleteMode) {
							View tb = taskView.findViewById(R.id.turnOnOffButton);
							if (tb != null) {
								tb.setVisibility(View.GONE);
							}

							View db = taskView.findViewById(R.id.deleteButton);
							if (db != null) {
								db.setVisibility(View.VISIBLE);
							}
						} else {
							View tb = taskView.findViewById(R.id.turnOnOffButton);
							if (tb != null) {
								tb.setSelected(task.enabled);
								tb.setVisibility(View.VISIBLE);
							}

							View db = taskView.findViewById(R.id.deleteButton);
							if (db != null) {
								db.setVisibility(View.GONE);
							}
						}

						// Both edit areas get the task as their tag; only the one matching oneTime
						// is visible.
						View te = taskView.findViewById(R.id.taskEdit);
						if (te != null) {
							te.setTag(task);
							te.setOnClickListener(this);
						}

						View te2 = taskView.findViewById(R.id.taskEdit2);
						if (te2 != null) {
							te2.setTag(task);
							te2.setOnClickListener(this);
						}
					}
				}

				// Routes rows by subType: 0 goes to engine start, 5 to engine preheat and 1 to
				// heater. A row with any other subType is built but never added.
				if (task.subType == 0)
				{
					if (engineStartTasks != null)
					{
						engineStartTasks.addView(taskView);

						if (deleteMode)
						{
							// In delete mode, a section's underline reappears only once it has at
							// least one row.
							if (engineStartUnderline != null && engineStartUnderline.getVisibility() == View.GONE)
							{
								engineStartUnderline.setVisibility(View.VISIBLE);
							}
						}
					}
				}
				else
				{
					if (task.subType == 5)
					{
						enginePreheatStartTasks.addView(taskView);

						if (deleteMode)
						{
							if (enginePreheatStartUnderline != null && enginePreheatStartUnderline.getVisibility() == View.GONE)
							{
								enginePreheatStartUnderline.setVisibility(View.VISIBLE);
							}
						}
					}
					else
					{
						if (task.subType == 1)
						{
							heaterTasks.addView(taskView);
						}
					}
				}
			}
		}

		// Only the last row in each section has its own underline touched: hidden in delete mode,
		// shown otherwise.
		if (engineStartTasks != null && engineStartTasks.getChildCount() > 0)
		{
			View currentTaskView = engineStartTasks.getChildAt(engineStartTasks.getChildCount() - 1).findViewById(R.id.taskUnderline);

			if (currentTaskView != null)
			{
				if (deleteMode)
				{
					currentTaskView.setVisibility(View.GONE);
				}
				else
				{
					currentTaskView.setVisibility(View.VISIBLE);
				}
			}
		}

		if (enginePreheatStartTasks != null && enginePreheatStartTasks.getChildCount() > 0)
		{
			View currentTaskView = enginePreheatStartTasks.getChildAt(enginePreheatStartTasks.getChildCount() - 1).findViewById(R.id.taskUnderline);

			if (currentTaskView != null)
			{
				if (deleteMode)
				{
					currentTaskView.setVisibility(View.GONE);
				}
				else
				{
					currentTaskView.setVisibility(View.VISIBLE);
				}
			}
		}


		if (heaterTasks != null && heaterTasks.getChildCount() > 0)
		{
			View currentTaskView = heaterTasks.getChildAt(heaterTasks.getChildCount() - 1).findViewById(R.id.taskUnderline);

			if (currentTaskView != null)
			{
				if (deleteMode)
				{
					currentTaskView.setVisibility(View.GONE);
				}
				else
				{
					currentTaskView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Disables save when the editor state equals the stored task and enables it otherwise. It runs
	 * after every picker settle, day tap, repeat toggle or check change.
	 */
	private void updateSaveButton() {
		if (mode == scheduleMode && repeatCheckBox != null && hoursPicker != null && minutesPicker != null && rootView.findViewById(R.id.btn_save) != null) {
			// changed stays true only while every day view matches its flag, and it becomes false
			// at the first mismatch.
			boolean changed = true;

			for(int i = 0; i < dayCount; i++)
			{
				if (repeatViews.get(i).get(1) != null && repeatViews.get(i).get(1).isSelected() != task.isFlagSet((byte)(i + 1)))
				{
					changed = false;

					break;
				}
			}

			// Example: a repeating 08:00 task with its days unchanged keeps save disabled. Moving
			// the hour picker to 9 makes param1 (8) differ from index 9, so save is enabled.
			if (((!task.oneTime && repeatCheckBox.isSelected()) || (task.oneTime && !repeatCheckBox.isSelected())) &&
				(task.param1 == hoursPicker.getCurrentIndex()) && (task.param2 == minutesPicker.getCurrentIndex()) && changed)
			{
				rootView.findViewById(R.id.btn_save).setEnabled(false);
			}
			else
			{
				rootView.findViewById(R.id.btn_save).setEnabled(true);
			}
		}
		else if (mode == timerMode && singleCheck != null && hoursPicker != null && minutesPicker != null && rootView.findViewById(R.id.btn_save) != null)
		{
			// Compares the stored minutes with the picker total. For example, 1 h and 30 min give
			// 90, which matches a stored value of 90.
			if (((task.oneTime && singleCheck.isChecked()) || (!task.oneTime && periodicCheck.isChecked())) &&
					task.value == hoursPicker.getCurrentIndex() * 60 + minutesPicker.getCurrentIndex())
			{
				rootView.findViewById(R.id.btn_save).setEnabled(false);
			}
			else
			{
				rootView.findViewById(R.id.btn_save).setEnabled(true);
			}
		}
	}

	@Override
	public boolean onResult(int res) {

		if (mode == listMode) {
			deleteMode = false;

			// In the list, results 0 and 5 skip the next resync, and every other result forces
			// one.
			syncOnResume = res != 0 && res != 5;

			// Results 0, 13 and 5 close the list screen.
			if (res == 0 || res == 13 || res == 5) {
				mainActivity.hideCurrentFragment();
			}
		} else {

			// An editor that changed an existing task resyncs only on a non-zero result, while a
			// new task always makes the list resync.
			if (editing) {
				syncOnResume = res != 0;
			} else {
				syncOnResume = true;
			}

			if (res == 0) {
				// The close is posted through runOnUiThread, so it reaches the main thread
				// whichever thread reports the result.
				mainActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mainActivity.hideCurrentFragment();
					}
				});
			}
		}

		return true;
	}

	@Override
	public void onScrollSettled()
	{
		updateSaveButton();
	}

	@Override
	public boolean onBackRequested() {

		if (deleteMode) {
			deleteMode = false;
			mainActivity.hideCurrentFragment();
			return false;
		}

		return true;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		updateSaveButton();
	}

	@Override
	public void onClick(final View v) {

		if (v.getId() == R.id.btn_delete) {
			TaskManager.removeNextTask(this);
		} else if (v.getId() == R.id.btn_save) {

			if (mode == scheduleMode) {

				// A schedule needs at least one day. With none selected, a toast is shown and the
				// editor stays open with the task untouched.
				boolean isDaySelected = false;

				for(int i = 0; repeatViews != null && i < repeatViews.size(); i++)
				{
					if (repeatViews.get(i).get(1) != null && repeatViews.get(i).get(1).isSelected())
					{
						isDaySelected = true;
						break;
					}
				}

				if (!isDaySelected) {
					AppHelper.showToastOnUiThread(mainActivity, getResources().getString(R.string.settings_task_manager_schedule_alert));
					return;
				}
				else
				{
					if (hoursPicker != null && minutesPicker != null && repeatViews != null && repeatCheckBox != null)
					{
						// Saving always enables the task, even if it was switched off in the list
						// before.
						task.enabled = true;
						task.oneTime = !repeatCheckBox.isSelected();
						// Casts to byte are exact because the indexes are at most 23 and 59.
						task.param1 = (byte)hoursPicker.getCurrentIndex();
						task.param2 = (byte)minutesPicker.getCurrentIndex();

						for(int i = 0; repeatViews != null && i < repeatViews.size(); i++)
						{
							if (repeatViews.get(i).get(1) != null)
							{
								task.setFlag((byte)(i + 1), repeatViews.get(i).get(1).isSelected());
							}
						}

						// Navigation back happens right after saveTask, without waiting for
						// onResult; onResult then only adjusts syncOnResume or closes a screen.
						TaskManager.saveTask(mainActivity, task, this);

						mainActivity.onBackPressed();
					}
				}
			} else {
				if (hoursPicker != null && minutesPicker != null) {
					// A zero duration (0 h 0 min) is rejected with a toast.
					if (hoursPicker.getCurrentIndex() != 0 ||
							minutesPicker.getCurrentIndex () != 0) {
						if (hoursPicker != null && minutesPicker != null && singleCheck != null && periodicCheck != null)
						{
							task.enabled = true;
							task.oneTime = singleCheck.isChecked();
							// The duration is stored in minutes. For example, 2 h 15 min gives
							// 135.
							task.value = hoursPicker.getCurrentIndex() * 60 + minutesPicker.getCurrentIndex();

							TaskManager.saveTask(mainActivity, task, this);

							mainActivity.onBackPressed();
						}
					}
					else
					{
						AppHelper.showToastOnUiThread(mainActivity, getResources().getString(R.string.settings_task_manager_timer_alert));
						return;
					}
				}
			}
		} else if (v.getId() == R.id.singleButton) {
			if (singleCheck != null && periodicCheck != null)
			{
				// Checking one box and clearing the other keeps exactly one timer kind selected.
				singleCheck.setChecked(true);
				periodicCheck.setChecked(false);

				if (task.subType == 1)
				{
					headerText.setText(getResources().getText(R.string.settings_task_manager_timer_single_header_heater));
				}
				else
				{
					headerText.setText(getResources().getText(R.string.settings_task_manager_timer_single_header_engine));
				}
			}
		} else if (v.getId() == R.id.periodicallyButton) {
			if (singleCheck != null && periodicCheck != null)
			{
				singleCheck.setChecked(false);
				periodicCheck.setChecked(true);

				if (headerText != null)
				{
					headerText.setText(getResources().getText(R.string.settings_task_manager_timer_periodically_header));
				}
			}
		} else if (v.getId() == R.id.btn_cancel) {
			// In list mode, cancel belongs to the delete panel: it restores the normal title and
			// the basket button, then hides the delete screen.
			if (mode == listMode) {
				deleteMode = false;

				if (mainActivity != null) {
					mainActivity.showFragmentTitle(mainActivity.getCurrentFragment());

					mainActivity.setHeaderButton(3, "delete_tasks", R.drawable.basket);
					mainActivity.hideCurrentFragment();
				}
			} else {
				mainActivity.onBackPressed();
			}
		} else if (v.getId() == R.id.checkButton) {
			// In delete mode, a tap toggles the row's delete marker and the task's inProgress
			// mark. Otherwise it toggles the on/off button and saves the new enabled state right
			// away.
			if (deleteMode) {

				View tb = ((ViewGroup)v.getParent()).findViewById(R.id.deleteButton);
				if (tb != null) {
					tb.setSelected(!tb.isSelected());
				}

				// The tag is parsed back into an index and checked against the current snapshot
				// size before it is used.
				if (tb != null
						&& v.getTag() != null
						&& Integer.parseInt(v.getTag().toString()) >= 0
						&& Integer.parseInt(v.getTag().toString()) < tasks.size()) {
					Task task = tasks.get(Integer.parseInt(v.getTag().toString()));

					if (task != null) {
						// Only marks the task. TaskManager.removeNextTask acts on these flags when
						// the delete button is pressed.
						task.inProgress = tb.isSelected();
					}
				}
			} else {

				View tb = ((ViewGroup)v.getParent()).findViewById(R.id.turnOnOffButton);
				if (tb != null) {
					tb.setSelected(!tb.isSelected());
				}

				if (tb != null
						&& v.getTag() != null
						&& Integer.parseInt(v.getTag().toString()) >= 0
						&& Integer.parseInt(v.getTag().toString()) < tasks.size()) {
					Task task = tasks.get(Integer.parseInt(v.getTag().toString()));

					if (task != null) {
						// The task's enabled state follows the toggled button, so the saved value
						// always matches what the row shows.
						task.enabled = tb.isSelected();
						TaskManager.saveTask(mainActivity, task, this);
					}
				}
			}
		} else if (v.getId() == R.id.taskEdit
				|| v.getId() == R.id.taskEdit2) {

			// Rows cannot be edited while deletion is being chosen.
			if (!deleteMode)
			{
				Task task = (Task) v.getTag();

				if (task != null)
				{
					// paramType 0 opens the schedule editor; any other value opens the timer
					// editor.
					int editorMode = task.paramType == 0 ? scheduleMode : timerMode;
					showFragment(new SettingsHeaterTaskManager(editorMode, task, true));
				}
			}
		} else if (v.getId() == R.id.addEngineStartTask || v.getId() == R.id.addEnginePreheatStartTask || v.getId() == R.id.addHeaterTask) {

			// The limit is checked before any dialog or task is created.
			if (TaskManager.countValidTasks() >= TaskManager.limit) {
				AppHelper.showToastOnUiThread(mainActivity, getResources().getString(R.string.maximum_task_count));
				return;
			}

			final Task newTask;

			final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			final View view = View.inflate(getActivity(), R.layout.task_type_view, null);

			if (view != null) {
				newTask = new Task();

				newTask.queueIndex = -1;

				// subType comes from whichever add button was tapped: 0 for engine start, 5 for
				// preheat, 1 for heater.
				if (v.getId() == R.id.addEngineStartTask)
				{
					newTask.subType = 0;
				}
				else
				{
					if (v.getId() == R.id.addEnginePreheatStartTask)
					{
						newTask.subType = 5;
					}
					else
					{
						if (v.getId() == R.id.addHeaterTask)
						{
							newTask.subType = 1;
						}
					}
				}

				// The type dialog appears only if the availability check with the revision passes.
				// Otherwise the schedule editor opens directly, without paramType being set here.
				if ((v.getId() == R.id.addEngineStartTask && isEngineStartAvailable(true)) ||
					(v.getId() == R.id.addEnginePreheatStartTask && isEnginePreheatAvailable(true)) ||
					(v.getId() == R.id.addHeaterTask && isHeaterAvailable(true)))
				{
					final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioSelection);

					if (view.findViewById(R.id.schedule) != null) {
						// Tapping either descriptive row checks its radio button, so the whole row
						// acts as the choice.
						view.findViewById(R.id.schedule).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								if (radioGroup != null) {
									radioGroup.check(R.id.radioSchedule);
								}
							}
						});
					}

					if (view.findViewById(R.id.timer) != null) {
						view.findViewById(R.id.timer).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								if (radioGroup != null) {
									radioGroup.check(R.id.radioTimer);
								}
							}
						});
					}

					builder.setTitle(R.string.settings_task_manager_dialog_header).setView(view)
					.setPositiveButton(R.string.settings_task_manager_dialog_okbtn, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// If neither radio button is checked, OK only dismisses the dialog and
							// no editor opens.
							if (radioGroup != null && radioGroup.getCheckedRadioButtonId() == R.id.radioSchedule) {
								newTask.paramType = 0;

								showFragment(new SettingsHeaterTaskManager(scheduleMode, newTask));
							} else if (radioGroup != null && radioGroup.getCheckedRadioButtonId() == R.id.radioTimer) {
								newTask.paramType = 1;

								showFragment(new SettingsHeaterTaskManager(timerMode, newTask));
							}

							dialog.dismiss();
						}
					}).setNegativeButton(R.string.settings_task_manager_dialog_cancelbtn, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

					AlertDialog dialog = builder.create();

					if (dialog != null) {
						dialog.show();
					}
				}
				else
				{
					showFragment(new SettingsHeaterTaskManager(scheduleMode, newTask));
				}
			}
		} else if (v.getId() == R.id.selectionDay1
				|| v.getId() == R.id.selectionDay2
				|| v.getId() == R.id.selectionDay3
				|| v.getId() == R.id.selectionDay4
				|| v.getId() == R.id.selectionDay5
				|| v.getId() == R.id.selectionDay6
				|| v.getId() == R.id.selectionDay7) {

			// Flips the underline of the day whose selection view was tapped; the underline's
			// selected state is what save reads.
			for (int i = 0; repeatViews != null && i < repeatViews.size(); i++) {
				if (repeatViews.get(i).get(0) != null && repeatViews.get(i).get(1) != null) {
					if (v == repeatViews.get(i).get(0)) {
						if (repeatViews.get(i).get(1).isSelected()) {
							repeatViews.get(i).get(1).setSelected(false);
						} else {
							repeatViews.get(i).get(1).setSelected(true);
						}
					}
				}
			}

			updateSaveButton();
		} else if (v.getId() == R.id.repeatCheckbox) {
			// Selection is flipped by hand because the repeat state lives in isSelected rather
			// than in the checked state.
			repeatCheckBox.setSelected(!repeatCheckBox.isSelected());

			updateSaveButton();
		}

	}

	/**
	 * Static, so the value is shared by the list and every editor instance.
	 */
	private static boolean refreshPending;
	/**
	 * Set by the constructor and onResult, and used up by the next list onResume.
	 */
	private static boolean syncOnResume;
	/**
	 * True between onResume and onPause of whichever instance last passed through them.
	 */
	private static boolean resumed;


	/**
	 * Marks a refresh as pending, resets TaskManager and sends the requests. The receiver finishes
	 * the refresh when result 8 arrives.
	 */
	private static void requestTaskRefresh() {
		refreshPending = true;

		TaskManager.reset();
		ServiceProvider.getInstance().sendRequests();
	}


	private BroadcastReceiver taskReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The code comes from the BCTags.extraMessage extra, with -1 when the extra is absent.
			int result = intent.getIntExtra(BCTags.extraMessage, -1);

			// A refresh ends only when result 8 arrives on the list while one is pending: the pull
			// indicator stops, the rows are rebuilt and the progress is hidden. An editor leaves it
			// to the list. A missing extra reads as -1, which matches neither branch.
			if (refreshPending && result == 8 && mode == listMode) {

				if (refreshLayout != null) {
					refreshLayout.onRefreshComplete();
				}

				refreshPending = false;
				// Rebuilding here replaces the tasks snapshot with the freshly loaded list.
				rebuildTaskViews();

				MainActivity.hideLoadingDialog();
			} else if (result == 3) {

				// On result 3, only the list starts a new refresh, and only outside demo mode.
				if (!AppHelper.isDemoMode() && mode == listMode) {
					requestTaskRefresh();
				}
			}
		}
	};

	@Override
	public void onPause() {

		if (taskReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(taskReceiver);
		}

		MainActivity.hideLoadingDialog();

		resumed = false;

		super.onPause();
	}

	@Override
	public void onResume() {

		// The receiver listens only while the fragment is resumed; onPause removes it.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(taskReceiver, new IntentFilter(BCTags.uiIntentAction));

		resumed = true;

		// The flag is cleared after one use, so a resync runs once per request from the
		// constructor or onResult.
		if (!AppHelper.isDemoMode() && mode == listMode && syncOnResume) {
			requestTaskRefresh();

			syncOnResume = false;
		}

		super.onResume();
	}

	/**
	 * True only for a resumed list instance outside delete mode. Editors always return false.
	 */
	public boolean isListActive()
	{
		return resumed && !deleteMode && mode == listMode;
	}

	/**
	 * Only changes the flag; the view shows it the next time onCreateView and rebuildTaskViews
	 * run.
	 */
	public void setDeleteMode(boolean deleteMode)
	{
		this.deleteMode = deleteMode;
	}
}
