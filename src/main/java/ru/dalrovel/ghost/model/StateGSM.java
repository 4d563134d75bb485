/*
 * Holds GSM bytes (signal level, automatic date and time, notification and internet permissions,
 * language), each preset to -1 until values are loaded or set.
 */
package ru.dalrovel.ghost.model;

public class StateGSM extends State{

    public StateGSM(){
        setByte("gsm_signal_level", (byte)-1);
        setByte("automatic_date_time_set", (byte)-1);
        setByte("allow_critical_voice_notifications", (byte)-1);
        setByte("allow_critical_sms_notifications", (byte)-1);
        setByte("allow_voice_notifications", (byte)-1);
        setByte("allow_sms_notifications", (byte)-1);
        setByte("allow_roaming_internet", (byte)-1);
        setByte("allow_internet", (byte)-1);
        setByte("current_language", (byte)-1);
    }
}
