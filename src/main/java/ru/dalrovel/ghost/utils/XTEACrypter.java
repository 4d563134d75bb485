package ru.dalrovel.ghost.utils;

import util.log.Logger;

public class XTEACrypter {

    /**
     * XTEA's round constant; 32 rounds (64 Feistel half-rounds) per 8-byte block.
     */
    private static final int DELTA = 0x9E3779B9;
    private static final int ROUNDS = 32;

    /**
     * Returns the four-int (128-bit) XTEA key made from the whole buffer by xHashLLP.
     */
    public int[] hash(byte[] buffer) {
        int[] temp = new int[4];
        xHashLLP(buffer, temp, buffer.length);
        return temp;
    }

    /**
     * Decrypts in place, so the returned array is the same one passed in. encrypt behaves the same
     * way.
     */
    public byte[] decrypt(byte[] buffer, int[] key) {
        xDec(buffer, key);
        Logger.debug("Decripted: " + buffer.length + " bytes");
        return buffer;
    }

    public byte[] encrypt(byte[] buffer, int[] key) {
        xEnc(buffer, key);
        return buffer;
    }

    /**
     * This project's key derivation (the native one is not available). Key word j (0..3) is a
     * 32-bit FNV-1a over the byte j followed by input[0] .. input[length - 1] (basis 0x811C9DC5,
     * prime 0x01000193), finished with MurmurHash3's fmix32. The four words go to output[0..3].
     * It is only a deterministic mix, not a cryptographic hash; the car's side must use the same.
     */
    public void xHashLLP(byte[] input, int[] output, int length) {
        for (int j = 0; j < 4; j++) {
            int h = 0x811C9DC5;
            h = (h ^ j) * 0x01000193;
            for (int i = 0; i < length; i++) {
                h = (h ^ (input[i] & 0xFF)) * 0x01000193;
            }
            h ^= h >>> 16;
            h *= 0x85EBCA6B;
            h ^= h >>> 13;
            h *= 0xC2B2AE35;
            h ^= h >>> 16;
            output[j] = h;
        }
    }

    /**
     * XTEA encryption in place of every whole 8-byte block of input (the callers pass one block).
     * A block is two 32-bit words read little-endian: bytes 0..3 are v0, bytes 4..7 are v1.
     * Bytes past the last whole block are left as they are.
     */
    public void xEnc(byte[] input, int[] key) {
        for (int off = 0; off + 8 <= input.length; off += 8) {
            int v0 = readLe(input, off);
            int v1 = readLe(input, off + 4);
            int sum = 0;
            for (int i = 0; i < ROUNDS; i++) {
                v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
                sum += DELTA;
                v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
            }
            writeLe(input, off, v0);
            writeLe(input, off + 4, v1);
        }
    }

    /**
     * The exact inverse of xEnc with the same key and block layout.
     */
    public void xDec(byte[] input, int[] key) {
        for (int off = 0; off + 8 <= input.length; off += 8) {
            int v0 = readLe(input, off);
            int v1 = readLe(input, off + 4);
            int sum = DELTA * ROUNDS;
            for (int i = 0; i < ROUNDS; i++) {
                v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
                sum -= DELTA;
                v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
            }
            writeLe(input, off, v0);
            writeLe(input, off + 4, v1);
        }
    }

    /**
     * CRC-16 of the command frames: polynomial 0x1021 (CCITT), bits taken most significant first,
     * no final xor, starting from pval (the callers pass 0, which makes it CRC-16/XMODEM) over
     * pby[offset] .. pby[offset + nLen - 1]. Stored high byte first after the data, the CRC over
     * data and CRC together comes out 0.
     */
    public short xCRC16(short pval, byte[] pby, int offset, int nLen) {
        int crc = pval & 0xFFFF;
        for (int i = offset; i < offset + nLen; i++) {
            crc ^= (pby[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x8000) != 0)
                    crc = ((crc << 1) ^ 0x1021) & 0xFFFF;
                else
                    crc = (crc << 1) & 0xFFFF;
            }
        }
        return (short) crc;
    }

    private static int readLe(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    private static void writeLe(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >>> 8);
        b[off + 2] = (byte) (v >>> 16);
        b[off + 3] = (byte) (v >>> 24);
    }
}
