/*
 * Decodes an eight-byte service packet into a StateService and hands it to get. Bytes 0 and 1 hold
 * packed mode fields, bytes 2 to 5 raw voltage, temperature and fuel readings, and bytes 6 and 7
 * mix change flags, fault causes and event bits.
 */
package ru.dalrovel.ghost.utils.reciver;

import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.model.StateService;

public abstract class StateServiceReceiver implements Receiver {

    public void parse(byte[] buffer) {
        State serv = new StateService();

        serv.setByte("additional_chanel_1", (byte) (buffer[0] & 0x03));
        serv.setByte("additional_chanel_2", (byte) ((buffer[0] >> 2) & 0x03));
        serv.setByte("availability_main_power", (byte) ((buffer[0] >> 4) & 0x03));
        serv.setByte("resolution_all_automatic_starts", (byte) ((buffer[0] >> 6) & 0x01));
        serv.setByte("automatic_engine_start", (byte) (buffer[1] & 0x07));
        serv.setByte("automatic_heater_start", (byte) ((buffer[1] >> 3) & 0x07));
        serv.setByte("dimension_fuel_level", (byte) ((buffer[1] >> 6) & 0x03));
        // Java bytes are signed, so readings above 127 are stored as negative values, and a reader
        // that needs the range 0 to 255 has to apply & 0xFF.
        serv.setByte("battery_voltage", buffer[2]);
        serv.setByte("engine_temperature", buffer[3]);
        serv.setByte("salon_temperature", buffer[4]);
        serv.setByte("fuel_level", buffer[5]);
        serv.setByte("engine_temperature_changed", (byte) (buffer[6] & 0x01));
        serv.setByte("salon_temperature_changed", (byte) ((buffer[6] >> 1) & 0x01));
        serv.setByte("fuel_level_changed", (byte) ((buffer[6] >> 2) & 0x01));
        // This field is five bits starting at bit 3. Byte 0x4B gives engine and salon changed 1,
        // fuel changed 0 and fault cause 9. The 0x1F mask turns (byte) 0xF8 into 31 rather than
        // -1.
        serv.setByte("avtolaunch_fault_cause", (byte) ((buffer[6] >> 3) & 0x1F));
        serv.setByte("heater_on_fault_cause", (byte) (buffer[7] & 0x0F));
        serv.setByte("avtolaunch_fault_in_past", (byte) ((buffer[7] >> 4) & 0x01));
        serv.setByte("speed_en", (byte) ((buffer[7] >> 5) & 0x01));
        serv.setByte("preheating_mode", (byte) ((buffer[7] >> 6) & 0x01));
        serv.setByte("heater_off_prepare_event", (byte) ((buffer[7] >> 7) & 0x01));

        this.get(serv);
    }
}
