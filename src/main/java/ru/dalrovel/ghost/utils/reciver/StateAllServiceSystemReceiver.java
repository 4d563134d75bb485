/*
 * Copies 21 consecutive reply bytes unchanged into a StateAllServiceSystem state, then delivers it
 * via get. Multi-byte time periods arrive as low/high pairs.
 */
package ru.dalrovel.ghost.utils.reciver;

import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.model.StateAllServiceSystem;

/**
 * Ответ на запрос чтения параметров режима сервисной системы
 */
public abstract class StateAllServiceSystemReceiver implements Receiver {

    public void parse(byte[] data) {
        State state = new StateAllServiceSystem();

        // The running index fixes the wire layout by statement order, so inserting, removing or
        // reordering a line shifts every later field.
        int i = 0;

        // Bytes are stored signed, so values above 127 come out negative unless a reader masks
        // them with 0xFF.
        state.setByte("engine_temp_to_turn_off_heater", data[i++]);
        state.setByte("heater_run_time_period_to_off_low", data[i++]);
        state.setByte("heater_run_time_period_to_off_high", data[i++]);

        state.setByte("engine_preheat_temp", data[i++]);
        state.setByte("engine_preheat_time_period_low", data[i++]);
        state.setByte("engine_preheat_time_period_high", data[i++]);

        state.setByte("engine_temp_to_turn_off_engine", data[i++]);
        state.setByte("engine_run_time_period_to_off_low", data[i++]);
        state.setByte("engine_run_time_period_to_off_high", data[i++]);

        state.setByte("engine_temp_for_task_by_temp", data[i++]);
        state.setByte("acc_voltage_for_task_by_voltage", data[i++]);

        state.setByte("engine_temp_to_turn_off_add1", data[i++]);
        state.setByte("add1_run_time_period_to_off_low", data[i++]);
        state.setByte("add1_run_time_period_to_off_high", data[i++]);

        state.setByte("engine_temp_task_to_off_add1_by_temp", data[i++]);
        state.setByte("acc_voltage_for_task_to_off_add1_by_voltage", data[i++]);

        state.setByte("engine_temp_to_turn_off_add2", data[i++]);
        state.setByte("add2_run_time_period_to_off_low", data[i++]);
        state.setByte("add2_run_time_period_to_off_high", data[i++]);

        state.setByte("engine_temp_task_to_off_add2_by_temp", data[i++]);
        // The last read is at index 20, so any array shorter than 21 bytes throws
        // ArrayIndexOutOfBoundsException and get is never called.
        state.setByte("acc_voltage_for_task_to_off_add2_by_voltage", data[i++]);

        get(state);
    }
}
