/*
 * Unpacks a GSM status packet of at least three bytes into a StateGSM, taking the signal level
 * from byte 0, seven one-bit flags from byte 1 and byte 2 whole, then hands the state to get.
 */
package ru.dalrovel.ghost.utils.reciver;

import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.model.StateGSM;

public abstract class StateGSMReceiver implements Receiver {

    public void parse(byte[] buffer) {
        State gsm = new StateGSM();
        gsm.setByte("gsm_signal_level", (byte) (buffer[0] & 0x07));
        gsm.setByte("automatic_date_time_set", (byte) (buffer[1] & 0x01));
        // Each flag shifts its bit down to position 0 and keeps it with 0x01, so byte 0x5A yields
        // 1 for bits 1, 3, 4 and 6 and 0 for the rest.
        gsm.setByte("allow_critical_voice_notifications", (byte) ((buffer[1] >> 1) & 0x01));
        gsm.setByte("allow_critical_sms_notifications", (byte) ((buffer[1] >> 2) & 0x01));
        gsm.setByte("allow_voice_notifications", (byte) ((buffer[1] >> 3) & 0x01));
        gsm.setByte("allow_sms_notifications", (byte) ((buffer[1] >> 4) & 0x01));
        gsm.setByte("allow_roaming_internet", (byte) ((buffer[1] >> 5) & 0x01));
        gsm.setByte("allow_internet", (byte) ((buffer[1] >> 6) & 0x01));
        gsm.setByte("current_language", buffer[2]);
        this.get(gsm);
    }

}
