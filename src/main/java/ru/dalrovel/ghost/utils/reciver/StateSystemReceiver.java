/*
 * Decodes an eight-byte system status packet into a StateSystem by slicing each byte into two- and
 * three-bit fields, keeping byte 6 whole, and passes the state to get. Each field reads its byte,
 * shifts its lowest bit to position 0 and masks to its width, so a new field follows the same
 * pattern.
 */
package ru.dalrovel.ghost.utils.reciver;

import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.model.StateSystem;

public abstract class StateSystemReceiver implements Receiver {

    public void parse(byte[] buffer) {
        State sys = new StateSystem();
        sys.setByte("modeService"             , (byte) (buffer[0] & 0x03));
        sys.setByte("modeProtection"          , (byte) ((buffer[0] >> 2) & 0x03));
        sys.setByte("anxiety"                 , (byte) ((buffer[0] >> 4) & 0x03));
        sys.setByte("searchCarInParking"      , (byte) ((buffer[0] >> 6) & 0x03));
        // The four doors share byte 1, two bits each: byte 0xE4 gives driver 0, front passenger 1,
        // rear left 2 and rear right 3.
        sys.setByte("driverDoor"              , (byte) (buffer[1] & 0x03));
        sys.setByte("frontPassengerDoor"      , (byte) ((buffer[1] >> 2) & 0x03));
        sys.setByte("rearLeftDoor"            , (byte) ((buffer[1] >> 4) & 0x03));
        sys.setByte("rearRightDoor"           , (byte) ((buffer[1] >> 6) & 0x03));
        sys.setByte("trunk"                   , (byte) (buffer[2] & 0x03));
        sys.setByte("hood"                    , (byte) ((buffer[2] >> 2) & 0x03));
        sys.setByte("centralLocking"          , (byte) ((buffer[2] >> 4) & 0x03));
        sys.setByte("parkingBrake"            , (byte) ((buffer[2] >> 6) & 0x03));
        sys.setByte("engineBlockingSignaling" , (byte) (buffer[3] & 0x03));
        // Byte 3 is fully used, with two bits of signaling block, three of immobilizer and three
        // of anti-hijack, so widening one mask would take in a neighbour's bits.
        sys.setByte("immobilizer"             , (byte) ((buffer[3] >> 2) & 0x07));
        sys.setByte("antiHiJack"              , (byte) ((buffer[3] >> 5) & 0x07));
        sys.setByte("allowCloseTrunk"         , (byte) (buffer[4] & 0x01));
        // Shift binds tighter than &, so this equals (buffer[4] >> 1) & 0x01.
        sys.setByte("allowOpenTrunk"          , (byte) (buffer[4] >> 1 & 0x01));
        sys.setByte("silentMode"              , (byte) ((buffer[4] >> 2) & 0x03));
        sys.setByte("resolutionSiren"         , (byte) ((buffer[4] >> 4) & 0x03));
        sys.setByte("anxietyRegularSystem"    , (byte) ((buffer[4] >> 6) & 0x03));
        sys.setByte("ignition"                , (byte) (buffer[5] & 0x07));
        sys.setByte("engineBlockingUser"      , (byte) ((buffer[5] >> 3) & 0x07));
        sys.setByte("openDoor"                , (byte) ((buffer[5] >> 6) & 0x03));
        sys.setByte("causePanicMode"          , buffer[6]);
        sys.setByte("ownerIdentificationMode" , (byte) (buffer[7] & 0x0F));
        sys.setByte("stateTrunk"              , (byte) ((buffer[7] >> 4) & 0x03));
        sys.setByte("stateCodeSwitch"         , (byte) (buffer[7] >> 6 & 0x03));
        this.get(sys);
    }

}
