package ru.dalrovel.ghost.model;

/**
 * Which of the five notification profiles (0-4) each of the three users has, under the keys
 * user_profile1..user_profile3 (HLP 22, NotificationProfileReceiver).
 */
public class NotificationProfile extends State {

    /**
     * Every field starts at -1, meaning not reported, until it is loaded.
     */
    public NotificationProfile() {
        setByte("user_profile1", (byte) -1);
        setByte("user_profile2", (byte) -1);
        setByte("user_profile3", (byte) -1);
    }

    /**
     * key is one of user_profile1..user_profile3.
     */
    public void setProfileByKey(String key, byte profile) {
        setByte(key, profile);
    }
}
