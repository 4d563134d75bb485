/*
 * Screen for how the fuel level is shown: as a percent, or in liters using a tank capacity the
 * user types. onResume loads the stored mode and capacity. The two checkboxes act as a pair of
 * exclusive options that enable or disable the capacity inputs. Each change compares the inputs
 * with the stored values again to turn save on or off. Saving validates the capacity, sends it to
 * the provider (0 in percent mode) and runs applyPendingChanges, which the state broadcast also
 * triggers while the screen is resumed.
 */
package ru.dalrovel.ghost.tabs.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.StateAllServiceSystem;
import ru.dalrovel.ghost.model.StateService3;
import ru.dalrovel.ghost.tabs.BaseFragment;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.tecel.fancontrol.R;

public class SettingsFuelTank extends BaseFragment {
    StateAllServiceSystem serviceState;

    int capacityValue;
    boolean taskReady;
    boolean pendingReset;
    int lastIndex;
    int lastValue;
    String fuelText;
    String savedText;
    byte level;
    /**
     * Set once save has been enabled; it is reset only in onCreateView.
     */
    boolean canSave;
    /**
     * True from a save click until applyPendingChanges handles it, which happens within the same
     * click.
     */
    boolean saveRequested;
    EditText capacityField;
    Button cancelButton;
    Button saveButton;
    CheckBox litersCheckBox;
    CheckBox percentCheckBox;
    ViewGroup valueContainer;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Message 5 takes a new state snapshot and runs applyPendingChanges again. Message 10
            // only sets flags, so the next run clears them without hiding the loading dialog.
            int msgType = intent.getIntExtra(BCTags.extraMessage, -1);

