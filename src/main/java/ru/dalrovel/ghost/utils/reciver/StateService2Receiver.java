/*
 * Decodes an eight-byte service packet into a StateService2 and hands it to get. Bytes 0 to 5 are
 * stored as raw signed bytes, byte 6 splits into heater and starter extension nibbles, and byte 7
 * into two-bit shutdown conditions plus a seconds nibble.
 */
package ru.dalrovel.ghost.utils.reciver;

import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.model.StateService2;

public abstract class StateService2Receiver implements Receiver {

    public void parse(byte[] buffer) {
        State serv2 = new StateService2();
        serv2.setByte("speed_car", buffer[0]);
        serv2.setByte("engine_rpm", buffer[1]);
        serv2.setByte("heater_working_time", buffer[2]);
        serv2.setByte("heater_time_to_off", buffer[3]);
        serv2.setByte("heater_time_to_off_sec", (byte) ((buffer[7] >> 4) & 0x0F));
        serv2.setByte("starter_working_time", buffer[4]);
        serv2.setByte("starter_time_to_off", buffer[5]);
        // Byte 0x3A gives a heater extension of 10 from the low nibble and a starter extension of
        // 3 from the high one.
        serv2.setByte("heater_extension_time", (byte) (buffer[6] & 0x0F));
        serv2.setByte("starter_extension_time", (byte) ((buffer[6] >> 4) & 0x0F));
        serv2.setByte("heater_shutdown_condition", (byte) (buffer[7] & 0x03));
        serv2.setByte("starter_shutdown_condition", (byte) ((buffer[7] >> 2) & 0x03));
        serv2.setByte("add_chanel_1_shutdown_condition", (byte) ((buffer[7] >> 4) & 0x03));
        serv2.setByte("add_chanel_2_shutdown_condition", (byte) ((buffer[7] >> 6) & 0x03));

        this.get(serv2);
    }

}
