/*
 * Holds preheater, ventilation timeout and location-service mode bytes, preset to -1, with checks
 * for specific mode values.
 */
package ru.dalrovel.ghost.model;

public class StateExtendedSettingsSystem extends State{

    public boolean enabled = true;

    public StateExtendedSettingsSystem(){
        enabled = true;
        setByte("preheater_manual_wait_time", (byte)-1);
        setByte("ventilation_run_time_period_to_off_low", (byte)-1);
        setByte("ventilation_run_time_period_to_off_high", (byte)-1);
        setByte("preheat_manual_run_disabled", (byte)-1);
        setByte("lbs_working_mode", (byte)-1);
        setByte("lbs_manual_request_mode", (byte)-1);
    }


    /**
     * With the -1 preset, neither the Off check nor the On check is true until a real value
     * arrives.
     */
    public boolean isLbsWorkingModeOff(){
        return getByte("lbs_working_mode") == 0x00;
    }

    public boolean isLbsWorkingModeOn(){
        return getByte("lbs_working_mode") == 0x01;
    }

    public boolean isLbsManualRequestOff(){
        return getByte("lbs_manual_request_mode") == 0x00;
    }

    public boolean isPreheatManualRunDisabled(){
        return getByte("preheat_manual_run_disabled") == 0x01;
    }

}
