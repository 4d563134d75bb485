package ru.dalrovel.ghost.model;

/**
 * This class only declares its keys, each starting at -1. Reading the values goes through the
 * inherited State accessors.
 */
public class StateService2 extends State {

    public StateService2() {
        put2("speed_car", (byte) -1);
        put2("engine_rpm", (byte) -1);

        put2("heater_working_time", (byte) -1);
        put2("heater_time_to_off", (byte) -1);
        put2("heater_time_to_off_sec", (byte) -1);
        put2("heater_extension_time", (byte) -1);
        put2("heater_shutdown_condition", (byte) -1);

        put2("starter_working_time", (byte) -1);
        put2("starter_time_to_off", (byte) -1);
        put2("starter_extension_time", (byte) -1);
        put2("starter_shutdown_condition", (byte) -1);

        put2("add_chanel_1_shutdown_condition", (byte) -1);
        put2("add_chanel_2_shutdown_condition", (byte) -1);
    }


}
