/*
 * Unpacks comfort-function settings from six bytes into a StateAllServiceSystem2 state, mostly as
 * two-bit fields, and delivers it via get. Bytes 0 and 1 hold four two-bit seat fields each, byte
 * 2 holds four more heating fields, and byte 3 holds only the steering wheel field.
 */
package ru.dalrovel.ghost.utils.reciver;

import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.model.StateAllServiceSystem2;

/**
 * Ответ на запрос чтения параметров режима функций комфорта
 */
public abstract class StateAllServiceSystem2Receiver implements Receiver {

    public void parse(byte[] data) {
        State state = new StateAllServiceSystem2();

        // Each seat takes two bits, starting from the low end; data[0] = 0x1B gives dr 3, fp 2, bl
        // 1 and br 0.
        state.setByte("summer_dr_seat_cooling", (byte) (data[0] & 0x3));
        state.setByte("summer_fp_seat_cooling", (byte) ((data[0] >> 2) & 0x3));
        state.setByte("summer_bl_seat_cooling", (byte) ((data[0] >> 4) & 0x3));
        state.setByte("summer_br_seat_cooling", (byte) ((data[0] >> 6) & 0x3));

        state.setByte("winter_dr_seat_heating", (byte) (data[1] & 0x3));
        state.setByte("winter_fp_seat_heating", (byte) ((data[1] >> 2) & 0x3));
        state.setByte("winter_bl_seat_heating", (byte) ((data[1] >> 4) & 0x3));
        state.setByte("winter_br_seat_heating", (byte) ((data[1] >> 6) & 0x3));
        state.setByte("winter_wire_seat_heating", (byte) (data[2] & 0x3));
        state.setByte("winter_windshield_heating", (byte) ((data[2] >> 2) & 0x3));
        state.setByte("winter_rear_window_heating", (byte) ((data[2] >> 4) & 0x3));
        state.setByte("winter_mirrors_heating", (byte) ((data[2] >> 6) & 0x3));
        state.setByte("winter_steering_wheel_heating", (byte) (data[3] & 0x3));

        state.setByte("season_comfort_heating_intensity", (byte) (data[4] & 0x3));
        state.setByte("season_comfort_cooling_intensity", (byte) ((data[4] >> 2) & 0x3));
        state.setByte("season_comfort_mode", (byte) ((data[4] >> 4) & 0x3));
        // Shifting a signed byte sign-extends it, but the single-bit masks keep these results at 0
        // or 1. For example, 0x80 gives obd 0 and auto_on 1.
        state.setByte("obd_ii_check_control_enable", (byte) ((data[4] >> 6) & 0x1));
        state.setByte("season_comfort_auto_on", (byte) ((data[4] >> 7) & 0x1));

        // Only the low four bits of byte 5 are read; its upper bits are ignored.
        state.setByte("season_comfort_heating_levels_count", (byte) (data[5] & 0x3));
        state.setByte("season_comfort_cooling_levels_count", (byte) ((data[5] >> 2) & 0x3));

        get(state);
    }
}
