/*
 * Unpacks alarm settings from bytes 0, 1 and 6 into a StateCarAlarm state. It also syncs the tilt
 * sensitivity into the current profile's sensor state, then delivers the state via get.
 */
package ru.dalrovel.ghost.utils.reciver;

import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.model.StateCarAlarm;

/**
 * В ответ на запрос состояния продолжительных настроек ghost
 */
public abstract class StateCarAlarmReceiver implements Receiver{

    public void parse(byte[] data) {
        State state = new StateCarAlarm();

        state.setByte("is_preheating_delay", (byte) (data[0] & 0x1));
        // Bits 1–6 of byte 0 form the remaining delay; 0x0B gives is_preheating_delay 1 and
        // preheating_delay_remain 5.
        state.setByte("preheating_delay_remain", (byte) ((data[0] >> 1) & 0x3F));
        state.setByte("alarm_btn_en", (byte) ((data[0] >> 7) & 0x1));
        state.setByte("tilt_sens_trig_sensitivity", (byte) (data[1] & 0xF));
        state.setByte("reserve_akb_en", (byte) ((data[1] >> 4) & 0x1));
        state.setByte("run_service_system_by_PUK_code", (byte) ((data[1] >> 7) & 0x1));
        state.setByte("video_reg_state", (byte) ((data[6] >> 4) & 0x3));

        // The low nibble of byte 1 is stored under both tilt keys.
        state.setByte("tilt_sens_sensitivity", (byte) (data[1] & 0xF));

        //Автоматически сохранить состояние датчика наклона
        State stateSensors = ProfileMgr.getCurrentProfile().getStateSensors();
        // Comparing first means notifyStateSystemChange fires only when the value actually
        // changed, not on every reply.
        if (stateSensors.getByte("tilt_sens_sensitivity") != (byte) (data[1] & 0xF)) {
            stateSensors.setByte("tilt_sens_sensitivity", (byte) (data[1] & 0xF));

            ProfileMgr.getCurrentProfile().notifyStateSystemChange();

        }

        get(state);
    }
}
