/*
 * Decodes an eight-byte reply into a SoftwareVersion state as four low-then-high byte pairs, then
 * passes it to get. The pairs are GSM software version, speech file version, GSM software revision
 * and software revision.
 */
package ru.dalrovel.ghost.utils.reciver;

import ru.dalrovel.ghost.model.SoftwareVersion;
import ru.dalrovel.ghost.model.State;

/**
 * В ответ на запрос чтения версии ПО
 */
public abstract class SoftwareVersionReceiver implements Receiver {

    public void parse(byte[] data) {
        State state = new SoftwareVersion();

        state.setByte("gsm_software_version_low", data[0]);
        state.setByte("gsm_software_version_high", data[1]);

        state.setByte("speech_file_version_low", data[2]);
        state.setByte("speech_file_version_high", data[3]);

        state.setByte("gsm_software_revision_low", data[4]);
        state.setByte("gsm_software_revision_high", data[5]);

        state.setByte("software_revision_low", data[6]);
        state.setByte("software_revision_high", data[7]);

        get(state);
    }
}
