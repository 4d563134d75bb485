/*
 * Stores one user's eight phone-number bytes under keys built from the user byte, then delivers
 * the state through get. For example, user 2 fills user2digits1 through user2digits8.
 */
package ru.dalrovel.ghost.utils.reciver;

import ru.dalrovel.ghost.model.NotificationTelephoneNumber;
import ru.dalrovel.ghost.model.State;

/**
 * В ответ на запрос настроек номеров телефонов оповещения
 */
public abstract class NotificationTelephoneNumberReceiver implements Receiver {

    public void parse(byte[] data) {

        State state = new NotificationTelephoneNumber();

        // The user byte is signed, so values above 127 produce keys with a negative number, such
        // as user-1digits1 for 0xFF.
        byte user = data[0];
        state.setByte("user" + user + "digits1", data[1]);
        state.setByte("user" + user + "digits2", data[2]);
        state.setByte("user" + user + "digits3", data[3]);
        state.setByte("user" + user + "digits4", data[4]);
        state.setByte("user" + user + "digits5", data[5]);
        state.setByte("user" + user + "digits6", data[6]);
        state.setByte("user" + user + "digits7", data[7]);
        state.setByte("user" + user + "digits8", data[8]);

        get(state);
    }
}