            switch (msgType) {
                case 5:
                    serviceState = ProfileMgr.getCurrentProfile().getStateAllServiceSystem();
                    applyPendingChanges();
                    return;

                case 10:
                    taskReady = true;
                    saveRequested = false;
                    pendingReset = true;
                    return;
            }
        }
    };

    /**
     * Needs the views found in onCreateView, so it runs from onViewCreated.
     */
    private void bindListeners() {
        percentCheckBox.setOnCheckedChangeListener(percentListener);
        litersCheckBox.setOnCheckedChangeListener(litersListener);

        capacityField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke compares the field with the stored capacity again.
                updateSaveButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppHelper.isDemoMode())
                    level = 1;

                int capacity = 0;

                // Percent mode sends capacity 0. Liters mode needs a whole number from 10 to 150
                // inclusive; for example, 9 or "abc" shows the error and restores the stored
                // value.
                if (!percentCheckBox.isChecked()) {
                    String raw = capacityField.getText().toString();
                    try {
                        capacity = Integer.parseInt(raw);
                        if (capacity < 10 || capacity > 150) {
                            showWrongValue();
                            return;
                        }
                    } catch (NumberFormatException e) {
                        showWrongValue();
                        return;
                    }
                }

                saveRequested = true;
                ProfileMgr.getCurrentProvider().sendFuelTankCapacity(capacity);
                // Runs right after sending, so saveRequested turns into taskReady here. Save is
                // disabled and, unless message 10 has set pendingReset, the loading dialog is
                // hidden.
                applyPendingChanges();

                // Demo mode checks save against the state again at once.
                if (AppHelper.isDemoMode())
                    updateSaveButton();
            }
        });
    }

    private void applyPendingChanges() {
        if (saveRequested) {
            taskReady = true;
            saveRequested = false;
            cancelButton.setEnabled(true);
            saveButton.setEnabled(false);
        }

        // Once save has been enabled, runs without a confirmed save stop here and leave the flags
        // alone.
        if (canSave && !taskReady)
            return;

        // A confirmed save hides the loading dialog. Without one, or after message 10, the flags
        // are only cleared.
        if (!taskReady || pendingReset) {
            pendingReset = false;
            taskReady = false;
        } else {
            MainActivity.hideLoadingDialog();
            taskReady = false;
        }
    }

    private void updateSaveButton() {
        StateService3 params = ProfileMgr.getCurrentProfile().getStateService3();

        // canSave is only ever set here, never cleared.
        if (isChanged(params)) {
            canSave = true;
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
        }
    }

    /**
     * Percent mode counts as changed when the stored tank isn't marked empty. Liters mode compares
     * the field text with the stored capacity as a decimal string, so a stored 60 against "060"
     * counts as changed.
     */
    private boolean isChanged(StateService3 params) {
        // currently active mode/value
        if (percentCheckBox.isChecked())
            return !params.isFuelTankEmpty();
        else
            return !String.valueOf(params.getFuelTankCapacity()).equals(capacityField.getText().toString());
    }

    CompoundButton.OnCheckedChangeListener litersListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // The other box's listener is removed while that box is flipped, so the two listeners
            // don't call each other back. It is restored afterwards.
            percentCheckBox.setOnCheckedChangeListener(null);
            setChildrenEnabled(valueContainer, isChecked);
            percentCheckBox.setChecked(!isChecked);
            updateSaveButton();
            percentCheckBox.setOnCheckedChangeListener(percentListener);
        }
    };

    CompoundButton.OnCheckedChangeListener percentListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            litersCheckBox.setOnCheckedChangeListener(null);
            // Ticking percent disables the capacity inputs; unticking it enables them.
            setChildrenEnabled(valueContainer, !isChecked);
            litersCheckBox.setChecked(!isChecked);
            updateSaveButton();
            litersCheckBox.setOnCheckedChangeListener(litersListener);
        }
    };

    private void showWrongValue() {
        Toast.makeText(getActivity(), R.string.settings_fueltank_wrong_value, Toast.LENGTH_SHORT).show();
        capacityField.setText(String.valueOf(ProfileMgr.getCurrentProfile().getStateService3().getFuelTankCapacity()));
    }

    /**
     * Walks nested groups and enables or disables only leaf views; the groups themselves keep
     * their own state.
     */
    private void setChildrenEnabled(ViewGroup container, boolean enabled) {
        for (int i = 0; i < container.getChildCount(); ++i) {
            View child = container.getChildAt(i);
            if (child instanceof ViewGroup)
                setChildrenEnabled((ViewGroup) child, enabled);
            else
                child.setEnabled(enabled);
        }
    }

    private void loadFromState() {
        StateService3 params = ProfileMgr.getCurrentProfile().getStateService3();

        // Percent mode is on exactly when the stored tank is empty. Because onViewCreated has
        // already bound the listeners, these calls fire them and the save button is checked again.
        boolean empty = params.isFuelTankEmpty();
        percentCheckBox.setChecked(empty);
        capacityField.setText(params.getFuelTankCapacityText());
        setChildrenEnabled(valueContainer, !empty);
        litersCheckBox.setChecked(!empty);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_fueltank_capacity, null);
        serviceState = null;
        capacityValue = 0;
        level = -1;
        fuelText = null;
        savedText = null;
        taskReady = false;
        canSave = false;
        saveRequested = false;
        pendingReset = false;
        lastIndex = -1;
        lastValue = -1;

        // Exact class comparison, so the header is set only when this screen is the current
        // fragment.
        if (mainActivity.getCurrentFragment().getClass() == SettingsFuelTank.class) {
            mainActivity.updateBackButton(mainActivity.getCurrentFragment());
            mainActivity.setHeaderTitle(mainActivity.getResources().getString(R.string.settings_fueltank_title));
        }

        ProfileMgr.getCurrentProfile().getStateSystem2();
        serviceState = ProfileMgr.getCurrentProfile().getStateAllServiceSystem();
        saveButton = (Button) rootView.findViewById(R.id.fueltank_settings_save);
        // Save stays disabled until the inputs differ from the stored values.
        saveButton.setEnabled(false);
        cancelButton = (Button) rootView.findViewById(R.id.fueltank_settings_cancel);
        litersCheckBox = (CheckBox) rootView.findViewById(R.id.fueltank_show_liters);
        percentCheckBox = (CheckBox) rootView.findViewById(R.id.fueltank_show_percent);
        capacityField = (EditText) rootView.findViewById(R.id.fueltank_capacity);
        valueContainer = (ViewGroup) rootView.findViewById(R.id.fueltank_value_container);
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
        LocalBroadcastManager.getInstance(GhostApp.getAppContext()).registerReceiver(receiver, new IntentFilter(BCTags.uiIntentAction));
        super.onResume();
        // Stored values are loaded on every resume, replacing any input that wasn't saved.
        loadFromState();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindListeners();
    }
}
