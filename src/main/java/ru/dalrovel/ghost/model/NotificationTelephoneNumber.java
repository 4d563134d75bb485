package ru.dalrovel.ghost.model;

/**
 * A user's notification phone number (HLP 21, NotificationTelephoneNumberReceiver): eight bytes
 * under "user" + user + "digits1".."digits8", two decimal digits a byte, high nibble first, with
 * 0xF filling the unused nibbles. The '+' is not stored.
 */
public class NotificationTelephoneNumber extends State {

    /**
     * Returns null when no number was reported for this user. Otherwise the digits up to the
     * first filler nibble, with a leading '+', or "" when there are none: 79 15 12 34 56 7F FF FF
     * gives "+79151234567".
     */
    public String getNumber(byte user) {
        if (values.get("user" + user + "digits1") == null) {
            return null;
        }
        StringBuilder number = new StringBuilder();
        for (int i = 1; i <= 8; i++) {
            int b = getByte("user" + user + "digits" + i) & 0xFF;
            int high = b >> 4;
            int low = b & 0x0F;
            if (high > 9) break;
            number.append((char) ('0' + high));
            if (low > 9) break;
            number.append((char) ('0' + low));
        }
        return number.length() > 0 ? "+" + number : "";
    }

    /**
     * Packs the number the way getNumber reads it. Every '+' is dropped and digits past the
     * sixteenth are lost.
     */
    public void setNumber(byte user, String number) {
        number = number.replace("+", "");
        for (int i = 0, j = 0; i < 8; i++) {
            int high = j < number.length() ? number.charAt(j) & 0x0F : 0x0F;
            j++;
            int low = j < number.length() ? number.charAt(j) & 0x0F : 0x0F;
            j++;
            setByte("user" + user + "digits" + (i + 1), (byte) (high << 4 | low));
        }
    }
}
