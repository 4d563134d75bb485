/*
 * Holds transmission, startup, temperature, tag and GPS bytes keyed by upper-case names, all -1 at
 * first, and reads one of them as a flag.
 */
package ru.dalrovel.ghost.model;

public class StateSystem2 extends State {
    public StateSystem2() {
        setByte("AUTOMATIC_TRANSMISSION", (byte) -1);
        setByte("AKPP_PARKING", (byte) -1);
        setByte("HEATER_DOGREV", (byte) -1);
        setByte("STARTUP_LAUNCH", (byte) -1);
        setByte("TEMP_BEHIND", (byte) -1);
        setByte("RADIOTAG_ENABLE", (byte) -1);
        setByte("TEMP_ENGINE_DISABLE", (byte) -1);
        setByte("GPS_ENABLE", (byte) -1);
        setByte("STARTUP_CAUSE", (byte) -1);
        setByte("TEMP_BEHIND", (byte) -1);
        setByte("VALET_DISTANCE_OFF", (byte) -1);
    }

    public boolean isRadiotagEnabled() {
        // Any non-zero value, including the initial -1, counts as enabled.
        return getByte("RADIOTAG_ENABLE") != 0;
    }
}
