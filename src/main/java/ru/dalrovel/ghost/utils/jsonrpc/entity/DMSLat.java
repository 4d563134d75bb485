/*
 * Converts a signed latitude in decimal degrees into byte fields: whole degrees, whole minutes,
 * and the minute remainder in ten-thousandths split into high and low bytes. A hemisphere code is
 * also set, 0 for north (value >= 0) or 2 for south.
 */
package ru.dalrovel.ghost.utils.jsonrpc.entity;

public class DMSLat {

    //DMS
    private byte degrees;
    private byte hemisphere;
    private byte minutes;
    private byte fractionHigh;
    private byte fractionLow;


    public DMSLat(double value) {

        double coordinate = Math.abs(value);

        double degree, minute;

        degree = Math.floor(coordinate);
        minute = Math.floor((coordinate - degree) * 60);
        double x = (coordinate - degree) * 60;
        // For 12.5078125: degree is 12, x is 30.46875, minute is 30, and floatPart is
        // floor(0.46875 * 10000) = 4687.
        double floatPart = (Math.floor((x - minute) * 10000));

        degrees = (byte) degree;
        minutes = (byte) minute;

        short fraction = (short) floatPart;
        fractionLow = (byte) (fraction & 0xFF);
        // 4687 splits into high 18 and low 79, since 18 * 256 + 79 = 4687. The fraction stays
        // below 10000, so it fits in a short.
        fractionHigh = (byte) (fraction >> 8 & 0xFF);

        hemisphere = value >= 0 ? (byte) 0 : (byte) 2;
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
        String c = "N";
        switch (hemisphere) {
            case (byte) 2:
                c = "S";
                break;
        }

        int lowWithoutSign = fractionLow & 0xFF;
        int highWithoutSign = fractionHigh & 0xFF;
        // Masking both bytes before recombining undoes sign extension, so the example prints 12°
        // 30.4687' N.
        short fraction = (short) (((highWithoutSign) << 8) | lowWithoutSign);
        return "DMSLat [" + degrees + "° " + minutes + "." + String.format("%04d", fraction) + "' " + c + "]";
    }
}
