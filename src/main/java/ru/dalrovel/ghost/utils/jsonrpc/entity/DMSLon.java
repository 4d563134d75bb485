/*
 * Applies the same conversion as the latitude class to a longitude: degrees, minutes, and a
 * four-digit minute fraction in two bytes. The hemisphere code is 1 for east (value >= 0) or 3 for
 * west.
 */
package ru.dalrovel.ghost.utils.jsonrpc.entity;

public class DMSLon {
    private byte degrees;
    private byte hemisphere;
    private byte minutes;
    private byte fractionHigh;
    private byte fractionLow;

    public DMSLon(double value) {

        double coordinate = Math.abs(value);

        double degree, minute;

        degree = Math.floor(coordinate);
        minute = Math.floor((coordinate - degree) * 60);
        double x = (coordinate - degree) * 60;
        double floatPart = (Math.floor((x - minute) * 10000));

        degrees = (byte) degree;
        minutes = (byte) minute;

        short fraction = (short) floatPart;
        fractionLow = (byte) (fraction & 0xFF);
        fractionHigh = (byte) (fraction >> 8 & 0xFF);

        // Zero counts as east. For -12.5078125 the magnitude fields match the positive case and
        // only the code becomes 3.
        hemisphere = value >= 0 ? (byte) 1 : (byte) 3;
    }

    public byte getDegrees() {
        return degrees;
    }

    public byte getHemisphere() {
        return hemisphere;
    }

    public byte getMinutes() {
        return minutes;
    }

    public byte getFractionHigh() {
        return fractionHigh;
    }

    public byte getFractionLow() {
        return fractionLow;
    }

    @Override
    public String toString() {
        String c = "E";
        switch (hemisphere) {
            case (byte) 3:
                c = "W";
                break;
        }

        int lowWithoutSign = fractionLow & 0xFF;
        int highWithoutSign = fractionHigh & 0xFF;
        // The fraction is rebuilt from unsigned bytes and padded to four digits, giving 12°
        // 30.4687' W for that example.
        short fraction = (short) (((highWithoutSign) << 8) | lowWithoutSign);
        return "DMSLon [" + degrees + "° " + minutes + "." + String.format("%04d", fraction) + "' " + c + "]";
    }
}
