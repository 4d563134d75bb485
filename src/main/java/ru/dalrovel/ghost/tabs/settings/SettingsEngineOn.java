/*
 * Settings screen that picks an engine-start threshold from a list of values in a resource and
 * turns the matching device task on or off. The picker and checkbox start from the profile's
 * stored state and the task list. User changes enable the save button by comparing the view
 * against that starting point. Saving packs the picked level into a two-byte payload for the
 * provider, then adds, updates or removes the task through TaskManager. Local broadcasts, received
 * only between onResume and onPause, deliver new state and task-list results, which refreshState
 * and updateSaveButton apply to the view through a set of shared flags.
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
import android.widget.Button;
import android.widget.CheckBox;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.StateAllServiceSystem;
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

public class SettingsEngineOn extends BaseFragment implements View.OnClickListener, CustomPickerListener, Listener {
    /**
     * Latest state snapshot from the profile. It is null until onCreateView loads it, and while it
     * is null onScrollSettled ignores picker moves.
     */
    private StateAllServiceSystem serviceState;

    /**
     * Set by message 10, so the next refreshState clears the flags without hiding the loading
     * dialog.
     */
    private boolean pendingReset;

    private View rootView;
    private CustomPicker valuePicker;

    /**
     * Raw entries of the values array resource. The picker shows them with units added, while
     * stored state is matched against them unchanged.
     */
    private String[] values;
    /**
     * Raw entry sent at the last save, compared with the formatted stored value to tell when the
     * device has taken it.
     */
    private String selectedText;

    /**
     * Marks a save as confirmed. refreshState then re-syncs the picker even after user edits, and
     * clears this flag.
     */
    private boolean taskReady;
    /**
     * Picker index last synced from stored state. Save stays off while the picker is still there
     * and the checkbox matches the task.
     */
    private int lastIndex;
    /**
     * Set once the picker or checkbox is touched, so refreshState stops overwriting the user's
     * choice until a save is confirmed.
     */
    private boolean userEdited;
    /**
     * True from sending a value until refreshState sees it in the stored state, or until message
     * 10 arrives.
     */
    private boolean awaitingSave;
    /**
     * One-based picker position that is sent. 15 is kept when there is no picker, and 15 is also
     * what the other threshold's nibble carries.
     */
    private byte selectedLevel;

    Button cancelButton;
    Button saveButton;
    CheckBox byTempCheckBox;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Message 10 only sets flags for the next refresh. Message 5 takes a fresh state
            // snapshot. Message 8 hides the loading dialog and, the first time after an empty task
            // list, syncs the checkbox from the tasks.
            int msgType = intent.getIntExtra(BCTags.extraMessage, -1);
            switch (msgType) {
                case 10:
                    taskReady = true;
                    awaitingSave = false;
                    pendingReset = true;
                    return;
                case 5:
                    serviceState = ProfileMgr.getCurrentProfile().getStateAllServiceSystem();
                    refreshState();
                    return;
                case 8:
                    MainActivity.hideLoadingDialog();
                    refreshState();
                    if (initialEmpty) {
                        byTempCheckBox.setChecked(isTaskEnabled(taskType));
                        initialEmpty = false;
                    }
                    updateSaveButton();
                    return;
                default:
                    return;
            }
        }
    };

    boolean initialEmpty = false;

    final int titleRes;
    final int valuesRes;
    final byte taskType;
    final String stateKey;

    /**
     * Subclasses supply the title and values resources, the task parameter type and the state key.
     * Type 2 selects temperature formatting; any other type gets voltage formatting.
     */
    SettingsEngineOn(int titleRes, int valuesRes, byte taskType, String stateKey) {
        this.titleRes = titleRes;
        this.valuesRes = valuesRes;
        this.taskType = taskType;
        this.stateKey = stateKey;
    }

    /**
     * The results of getStateService and getStateService2 are discarded here; only serviceState is
     * read.
     */
    private void refreshState() {
        ProfileMgr.getCurrentProfile().getStateService();
        ProfileMgr.getCurrentProfile().getStateService2();
        // A pending save counts as confirmed once the stored byte, formatted, equals the entry
        // that was sent. Save is then disabled again.
        if (awaitingSave && matchesStored(this.serviceState)) {
            this.taskReady = true;
            this.awaitingSave = false;
            if (this.cancelButton != null) {
                this.cancelButton.setEnabled(true);
            }
            if (this.saveButton != null) {
                this.saveButton.setEnabled(false);
            }
        }
        // The stored byte is formatted and looked up among the raw entries, so those entries must
        // equal the formatter's output exactly. indexOfValue gives -1 when none does.
        if (!this.userEdited || this.taskReady) {
            if (this.valuePicker != null) {
                String text;
                if (this.taskType == 2) {
                    text = this.serviceState.formatTempOffset(this.serviceState.getByte(stateKey).byteValue());
                } else {
                    text = this.serviceState.formatVoltageRaw(this.serviceState.getByte(stateKey).byteValue());
                }
                this.valuePicker.setCurrentIndex(indexOfValue(text));
                this.lastIndex = this.valuePicker.getCurrentIndex();
            }
            // A confirmed save hides the loading dialog. After message 10 (pendingReset), or with
            // no confirmed save, the flags are only cleared.
            if (this.taskReady && !this.pendingReset) {
                MainActivity.hideLoadingDialog();
                this.taskReady = false;
                return;
            }
            this.pendingReset = false;
            this.taskReady = false;
        }
    }

    /**
     * compareTo == 0 is plain string equality. Types other than 2 and 3 never match. selectedText
     * must be set first, as onClick does before sending.
     */
    private boolean matchesStored(StateAllServiceSystem st) {
        if (this.taskType == 2) {
            return this.selectedText.compareTo(st.formatTempOffset(st.getByte(stateKey).byteValue())) == 0;
        }
        if (this.taskType == 3) {
            return this.selectedText.compareTo(st.formatVoltageRaw(st.getByte(stateKey).byteValue())) == 0;
        }
        return false;
    }

    /**
     * Clears the cached tasks before asking the service to read them again.
     */
    private static void reloadTasks() {
        TaskManager.reset();
        ServiceProvider.getInstance().readTasks();
    }

    /**
     * Keeps the picker order equal to values, so picker index i always stands for values[i].
     */
    private void fillPicker(CustomPicker picker) {
        ArrayList<String> items = new ArrayList<String>();
        for (int i = 0; i < values.length; ++i)
            items.add(formatValue(values[i]));

        picker.setValues(items);
    }

    /**
     * After each task operation the task list is re-read from the device (none in demo mode, as
     * in onResume).
     */
    @Override
    public boolean onResult(int result) {
        if (!AppHelper.isDemoMode())
            reloadTasks();
        return false;
    }

    @Override
    public void onScrollSettled() {
        // Moves made before the state is loaded don't count as edits.
        if (serviceState == null) return;

        userEdited = true;
        updateSaveButton();
    }

    /**
     * Queue index of the first task with the given parameter type, or -1 if there is none.
     */
    byte findTaskQueueIndex(byte paramType) {
        List<Task> tasks = TaskManager.getTasks();
        for (int i = 0; i < tasks.size(); i++) {
            Task task = tasks.get(i);
            if (task.paramType == paramType)
                return task.queueIndex;
        }

        return -1;
    }

    /**
     * Exact, case-sensitive match against the raw entries. Returns -1 when the value is absent.
     */
    int indexOfValue(String value) {
        for (int i = 0; i < values.length; i++)
            if (values[i].equals(value))
                return i;

        return -1;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.engine_on_cancel) {
            getActivity().onBackPressed();
        } else if (v.getId() == R.id.byTempCheckbox) {
            // A new task over the limit is refused at once by unticking the box. onScrollSettled
            // then marks the screen edited in either case.
            if (byTempCheckBox.isChecked() && !canAddTask(taskType)) {
                AppHelper.showToastOnUiThread(mainActivity, getResources().getString(R.string.maximum_task_count));
                byTempCheckBox.setChecked(false);
            }
            onScrollSettled();
        } else if (v.getId() == R.id.engine_on_save) {
            this.selectedText = null;
            this.selectedLevel = 15;
            if (this.valuePicker != null) {
                // Level is the one-based picker position; for example, index 3 gives level 4.
                this.selectedLevel = (byte) (this.valuePicker.getCurrentIndex() + 1);
                this.selectedText = values[this.valuePicker.getCurrentIndex()];
            }

            byte temp = taskType == 2 ? selectedLevel : (byte) 15;
            byte volt = taskType == 3 ? selectedLevel : (byte) 15;
            // The second byte holds the temperature level in its low nibble and the voltage level
            // in its high nibble. On the temperature screen with level 4 it is 0x04 | 0xF0 = 0xF4.
            byte[] data = new byte[]{0, (byte) ((temp & 0x0F) | ((volt & 0x0F) << 4))};

            // Set before sending, so the next refreshState compares the stored value with
            // selectedText.
            awaitingSave = true;
            ProfileMgr.getCurrentProvider().sendEngineStartThresholds(data);
            // Demo mode re-reads the state and refreshes at once instead of waiting for a
            // broadcast.
            if (AppHelper.isDemoMode()) {
                ProfileMgr.getCurrentProfile().getStateService();
                serviceState = ProfileMgr.getCurrentProfile().getStateAllServiceSystem();
                refreshState();
            }
            // The task is saved after the threshold is sent, whether or not the checkbox changed.
            saveTask(taskType, byTempCheckBox.isChecked());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings_engine_temp, null);
        // Every flag is reset, so a rebuilt view starts with no pending save or user edit.
        // lastIndex stays -1 until refreshState syncs the picker.
        serviceState = null;
        selectedText = null;
        taskReady = false;
        userEdited = false;
        awaitingSave = false;
        pendingReset = false;
        lastIndex = -1;

        values = getResources().getStringArray(valuesRes);
        valuePicker = (CustomPicker) rootView.findViewById(R.id.byTempValue);

        // Header and back button change only when this screen is the current fragment. Comparing
        // with getClass keeps the check right for each subclass.
        if (mainActivity.getCurrentFragment().getClass() == getClass()) {
            mainActivity.updateBackButton(mainActivity.getCurrentFragment());
            mainActivity.setHeaderTitle(mainActivity.getResources().getString(titleRes));
        }

        if (valuePicker != null) {
            fillPicker(valuePicker);
            valuePicker.setPickerListener(this);
        }

        cancelButton = (Button) rootView.findViewById(R.id.engine_on_cancel);
        saveButton = (Button) rootView.findViewById(R.id.engine_on_save);
        // Save starts disabled and is re-evaluated by updateSaveButton at the end.
        saveButton.setEnabled(false);

        cancelButton = (Button) rootView.findViewById(R.id.engine_on_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }

        if (saveButton != null) {
            saveButton.setOnClickListener(this);
        }

        byTempCheckBox = (CheckBox) rootView.findViewById(R.id.byTempCheckbox);
        if (byTempCheckBox != null) {
            byTempCheckBox.setOnClickListener(this);
            byTempCheckBox.setChecked(isTaskEnabled(taskType));
        }

        serviceState = ProfileMgr.getCurrentProfile().getStateAllServiceSystem();
        refreshState();
        // While initialEmpty is set, updateSaveButton leaves the save button as it is. Message 8
        // clears the flag, so it is set only where the list is asked for (not in demo mode).
        if (TaskManager.getTasks().isEmpty() && !AppHelper.isDemoMode()) {
            initialEmpty = true;
        }

        updateSaveButton();
        return rootView;
    }

    @Override
    public void onPause() {
        if (receiver != null)
            LocalBroadcastManager.getInstance(GhostApp.getAppContext()).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Broadcasts sent while paused are not received. Outside demo mode the task list is
        // re-read on each resume.
        LocalBroadcastManager.getInstance(GhostApp.getAppContext()).registerReceiver(receiver, new IntentFilter(BCTags.uiIntentAction));
        if (!AppHelper.isDemoMode())
            reloadTasks();
        super.onResume();
    }

    boolean canAddTask(byte paramType) {
        // An existing task of this type is updated in place and needs no new slot. Otherwise the
        // count of valid tasks must be below the limit.
        if (findTaskQueueIndex(paramType) != -1) {
            return true;
        }
        return TaskManager.countValidTasks() < TaskManager.limit;
    }

    /**
     * Enabled flag of the first task with this type, or false when there is none.
     */
    boolean isTaskEnabled(byte paramType) {
        List<Task> tasks = TaskManager.getTasks();
        for (int i = 0; i < tasks.size(); i++) {
            Task task = tasks.get(i);
            if (task.paramType == paramType)
                return task.enabled;
        }
        return false;
    }

    String formatValue(String value) {
        // Voltage entries get a space before the unit; other entries get the temperature suffix
        // directly.
        if (taskType == 3)
            return value + " " + getResources().getString(R.string.volts);
        return value + getResources().getString(R.string.settings_temp);
    }

    void updateSaveButton() {
        // Save is enabled when the picker has left its synced index or the checkbox differs from
        // the task's stored enabled flag.
        boolean enabled = !(this.lastIndex == this.valuePicker.getCurrentIndex()
                && isTaskEnabled(taskType) == byTempCheckBox.isChecked());

        if (this.cancelButton != null) {
            this.cancelButton.setEnabled(true);
        }

        // Cancel always stays enabled. Save is left unchanged while initialEmpty is set.
        if (this.saveButton != null && !initialEmpty) {
            this.saveButton.setEnabled(enabled);
        }
    }

    void saveTask(byte paramType, boolean isEnabled) {
        // Capacity is checked before the task is changed. A task of this type that already exists
        // always passes.
        boolean canAdd = canAddTask(paramType);
        Task task = null;
        byte existTaskId = findTaskQueueIndex(paramType);
        if (existTaskId != -1) {
            task = TaskManager.getTaskByIndex(existTaskId);
        } else {
            task = new Task();
        }

        task.subType = 0;
        task.paramType = paramType;
        task.enabled = isEnabled;
        // A new task keeps queueIndex -1.
        task.queueIndex = existTaskId;

        // Disabling with no existing task does nothing. An existing task is marked in progress and
        // written back with its queue index used as its list position. It is then removed through
        // TaskManager, with this fragment as the listener whose onResult re-reads the list.
        if (!isEnabled) {
            if (existTaskId != -1) {
                task.inProgress = true;
                List<Task> tasks = TaskManager.getTasks();
                tasks.set(task.queueIndex, task);
                TaskManager.setTasks(tasks);
                TaskManager.removeNextTask(this);
            }
        } else {
            // Enabling past the limit only shows a toast.
            if (!canAdd) {
                AppHelper.showToastOnUiThread(mainActivity, getResources().getString(R.string.maximum_task_count));
            } else {
                TaskManager.saveTask(mainActivity, task, this);
            }
        }
    }
}
