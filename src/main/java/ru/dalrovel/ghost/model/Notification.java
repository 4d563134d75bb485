package ru.dalrovel.ghost.model;

/**
 * One notification setting (HLP 15), as NotificationReceiver decodes it. profile, zone and level
 * are 3-bit masks with one bit per user (bit 0 is the first user): level is the voice call,
 * profile the "apply" option under it and zone the SMS. alarm 1 selects the "equal" call order,
 * 0 the "subsequent" one. A default object, never received, is disabled with every bit clear.
 */
public class Notification {

    public byte id;
    public boolean enabled;
    public byte alarm;
    public byte profile;
    public byte zone;
    public byte level;

    /**
     * True when bit number {@code bit} of {@code value} is set: value 5 has bits 0 and 2.
     */
    public boolean isBitSet(byte value, byte bit) {
        return ((value >> bit) & 0x1) == 1;
    }

    public void setLevel(byte user, boolean on) {
        level = setBit(level, user, on);
    }

    public void setProfile(byte user, boolean on) {
        profile = setBit(profile, user, on);
    }

    public void setZone(byte user, boolean on) {
        zone = setBit(zone, user, on);
    }

    private static byte setBit(byte value, byte bit, boolean on) {
        return on ? (byte) (value | (1 << bit)) : (byte) (value & ~(1 << bit));
    }
}
