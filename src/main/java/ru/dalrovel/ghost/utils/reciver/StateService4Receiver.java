/*
 * Decodes an eight-byte ventilation and climate packet into a StateService4, taking bit fields
 * from bytes 0, 1, 6 and 7 and raw values from bytes 2 to 5, then hands the state to get.
 */
package ru.dalrovel.ghost.utils.reciver;

import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.model.StateService4;

public abstract class StateService4Receiver implements Receiver {

    public void parse(byte[] buffer) {
        State serv4 = new StateService4();
        serv4.setByte("ventilation_system_start", (byte) (buffer[0] & 0x07));
        serv4.setByte("ventilation_extension_time", (byte) ((buffer[1] >> 4) & 0x0F));
        serv4.setByte("ventilation_working_time", buffer[2]);
        serv4.setByte("ventilation_time_to_off", buffer[3]);
        serv4.setByte("ventilation_time_to_off_sec", (byte) ((buffer[7]) & 0x0F));
        // Byte 0 also holds flags at bits 3, 6 and 7. For (byte) 0x8B the start mode is 3, heater
        // save 1, cooling save 0 and card serial 1, because the 0x01 mask undoes the sign
        // extension of the shift by 7.
        serv4.setByte("season_comfort_heater_settings_save_enable", (byte) ((buffer[0] >> 3) & 0x01));
        serv4.setByte("season_comfort_cooling_settings_save_enable", (byte) ((buffer[0] >> 6) & 0x01));
        serv4.setByte("card_serial_num_recieve_enable", (byte) ((buffer[0] >> 7) & 0x01));
        serv4.setByte("season_comfort_current_state", (byte) ((buffer[7] >> 4) & 0x03));
        serv4.setByte("climate_system_pass_time", buffer[4]);
        serv4.setByte("climate_system_temp_to_on", buffer[5]);
        serv4.setByte("climate_system_current_mode", (byte) (buffer[6] & 0x07));

        this.get(serv4);
    }

}
