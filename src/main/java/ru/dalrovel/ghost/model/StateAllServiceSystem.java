/*
 * Holds automatic-run settings for the heater, the engine and two add channels: stop temperatures,
 * run-time periods and temperature or voltage tasks, all preset to -1 as unknown.
 */
package ru.dalrovel.ghost.model;

public class StateAllServiceSystem extends State{

    public StateAllServiceSystem(){
        setByte("engine_temp_to_turn_off_heater", (byte)-1);
        // Run-time periods are split into low and high bytes. Decoded little-endian as
        // State.toMinutes does, low 8 and high 7 give 1800 seconds, or 30 minutes.
        setByte("heater_run_time_period_to_off_low", (byte)-1);
        setByte("heater_run_time_period_to_off_high", (byte)-1);
        setByte("engine_preheat_temp", (byte)-1);
        setByte("engine_preheat_time_period_low", (byte)-1);
        setByte("engine_preheat_time_period_high", (byte)-1);
        setByte("engine_temp_to_turn_off_engine", (byte)-1);
        setByte("engine_run_time_period_to_off_low", (byte)-1);
        setByte("engine_run_time_period_to_off_high", (byte)-1);
        setByte("engine_temp_for_task_by_temp", (byte)-1);
        setByte("acc_voltage_for_task_by_voltage", (byte)-1);
        setByte("engine_temp_to_turn_off_add1", (byte)-1);
        setByte("add1_run_time_period_to_off_low", (byte)-1);
        setByte("add1_run_time_period_to_off_high", (byte)-1);
        setByte("engine_temp_task_to_off_add1_by_temp", (byte)-1);
        setByte("acc_voltage_for_task_to_off_add1_by_voltage", (byte)-1);
        setByte("engine_temp_to_turn_off_add2", (byte)-1);
        setByte("add2_run_time_period_to_off_low", (byte)-1);
        setByte("add2_run_time_period_to_off_high", (byte)-1);
        setByte("engine_temp_task_to_off_add2_by_temp", (byte)-1);
        setByte("acc_voltage_for_task_to_off_add2_by_voltage", (byte)-1);
    }
}
