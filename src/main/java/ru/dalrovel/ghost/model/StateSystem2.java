package ru.dalrovel.ghost.model;

public class StateSystem2 extends State {
    public StateSystem2() {
        put2("AUTOMATIC_TRANSMISSION", (byte) -1);
        put2("AKPP_PARKING", (byte) -1);
        put2("HEATER_DOGREV", (byte) -1);
        put2("STARTUP_LAUNCH", (byte) -1);
        put2("TEMP_BEHIND", (byte) -1);
        put2("RADIOTAG_ENABLE", (byte) -1);
        put2("TEMP_ENGINE_DISABLE", (byte) -1);
        put2("GPS_ENABLE", (byte) -1);
        put2("STARTUP_CAUSE", (byte) -1);
        put2("TEMP_BEHIND", (byte) -1);
        put2("VALET_DISTANCE_OFF", (byte) -1);
    }

    public boolean isRadiotagEnabled() {
        // Any nonzero value, including the initial -1, counts as enabled.
        return getByte("RADIOTAG_ENABLE") != 0;
    }
}
