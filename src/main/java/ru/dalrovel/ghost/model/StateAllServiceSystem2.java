/*
 * Holds seasonal comfort bytes: per-seat cooling and heating, window, mirror and steering-wheel
 * heating, comfort intensity, mode and level counts, and an OBD check-control switch, all preset
 * to -1.
 */
package ru.dalrovel.ghost.model;

public class StateAllServiceSystem2 extends State{

    public StateAllServiceSystem2(){
        setByte("summer_dr_seat_cooling", (byte)-1);
        setByte("summer_fp_seat_cooling", (byte)-1);
        setByte("summer_bl_seat_cooling", (byte)-1);
        setByte("summer_br_seat_cooling", (byte)-1);
        setByte("winter_dr_seat_heating", (byte)-1);
        setByte("winter_fp_seat_heating", (byte)-1);
        setByte("winter_bl_seat_heating", (byte)-1);
        setByte("winter_br_seat_heating", (byte)-1);
        setByte("winter_wire_seat_heating", (byte)-1);
        setByte("winter_windshield_heating", (byte)-1);
        setByte("winter_rear_window_heating", (byte)-1);
        setByte("winter_mirrors_heating", (byte)-1);
        setByte("winter_steering_wheel_heating", (byte)-1);
        setByte("season_comfort_heating_intensity", (byte)-1);
        setByte("season_comfort_cooling_intensity", (byte)-1);
        setByte("season_comfort_mode", (byte)-1);
        setByte("obd_ii_check_control_enable", (byte)-1);
        setByte("season_comfort_heating_levels_count", (byte)-1);
        setByte("season_comfort_cooling_levels_count", (byte)-1);
        setByte("season_comfort_auto_on", (byte)-1);
    }

    /**
     * True only when the stored byte is 0; the -1 preset and every other value give false.
     */
    public boolean isObdCheckControlEnabled(){
        return getByte("obd_ii_check_control_enable")==0;
    }
}
