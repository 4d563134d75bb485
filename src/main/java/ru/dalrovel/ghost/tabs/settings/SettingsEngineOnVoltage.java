/*
 * Engine-start threshold screen for battery voltage: task type 3, voltage values and its own state
 * key.
 */
package ru.dalrovel.ghost.tabs.settings;

import ru.tecel.fancontrol.R;

public class SettingsEngineOnVoltage extends SettingsEngineOn {
    SettingsEngineOnVoltage() {
        super(R.string.window_engine_settings_engine_battery, R.array.settings_ACB_on, (byte) 3, "acc_voltage_for_task_by_voltage");
    }
}
