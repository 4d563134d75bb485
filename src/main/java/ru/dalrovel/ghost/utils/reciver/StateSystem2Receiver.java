/*
 * Decodes a system packet of at least four bytes into a StateSystem2. Byte 0 gives eight one-bit
 * options, byte 1 a startup cause, and byte 2 is stored whole. The valet distance comes from byte
 * 3 only when byte 1 marks it present; otherwise it comes from a value kept between calls, and the
 * state then goes to get.
 */
package ru.dalrovel.ghost.utils.reciver;

import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.model.StateSystem2;

public abstract class StateSystem2Receiver implements Receiver {

    // Last received valet distance, reused when the packet does not carry it
    public static byte lastValetDistanceOff = -1;

    public void parse(byte[] buffer) {
        State sys2 = new StateSystem2();
        sys2.setByte("AUTOMATIC_TRANSMISSION"         , (byte) (    buffer[0] & 0x01));
        sys2.setByte("AKPP_PARKING"                   , (byte) (buffer[0] >> 1 & 0x01));
        sys2.setByte("HEATER_DOGREV"                  , (byte) (buffer[0] >> 2 & 0x01));
        sys2.setByte("STARTUP_LAUNCH"                 , (byte) (buffer[0] >> 3 & 0x01));
        sys2.setByte("TEMP_BEHIND"                    , (byte) (buffer[0] >> 4 & 0x01));
        sys2.setByte("RADIOTAG_ENABLE"                , (byte) (buffer[0] >> 5 & 0x01));
        sys2.setByte("TEMP_ENGINE_DISABLE"            , (byte) (buffer[0] >> 6 & 0x01));
        sys2.setByte("GPS_ENABLE"                     , (byte) (buffer[0] >> 7 & 0x01));
        sys2.setByte("STARTUP_CAUSE"                  , (byte) (buffer[1] & 0x0F));
        sys2.setByte("TEMP_BEHIND"                    , buffer[2]);


        // Bits 5 to 7 of byte 1 select this case: byte 0x45 gives 2 here and startup cause 5, so
        // byte 3 is read and remembered.
        if ((buffer[1] >> 5 & 0x07) == 0x02) {
            sys2.setByte("VALET_DISTANCE_OFF", buffer[3]);
            StateSystem2Receiver.lastValetDistanceOff = buffer[3];
        } else {
            // Until a matching packet arrives, this is the initial -1.
            sys2.setByte("VALET_DISTANCE_OFF", StateSystem2Receiver.lastValetDistanceOff);
        }

        this.get(sys2);
    }

}
