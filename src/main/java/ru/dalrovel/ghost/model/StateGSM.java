package ru.dalrovel.ghost.model;

public class StateGSM extends State{

    /**
     * Every field starts at -1, meaning not reported, until it is loaded.
     */
    public StateGSM(){
        put2("gsm_signal_level", (byte)-1);
        put2("automatic_date_time_set", (byte)-1);
        put2("allow_critical_voice_notifications", (byte)-1);
        put2("allow_critical_sms_notifications", (byte)-1);
        put2("allow_voice_notifications", (byte)-1);
        put2("allow_sms_notifications", (byte)-1);
        put2("allow_roaming_internet", (byte)-1);
        put2("allow_internet", (byte)-1);
        put2("current_language", (byte)-1);
    }
}
