/*
 * Engine-start threshold screen for temperature: task type 2, temperature values and its own state
 * key.
 */
package ru.dalrovel.ghost.tabs.settings;

import ru.tecel.fancontrol.R;

public class SettingsEngineOnTemp extends SettingsEngineOn {
    SettingsEngineOnTemp() {
        super(R.string.window_engine_settings_temp_start, R.array.settings_temp_on, (byte) 2, "engine_temp_for_task_by_temp");
    }
}
