/*
 * Holds ventilation, season comfort and climate system bytes, all -1 at first, and derives three
 * activity checks from them.
 */
package ru.dalrovel.ghost.model;

public class StateService4 extends State {

    public StateService4() {
        setByte("ventilation_system_start", (byte) -1);
        setByte("ventilation_working_time", (byte) -1);
        setByte("ventilation_time_to_off", (byte) -1);
        setByte("ventilation_time_to_off_sec", (byte) -1);

        setByte("season_comfort_heater_settings_save_enable", (byte) -1);
        setByte("season_comfort_cooling_settings_save_enable", (byte) -1);
        setByte("card_serial_num_recieve_enable", (byte) -1);
        setByte("season_comfort_current_state", (byte) -1);

        setByte("climate_system_current_mode", (byte) -1);
        setByte("climate_system_pass_time", (byte) -1);
        setByte("climate_system_temp_to_on", (byte) -1);

    }

    public boolean isClimateSystemActive() {
        Byte mode = getByte("climate_system_current_mode");
        // Only modes 1 through 5 count as active; 0, the initial -1 and any other value do not.
        return mode == 0x01 || mode == 0x02 || mode == 0x03 || mode == 0x04 || mode == 0x05;
    }

    public boolean isSeasonComfortActive() {
        Byte state = getByte("season_comfort_current_state");
        // Only states 1 and 2 count as active, so the initial -1 reads as inactive.
        return state == 0x01 || state == 0x02;
    }

    public boolean isVentilationEnabled() {
        Byte ventilation = getByte("ventilation_system_start");
        // 0 and 7 both mean off, so the initial -1 counts as enabled.
        return ventilation != 0 && ventilation != 7;
    }
}
