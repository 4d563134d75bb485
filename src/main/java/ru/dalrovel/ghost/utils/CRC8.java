package ru.dalrovel.ghost.utils;

/**
 * CRC-8 of the link frames: polynomial 0x07 (x^8 + x^2 + x + 1), initial value 0, bits taken
 * most significant first, no final xor. The sender puts compute(frame, len - 1) in the frame's last
 * byte; over the whole frame, crc included, the result is then 0, which is what the receiver checks.
 */
public class CRC8 {

    /**
     * CRC-8 over buf[0] .. buf[len - 1].
     */
    public static byte compute(byte[] buf, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= buf[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x80) != 0)
                    crc = ((crc << 1) ^ 0x07) & 0xFF;
                else
                    crc = (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }
}
