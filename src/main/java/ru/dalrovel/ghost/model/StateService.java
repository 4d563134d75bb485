/*
 * Holds service-state bytes such as automatic-start flags, temperatures and fuel level, all
 * starting at -1, and turns them into booleans and display text. Most checks treat 0 as off, and
 * the automatic-start checks also treat 7 as off. So the initial -1 usually reads as on, except in
 * isPreheatingActive, which excludes -1.
 */
package ru.dalrovel.ghost.model;

import ru.dalrovel.ghost.utils.AppHelper;

public class StateService extends State {

    public StateService() {
        setByte("additional_chanel_1", (byte) -1);
        setByte("additional_chanel_2", (byte) -1);

        setByte("availability_main_power", (byte) -1);
        setByte("resolution_all_automatic_starts", (byte) -1);
        setByte("automatic_engine_start", (byte) -1);
        setByte("automatic_heater_start", (byte) -1);

        setByte("dimension_fuel_level", (byte) -1);
        setByte("battery_voltage", (byte) -1);
        setByte("engine_temperature", (byte) -1);
        setByte("salon_temperature", (byte) -1);
        setByte("fuel_level", (byte) -1);

        setByte("engine_temperature_changed", (byte) -1);
        setByte("salon_temperature_changed", (byte) -1);
        setByte("fuel_level_changed", (byte) -1);

        setByte("avtolaunch_fault_cause", (byte) -1);
        setByte("heater_on_fault_cause", (byte) -1);
        setByte("avtolaunch_fault_in_past", (byte) -1);

        setByte("speed_en", (byte) -1);
        setByte("preheating_mode", (byte) -1);
        setByte("heater_off_prepare_event", (byte) -1);
    }


    /**
     * Any non-zero value, including the initial -1, counts as changed.
     */
    public boolean isEngineTemperatureChanged() {
        return getByte("engine_temperature_changed") != 0;
    }

    public boolean isSalonTemperatureChanged() {
        return getByte("salon_temperature_changed") != 0;
    }

    public boolean isSpeedEnabled() {
        return getByte("speed_en") != 0;
    }

    public String getFuelDescription() {
        String fuelDimens = "";
        // Unit code 0 appends " %", and 1 appends a localized liter label. Any other code,
        // including -1, leaves the number without a unit.
        switch (getByte("dimension_fuel_level")) {
            case 0:
                fuelDimens = " %";
                break;
            case 1:
                fuelDimens = " " + AppHelper.getStringResource("carFuelDimensLiter");
                break;
        }

        return getFuelLevel() + fuelDimens;
    }

    public int getFuelLevel() {
        // Masking reads the byte as an unsigned value from 0 to 255. For example, a stored -56
        // gives 200, and the initial -1 gives 255.
        int value = getByte("fuel_level") & 0xff;
        return value < 0 ? 0 : value;
    }

    public boolean isAutomaticHeaterEnabled() {
        return getByte("automatic_heater_start") != 0 && getByte("automatic_heater_start") != 7;
    }

    public boolean isAutomaticEngineEnabled() {
        return getByte("automatic_engine_start") != 0 && getByte("automatic_engine_start") != 7;
    }

    public boolean isPreheatingActive() {
        return getByte("preheating_mode") != -1 && getByte("preheating_mode") != 0;
    }

    /**
     * Requires a non-zero event byte and an enabled automatic heater, so the event is ignored
     * while heater auto start is off.
     */
    public boolean isHeaterOffPreparing() {
        return getByte("heater_off_prepare_event") != 0 && isAutomaticHeaterEnabled();
    }

    public boolean isAutoStartActive() {
        return isAutomaticEngineEnabled() || isAutomaticHeaterEnabled();
    }
}
