/*
 * Declares this state's speed, rpm, heater, starter and extra-channel timing keys and sets each to
 * -1 until the device reports it. It adds no checks or conversions of its own over State.
 */
package ru.dalrovel.ghost.model;

public class StateService2 extends State {

    public StateService2() {
        setByte("speed_car", (byte) -1);
        setByte("engine_rpm", (byte) -1);

        setByte("heater_working_time", (byte) -1);
        setByte("heater_time_to_off", (byte) -1);
        setByte("heater_time_to_off_sec", (byte) -1);
        setByte("heater_extension_time", (byte) -1);
        setByte("heater_shutdown_condition", (byte) -1);

        setByte("starter_working_time", (byte) -1);
        setByte("starter_time_to_off", (byte) -1);
        setByte("starter_extension_time", (byte) -1);
        setByte("starter_shutdown_condition", (byte) -1);

        setByte("add_chanel_1_shutdown_condition", (byte) -1);
        setByte("add_chanel_2_shutdown_condition", (byte) -1);
    }


}
