package ru.dalrovel.ghost.utils.reciver;

import ru.dalrovel.ghost.model.NotificationProfile;
import ru.dalrovel.ghost.model.State;

/**
 * В ответ на запрос настроек, в каком профиле должно работать уведомление
 */
public abstract class NotificationProfileReceiver implements Receiver{
    /**
     * Needs 3 bytes, one raw byte per user profile, stored without decoding.
     */
    public void parse(byte[] data) {

        State state = new NotificationProfile();

        state.setByte("user_profile1", data[0]);
        state.setByte("user_profile2", data[1]);
        state.setByte("user_profile3", data[2]);

        get(state);
    }
}
