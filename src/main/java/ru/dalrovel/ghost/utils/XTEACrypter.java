package ru.dalrovel.ghost.utils;

import j.a.a_2;

public class XTEACrypter {

    static {
        // Loaded once, when the class is first used. If the library is missing, loading throws
        // UnsatisfiedLinkError.
        System.loadLibrary("XTEALib");
    }

    /**
     * Returns four ints filled in by native code over the whole buffer.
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
        a_2.a("Decripted: " + buffer.length + " bytes");
        return buffer;
    }

    public byte[] encrypt(byte[] buffer, int[] key) {
        xEnc(buffer, key);
        return buffer;
    }

    public native void xHashLLP(byte[] input, int[] output, int length);

    public native void xEnc(byte[] input, int[] key);

    public native void xDec(byte[] input, int[] key);

    public native short xCRC16(short pval, byte[] pby, int offset, int nLen);
}
