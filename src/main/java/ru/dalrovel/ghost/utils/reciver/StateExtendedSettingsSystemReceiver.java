/*
 * Decodes extended settings, with bytes 0–2 copied raw. Bit 0 of byte 3 sets both the enabled
 * field and lbs_working_mode, and bit 1 of byte 3 gives lbs_manual_request_mode. Bit 0 of byte 4
 * gives preheat_manual_run_disabled.
 */
package ru.dalrovel.ghost.utils.reciver;

import ru.dalrovel.ghost.model.StateExtendedSettingsSystem;

/**
 * В ответ на запрос расширенных настроек
 */
public abstract class StateExtendedSettingsSystemReceiver implements Receiver {

    public void parse(byte[] data) {
        StateExtendedSettingsSystem state = new StateExtendedSettingsSystem();

        state.enabled = (data[3] & 0x1) == 1;
        state.setByte("preheater_manual_wait_time", data[0]);
        state.setByte("ventilation_run_time_period_to_off_low", data[1]);
        state.setByte("ventilation_run_time_period_to_off_high", data[2]);

        state.setByte("preheat_manual_run_disabled", (byte) (data[4] & 0x1));
        state.setByte("lbs_working_mode", (byte) (data[3] & 0x1));
        state.setByte("lbs_manual_request_mode", (byte) ((data[3] >> 1) & 0x1));

        get(state);
    }
}
