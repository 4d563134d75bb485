/*
 * Decodes one notification setting from three bytes, stores it in the current profile, then passes
 * it to get. Byte 1 holds enabled (bit 0), alarm (bit 1) and profile (bits 2–4); byte 2 holds zone
 * (bits 2–4) and level (bits 5–7).
 */
package ru.dalrovel.ghost.utils.reciver;

import ru.dalrovel.ghost.model.Notification;
import ru.dalrovel.ghost.model.ProfileMgr;

/**
 * В ответ на запрос настройки отдельного номера оповещения
 */
public abstract class NotificationReceiver implements Receiver {

    public void parse(byte[] data) {

        Notification notification = new Notification();

        notification.id = data[0];
        notification.enabled = (data[1] & 0x1) == 1;
        notification.alarm = (byte) ((data[1] >> 1) & 0x1);
        notification.profile = (byte) ((data[1] >> 2) & 0x7);
        notification.zone = (byte) ((data[2] >> 2) & 0x7);
        notification.level = (byte) ((data[2] >> 5) & 0x7);

        ProfileMgr.getCurrentProfile().setNotification(notification);

        get(notification);
    }
}
