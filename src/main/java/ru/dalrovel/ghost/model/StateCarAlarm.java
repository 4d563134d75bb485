/*
 * Holds car-alarm bytes preset to -1, with three flag checks where any nonzero byte, including -1,
 * counts as enabled.
 */
package ru.dalrovel.ghost.model;

public class StateCarAlarm extends State {

    public StateCarAlarm(){
        setByte("is_preheating_delay", (byte)-1);
        setByte("preheating_delay_remain", (byte)-1);
        setByte("alarm_btn_en", (byte)-1);
        setByte("tilt_sens_trig_sensitivity", (byte)-1);
        setByte("reserve_akb_en", (byte)-1);
        setByte("video_reg_state", (byte)-1);
        setByte("tilt_sens_sensitivity", (byte)-1);
    }

    public boolean isReserveAkbEnabled(){
        return getByte("reserve_akb_en") != 0;
    }

    public boolean isAlarmButtonEnabled(){
        return getByte("alarm_btn_en") != 0;
    }

    public boolean isPukServiceEnabled(){
        // This key is not preset, so it reads 0 and gives false until it is set or loaded from
        // JSON.
        return getByte("run_service_system_by_PUK_code") != 0;
    }
}
