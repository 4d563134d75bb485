/*
 * Describes one scheduled task and packs it into a 7-byte record. A queueIndex of -1 marks a task
 * that has no slot yet.
 */
package ru.dalrovel.ghost.model;

import ru.dalrovel.ghost.utils.AppHelper;

public class Task {

    public byte paramType;
    public byte subType;
    public byte param1;
    public byte param2;
    public byte flags;
    public int value;
    public byte queueIndex = -1;
    public boolean enabled = true;
    public boolean oneTime = false;
    public boolean inProgress = false;
    public int backupValue;

    /**
     * The record holds the queue index, type, subtype, three payload bytes, then a flag byte with
     * enabled at bit 4 and oneTime at bit 5. Type 0 carries param1, param2 and flags. Type 1
     * carries value low byte first, so 300 gives 44 then 1, and bits above 16 are dropped. Other
     * types leave the payload zero.
     */
    public byte[] toBytes() {
        byte[] out = new byte[7];

        out[0] = queueIndex;
        out[1] = paramType;
        out[2] = subType;
        if (paramType == 0) {
            out[3] = param1;
            out[4] = param2;
            out[5] = flags;
        }
        if (paramType == 1) {
            out[3] = (byte) (value & 0xff);
            out[4] = (byte) (value >> 8 & 0xff);
        }

        out[6] = AppHelper.setBit(out[6], 4, enabled);
        out[6] = AppHelper.setBit(out[6], 5, oneTime);

        return out;
    }

    public boolean isFlagSet(byte bit) {
        return ((flags >> bit) & 1) == 1;
    }

    /**
     * Sets or clears one bit of flags; for example, setting bit 2 on flags 0 gives 4.
     */
    public void setFlag(byte bit, boolean value) {
        flags = value ? (byte) (flags | (1 << bit)) : (byte) (flags & ~(1 << bit));
    }
}
