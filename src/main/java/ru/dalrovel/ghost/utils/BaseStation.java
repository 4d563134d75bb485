/*
 * One mobile-network cell: country and network codes, area and cell ids, signal strength, a
 * coordinate flag and two small counters. It is built either from explicit values or by decoding
 * an 11-byte record, and the Gson names map the same fields to JSON keys.
 */
package ru.dalrovel.ghost.utils;

import com.google.gson.annotations.SerializedName;

import util.log.Logger;

public class BaseStation {
    @SerializedName("mcc")
    private Integer mcc;
    @SerializedName("mnc")
    private Integer mnc;
    @SerializedName("lac")
    private Integer lac;
    @SerializedName("cid")
    private Integer cid;


    public Integer getCid() {
        return cid;
    }

    public Integer getCount() {
        return count;
    }

    public Integer getLac() {
        return lac;
    }

    public Integer getMcc() {
        return mcc;
    }

    public Integer getMnc() {
        return mnc;
    }

    public Integer getNumber() {
        return number;
    }

    public Boolean getReceiveCoord() {
        return receiveCoord;
    }

    public Integer getRssi() {
        return rssi;
    }

    @SerializedName("rssi")
    private Integer rssi;
    @SerializedName("receiveCoord")
    private Boolean receiveCoord;
    @SerializedName("number")
    private Integer number;
    @SerializedName("count")
    private Integer count;


    @Override
    public String toString() {
        return "BaseStation [lac: " + lac + " cid: " + cid +
                " mcc:" + mcc + " mnc:" + mnc + " rssi:" + rssi +
                " receiveCoord:" + receiveCoord + " number:" + number +
                " count:" + count + "]";
    }

    public BaseStation(Integer mcc, Integer mnc, Integer lac, Integer cid,
                       Integer rssi, Boolean receiveCoord, Integer number, Integer count) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.lac = lac;
        this.cid = cid;
        this.rssi = rssi;
        this.receiveCoord = receiveCoord;
        this.number = number;
        this.count = count;
    }
    public BaseStation(byte[] bytes) {
        // Cell id is four bytes and area code two, both little-endian, so 0x34 and 0x12 at
        // positions 4 and 5 give lac 0x1234.
        cid = (bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8) | ((bytes[2] & 0xff) << 16) | ((bytes[3] & 0xff) << 24);
        lac = (bytes[4] & 0xff) | ((bytes[5] & 0xff) << 8);
        // BCD digits, a nibble of 0xf marks an unused digit
        String mccStr = "";
        // Country code takes the high and low digits of byte 6 and the high digit of byte 7; e.g.
        // bytes 0x25 and 0x0F give "250", so 250.
        if ((bytes[6] & 0xff) >> 4 != 0xf) mccStr += ((bytes[6] & 0xff) >> 4);
        if ((bytes[6] & 0xf) != 0xf) mccStr += (bytes[6] & 0xf);
        if ((bytes[7] & 0xff) >> 4 != 0xf) mccStr += ((bytes[7] & 0xff) >> 4);
        try {
            // When every digit is 0xf the string stays empty and parseInt throws, so the code
            // falls back to 0.
            mcc = Integer.parseInt(mccStr);
        } catch (Exception e) {
            Logger.error(e);
            mcc = 0;
        }
        String mncStr = "";
        // Network code takes the low digit of byte 7, then the low and high digits of byte 8; with
        // byte 7 at 0x0F and byte 8 at 0x10 the F is skipped and "01" gives 1.
        if ((bytes[7] & 0xf) != 0xf) mncStr += (bytes[7] & 0xf);
        if ((bytes[8] & 0xf) != 0xf) mncStr += (bytes[8] & 0xf);
        if ((bytes[8] & 0xff) >> 4 != 0xf) mncStr += ((bytes[8] & 0xff) >> 4);
        try {
            mnc = Integer.parseInt(mncStr);
        } catch (Exception e) {
            Logger.error(e);
            mnc = 0;
        }
        // Byte 9 holds signal strength as a positive value in its upper seven bits and the
        // coordinate flag in bit 0, e.g. 0x85 gives rssi -66 and receiveCoord true.
        rssi = -((bytes[9] & 0xff) >> 1);
        receiveCoord = (bytes[9] & 0x1) == 1;
        // Byte 10 splits into count in the high nibble and number in the low, e.g. 0x32 gives
        // count 3 and number 2.
        count = ((bytes[10] & 0xff) >> 4);
        number = bytes[10] & 0xf;
    }
}
