/*
 * Holds the string constants for two intent actions and seven intent extra keys, each built by
 * appending a suffix to the same package prefix.
 */
package ru.dalrovel.ghost.utils;

public class BCTags {

    /**
     * The two actions differ only in their final suffix.
     */
    public static final String srvIntentAction = "ru.dalrovel.ghost." + "BC_INTENT_DESU_SRV";
    public static final String uiIntentAction = "ru.dalrovel.ghost." + "BC_INTENT_DESU_UI";


    public static final String extraMessage = "ru.dalrovel.ghost." + "MESSAGE";
    public static final String extraParam = "ru.dalrovel.ghost." + "PARAM";
    public static final String extraParam2 = "ru.dalrovel.ghost." + "PARAM2";
    public static final String extraAttach = "ru.dalrovel.ghost." + "ATTACH";
    public static final String extraCommand = "ru.dalrovel.ghost." + "COMMAND";
    public static final String extraAuthPass = "ru.dalrovel.ghost." + "AUTH_PASS";
    public static final String extraSecPass= "ru.dalrovel.ghost." + "SEC_PASS";
}
