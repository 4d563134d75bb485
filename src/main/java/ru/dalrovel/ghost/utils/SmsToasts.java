/*
 * Holds the per-code texts for SMS commands, keyed by the same numbers SmsIntentProvider sends,
 * plus the shared lastState flag. initMessages fills both tables from string resources named
 * "sms_message_<code>" and "sms_error_message_<code>". It must therefore run once AppHelper can
 * resolve resources, and before any lookup. Until then the tables are empty, and SparseArray.get
 * returns null for every code.
 */
package ru.dalrovel.ghost.utils;

import android.util.SparseArray;

public class SmsToasts {

    /**
     * Public and mutable. Keys are command codes, e.g. 42 maps to the "sms_message_42" resource.
     */
    public static SparseArray<String> messages= new SparseArray<>();
    private static SparseArray<String> errorMessages = new SparseArray<>();
    /**
     * True or false after an on/off command, null after a one-shot command. Each SmsIntentProvider
     * command method writes it just before sending.
     */
    public static Boolean lastState = null;
    
    /**
     * The order of the puts does not matter, because SparseArray keeps its keys sorted. Calling
     * this again replaces each entry with a fresh resource lookup. Codes 1 through 8 and the pairs
     * 42/43, 46/47, 60/65 and 63/64 match what SmsIntentProvider sends.
     */
    public static void initMessages() {
        messages.put(3, AppHelper.getStringResource("sms_message_3"));
        messages.put(4, AppHelper.getStringResource("sms_message_4"));
        messages.put(5, AppHelper.getStringResource("sms_message_5"));
        messages.put(7, AppHelper.getStringResource("sms_message_7"));
        messages.put(1, AppHelper.getStringResource("sms_message_1"));
        messages.put(42, AppHelper.getStringResource("sms_message_42"));
        messages.put(46, AppHelper.getStringResource("sms_message_46"));
        messages.put(50, AppHelper.getStringResource("sms_message_50"));
        messages.put(54, AppHelper.getStringResource("sms_message_54"));
        messages.put(60, AppHelper.getStringResource("sms_message_60"));
        messages.put(63, AppHelper.getStringResource("sms_message_63"));
        messages.put(6, AppHelper.getStringResource("sms_message_6"));
        messages.put(8, AppHelper.getStringResource("sms_message_8"));
        messages.put(2, AppHelper.getStringResource("sms_message_2"));
        messages.put(43, AppHelper.getStringResource("sms_message_43"));
        messages.put(47, AppHelper.getStringResource("sms_message_47"));
        messages.put(51, AppHelper.getStringResource("sms_message_51"));
        messages.put(55, AppHelper.getStringResource("sms_message_55"));
        messages.put(65, AppHelper.getStringResource("sms_message_65"));
        messages.put(64, AppHelper.getStringResource("sms_message_64"));


        errorMessages.put(3, AppHelper.getStringResource("sms_error_message_3"));
        errorMessages.put(4, AppHelper.getStringResource("sms_error_message_4"));
        errorMessages.put(5, AppHelper.getStringResource("sms_error_message_5"));
        errorMessages.put(7, AppHelper.getStringResource("sms_error_message_7"));
        errorMessages.put(1, AppHelper.getStringResource("sms_error_message_1"));
        errorMessages.put(42, AppHelper.getStringResource("sms_error_message_42"));
        errorMessages.put(46, AppHelper.getStringResource("sms_error_message_46"));
        errorMessages.put(50, AppHelper.getStringResource("sms_error_message_50"));
        errorMessages.put(54, AppHelper.getStringResource("sms_error_message_54"));
        errorMessages.put(60, AppHelper.getStringResource("sms_error_message_60"));
        errorMessages.put(63, AppHelper.getStringResource("sms_error_message_63"));
        errorMessages.put(6, AppHelper.getStringResource("sms_error_message_6"));
        errorMessages.put(8, AppHelper.getStringResource("sms_error_message_8"));
        errorMessages.put(2, AppHelper.getStringResource("sms_error_message_2"));
        errorMessages.put(43, AppHelper.getStringResource("sms_error_message_43"));
        errorMessages.put(47, AppHelper.getStringResource("sms_error_message_47"));
        errorMessages.put(51, AppHelper.getStringResource("sms_error_message_51"));
        errorMessages.put(55, AppHelper.getStringResource("sms_error_message_55"));
        errorMessages.put(65, AppHelper.getStringResource("sms_error_message_65"));
        errorMessages.put(64, AppHelper.getStringResource("sms_error_message_64"));
    }
}
