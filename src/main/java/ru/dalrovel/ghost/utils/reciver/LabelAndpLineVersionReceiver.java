/*
 * Decodes an eight-byte reply into a Software2Version state holding two entities, then passes it
 * to get. Each entity is laid out as version low, version high, type, class. Arrays shorter than
 * eight bytes throw before get runs.
 */
package ru.dalrovel.ghost.utils.reciver;

import ru.dalrovel.ghost.model.Software2Version;
import ru.dalrovel.ghost.model.State;

/**
 * В ответ на запрос чтения версий метки и pLine
 */
public abstract class LabelAndpLineVersionReceiver implements Receiver {

    public void parse(byte[] data) {
        State state = new Software2Version();

        state.setByte("entity_1_version_low", data[0]);
        state.setByte("entity_1_version_high", data[1]);
        state.setByte("entity_1_type", data[2]);
        state.setByte("entity_1_class", data[3]);

        state.setByte("entity_2_version_low", data[4]);
        state.setByte("entity_2_version_high", data[5]);
        state.setByte("entity_2_type", data[6]);
        state.setByte("entity_2_class", data[7]);

        get(state);
    }
}
