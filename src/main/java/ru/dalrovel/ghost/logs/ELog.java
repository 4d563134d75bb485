/*
 * Turns a raw device log event, made of a type code and a 16-bit value, into localized text.
 * logEventText switches on the type and picks a string resource for the event. For many types it
 * appends ". " and a cause from one of the cause helpers, after testing and stripping flag bits
 * that the value packs next to the cause. All text comes from AppHelper.getStringResource by key,
 * and the cause helpers give an empty string for codes they do not list. toHex and fuelLevelText
 * format numeric parts of a value.
 */
package ru.dalrovel.ghost.logs;

import ru.dalrovel.ghost.model.CarMalfunctionManager;
import ru.dalrovel.ghost.utils.AppHelper;

public class ELog {
    /*
	 * Bit masks in the event value
	 */

    private static int faultOffFlag = 0x80; // high bit of the low byte

    /**
     * Bit 14 of the value in autolaunch fault events; when set, the cause text uses its past-tense
     * form.
     */
    private static int inPastFlag = 0x4000;
    /**
     * Bit 15 of the value in autolaunch fault events; set picks the Stop wording and clear picks
     * the Error wording. Both this flag and inPastFlag are cleared before the cause lookup.
     */
    private static int stopFlag = 0x8000;

    /**
     * Event type codes as they arrive in the type byte of a record (0 to 255). logEventText
     * switches on these, and the trailing comments say what the event value holds.
     */
    static final int LOG_EVENT_TRIGGER = 1;

    static final int LOG_EVENT_CODE_ENTRY_ATTEMPT = 65; // d: 1 - PUK code, else access code
    static final int LOG_EVENT_CODE_BLOCKED = 66; // d: 1 - PUK code, else access code
    static final int LOG_EVENT_SPEEDING = 68; // d: speed
    static final int LOG_EVENT_CHANGE_SETTINGS = 69;
    static final int LOG_EVENT_AVTOLAUNCH_ON = 70; // d: start cause
    static final int LOG_EVENT_HEATER_ON = 71; // d: start cause
    // (bit 8 set - ventilation)
    static final int LOG_EVENT_EXTRA_CH_1_ON = 72;
    static final int LOG_EVENT_EXTRA_CH_2_ON = 73;

    static final int LOG_EVENT_GSM_RESTORED = 75;
    static final int LOG_EVENT_GSM_LOST = 76;

    static final int LOG_EVENT_HEATER_OFF = 77; // d: stop cause
    // (bit 8 set - ventilation)
    static final int LOG_EVENT_HEATER_FAULT = 78; // d: fault cause
    static final int LOG_EVENT_PROTECTION = 79; // d: 1 - on, 2 - off
    static final int LOG_EVENT_VALET = 80; // d: 1 - on, 2 - off, 5 - PUK on, 6 - PUK off
    static final int LOG_EVENT_REFUELING = 81; // d: high byte - fuel units
    // (% or liters), low byte - fuel level
    static final int LOG_EVENT_AVTOLAUNCH_OFF = 82; // d: stop cause
    static final int LOG_EVENT_AVTOLAUNCH_FAULT = 83; // d: fault cause
    // with stop and fault flags
    static final int LOG_EVENT_ERROR_VOICE = 84;
    static final int LOG_EVENT_ERROR_LOG = 85;
    static final int LOG_EVENT_ERROR_MENU = 86;
    static final int LOG_EVENT_ERROR_GSM = 87;
    static final int LOG_EVENT_ERROR_FS = 88;
    /**
     * LOG_EVENT_OBDII_CODE packs a code into two bytes, LOG_EVENT_OBDII_EVENT recognizes only
     * 0x0200 to 0x0202, and LOG_EVENT_OBDII_ERROR has text only for value 1.
     */
    static final int LOG_EVENT_OBDII_CODE = 109;
    static final int LOG_EVENT_OBDII_EVENT = 110;
    static final int LOG_EVENT_OBDII_ERROR = 111;

    /**
     * Types from 129 up are alarm and sensor events. All of them ignore the value except
     * LOG_EVENT_ALARM, whose value is a carAlarmCause code.
     */
    static final int LOG_EVENT_ALARM = 129;
    static final int LOG_EVENT_SH_SENS_TRIGGERED = 130;
    static final int LOG_EVENT_SH_SENS_WARN_TRIGGERED = 131;
    static final int LOG_EVENT_VOL_SENS_TRIGGERED = 132;
    static final int LOG_EVENT_VOL_SENS_WARN_TRIGGERED = 133;
    static final int LOG_EVENT_TILT_SENS_TRIGGERED = 134;
    static final int LOG_EVENT_MOTION_SENS_TRIGGERED = 135;
    static final int LOG_EVENT_EXTRA_SENS_1_TRIGGERED = 136;
    static final int LOG_EVENT_EXTRA_SENS_1_WARN_TRIGGERED = 137;
    static final int LOG_EVENT_EXTRA_SENS_2_TRIGGERED = 138;
    static final int LOG_EVENT_EXTRA_SENS_2_WARN_TRIGGERED = 139;
    static final int LOG_EVENT_PANIC_1 = 140;
    static final int LOG_EVENT_ANTIHIJECK_TRIG = 141;
    static final int LOG_EVENT_ALARM_BTN_PRESS = 142;

    /**
     * Formats a byte as two uppercase hex digits. Masking with 0xFF first stops a negative byte
     * from giving a negative index. For example, (byte) 0xA5 is -91; masked it becomes 165, which
     * gives 'A' (165 >>> 4 = 10) and '5' (165 & 0xF).
     */
    public static String toHex(byte b) {
        char s[] = new char[2];
        int i;

        i = b & 0xFF;
        s[0] = hexDigits[i >>> 4]; // upper 4 bits
        s[1] = hexDigits[i & 0xF]; // lower 4 bits

        return new String(s);
    }

    /**
     * Digit table for toHex, indexed by a nibble value from 0 to 15.
     */
    protected static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Maps an alarm cause code from 1 to 14 to its localized text; any other code, including 0,
     * gives an empty string. logEventText appends the result after the alarm title.
     */
    public static String carAlarmCause(int cause) {
        String s = "";
        switch (cause) {
            case 1:
                s = AppHelper.getStringResource("carAlarmEventCauseHood");
                break;
            case 2:
                s = AppHelper.getStringResource("carAlarmEventCauseTrunk");
                break;
            case 3:
                s = AppHelper.getStringResource("carAlarmEventCauseDriver_door");
                break;
            case 4:
                s = AppHelper.getStringResource("carAlarmEventCauseFront_pass_door");
                break;
            case 5:
                s = AppHelper.getStringResource("carAlarmEventCauseRear_left_door");
                break;
            case 6:
                s = AppHelper.getStringResource("carAlarmEventCauseRear_right_door");
                break;
            case 7:
                s = AppHelper.getStringResource("carAlarmEventCauseDoors");
                break;
            case 8:
                s = AppHelper.getStringResource("carAlarmEventCauseEngine_on");
                break;
            case 9:
                s = AppHelper.getStringResource("carAlarmEventCauseIgnition_on");
                break;
            case 10:
                s = AppHelper.getStringResource("carAlarmEventCauseBrake_pedal");
                break;
            case 11:
                s = AppHelper.getStringResource("carAlarmEventCauseParking_brake");
                break;
            case 12:
                s = AppHelper.getStringResource("carAlarmEventCauseSpeed");
                break;
            case 13:
                s = AppHelper.getStringResource("carAlarmEventCauseTransmission");
                break;
            case 14:
                s = AppHelper.getStringResource("carAlarmEventCauseRpm");
                break;
            default:
        }
        return s;
    }

    /**
     * cause arrives with the stop and InPast flags cleared, so it fits in 14 bits. inPast picks
     * the past-tense variant. Codes 10, 16 and 17 have a single wording and ignore it.
     */
    public static String avtolaunchFaultCause(int cause, boolean inPast) {
        String str = "";
        switch (cause) {
            case 0:
            // Codes 0 and 13 share the same pair of texts.
            case 13:
                str = inPast ? AppHelper.getStringResource("AvtolaunchFaultCauseIgnitionOnByUserStarterInPast") : AppHelper.getStringResource("AvtolaunchFaultCauseIgnitionOnByUserStarter");
                break;
            case 1:
                str = inPast ? AppHelper.getStringResource("AvtolaunchFaultCauseCritical_rpmInPast") : AppHelper.getStringResource("AvtolaunchFaultCauseCritical_rpm");
                break;
            case 2:
                str = inPast ? AppHelper.getStringResource("AvtolaunchFaultCauseCritial_tempInPast") : AppHelper.getStringResource("AvtolaunchFaultCauseCritial_temp");
                break;
            case 3:
                str = inPast ? AppHelper.getStringResource("AvtolaunchFaultCauseOil_pressureInPast") : AppHelper.getStringResource("AvtolaunchFaultCauseOil_pressure");
                break;
            case 4:
                str = inPast ? AppHelper.getStringResource("AvtolaunchFaultCauseCritical_voltageInPast") : AppHelper.getStringResource("AvtolaunchFaultCauseCritical_voltage");
                break;
            case 5:
                str = inPast ? AppHelper.getStringResource("AvtolaunchFaultCauseLow_fuelInPast") : AppHelper.getStringResource("AvtolaunchFaultCauseLow_fuel");
                break;
            case 6:
                str = inPast ? AppHelper.getStringResource("AvtolaunchFaultCauseTransmission_offInPast") : AppHelper.getStringResource("AvtolaunchFaultCauseTransmission_off");
                break;
            case 7:
                str = inPast ? AppHelper.getStringResource("AvtolaunchFaultCausePerimeter_brokenInPast") : AppHelper.getStringResource("AvtolaunchFaultCausePerimeter_broken");
                break;
            case 8:
                str = inPast ? AppHelper.getStringResource("AvtolaunchFaultCauseBrake_pressedInPast") : AppHelper.getStringResource("AvtolaunchFaultCauseBrake_pressed");
                break;
            case 9:
                str = inPast ? AppHelper.getStringResource("AvtolaunchFaultCausePark_brake_offInPast") : AppHelper.getStringResource("AvtolaunchFaultCausePark_brake_off");
                break;
            case 16:
                str = AppHelper.getStringResource("AvtolaunchFaultCauseNo_door_sequence");
                break;
            case 10:
                str = AppHelper.getStringResource("AvtolaunchFaultCauseAlarm");
                break;
            case 11:
                str = inPast ? AppHelper.getStringResource("AvtolaunchFaultCauseHoodInPast") : AppHelper.getStringResource("AvtolaunchFaultCauseHood");
                break;
            case 12:
                str = inPast ? AppHelper.getStringResource("AvtolaunchFaultCauseSpeedInPast") : AppHelper.getStringResource("AvtolaunchFaultCauseSpeed");
                break;
            case 15:
                str = inPast ? AppHelper.getStringResource("AvtolaunchFaultCauseValet_mode_onInPast") : AppHelper.getStringResource("AvtolaunchFaultCauseValet_mode_on");
                break;
            case 14:
                str = inPast ? AppHelper.getStringResource("AvtolaunchFaultCauseEess_lostInPast") : AppHelper.getStringResource("AvtolaunchFaultCauseEess_lost");
                break;
            case 18:
                str = inPast ? AppHelper.getStringResource("AvtolaunchFaultCauseCan_errorInPast") : AppHelper.getStringResource("AvtolaunchFaultCauseCan_error");
                break;
            case 17:
                str = AppHelper.getStringResource("AvtolaunchFaultCauseSuppress_input");
                break;
            // 0x3FFF is every bit left after clearing the two flags. A raw value of 0xFFFF
            // therefore lands here and gives no cause text: 0xFFFF & ~0xC000 = 0x3FFF.
            case 0x3FFF:
                break;
            default:
        }
        return str;
    }

    /**
     * Gives the cause text for LOG_EVENT_AVTOLAUNCH_OFF, keyed by the whole event value with no
     * flags stripped. Codes 0 to 10, 12 to 16 and 32 have text; 0xFFFF, 11 and any other code give
     * an empty string.
     */
    public static String equipmentOffCause(int cause) {
        String str = "";
        switch (cause) {
            case 0xffff:
                break;
            case 0:
                str = AppHelper.getStringResource("equipmentOffCauseAkb_voltage");
                break;
            case 1:
                str = AppHelper.getStringResource("equipmentOffCauseBrakePressed");
                break;
            case 2:
                str = AppHelper.getStringResource("equipmentOffCauseIgnitionOn");
                break;
            case 3:
                str = AppHelper.getStringResource("equipmentOffCausePhone");
                break;
            case 4:
                str = AppHelper.getStringResource("equipmentOffCauseDigital_input");
                break;
            case 5:
                str = AppHelper.getStringResource("equipmentOffCauseTimer");
                break;
            case 6:
                str = AppHelper.getStringResource("equipmentOffCauseEngine_temp");
                break;
            case 7:
                str = AppHelper.getStringResource("equipmentOffCauseSalon_temp");
                break;
            case 8:
                str = AppHelper.getStringResource("equipmentOffCauseProtection_off");
                break;
            case 9:
                str = AppHelper.getStringResource("equipmentOffCauseAlarm");
                break;
            case 10:
                str = AppHelper.getStringResource("equipmentOffCauseHood");
                break;
            case 12:
                str = AppHelper.getStringResource("equipmentOffCauseSpeed_not_zero");
                break;
            case 13:
                str = AppHelper.getStringResource("equipmentOffCauseIgnition_support");
                break;
            case 14:
                str = AppHelper.getStringResource("equipmentOffCauseTurbotimer");
                break;
            case 15:
                str = AppHelper.getStringResource("equipmentOffCauseIgnition_off");
                break;
            case 16:
                str = AppHelper.getStringResource("equipmentOffCauseEsm_off");
                break;
            case 32:
                str = AppHelper.getStringResource("equipmentOffCauseSilent_other");
                break;
            default:
        }
        return str;
    }

    /**
     * Builds the text for one event: the event's resource text, sometimes followed by ". " and a
     * cause, or by a number. A type not listed gives an empty string. A listed type whose value
     * matches no branch gives an empty string or only the title. Values arrive from Event as 0 to
     * 0xFFFF, so only the low 16 bits ever matter.
     */
    public static String logEventText(int eventType, int eventValue) {
        String eventDescription = "";

        switch (eventType) {
            case LOG_EVENT_CHANGE_SETTINGS:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__CHANGE_SETTINGS");
                break;
            case LOG_EVENT_AVTOLAUNCH_OFF:
                // The same value both picks the wording (1 or 3, then 2, then anything else) and
                // is looked up as the cause. For example, value 5 gives the Stop wording followed
                // by the timer cause text. With 0xFFFF the cause is empty and the text ends in ".
                // ".
                if (eventValue == 1 || eventValue == 3)
                    eventDescription = AppHelper.getStringResource("LOG_EVENT__AVTOLAUNCH_OFFEng");
                else if (eventValue == 2)
                    eventDescription = AppHelper.getStringResource("LOG_EVENT__AVTOLAUNCH_OFFAuto");
                else
                    eventDescription = AppHelper.getStringResource("LOG_EVENT__AVTOLAUNCH_OFFStop");

                eventDescription += ". " + equipmentOffCause(eventValue);
                break;
            case LOG_EVENT_HEATER_OFF:
                // Bit 8 (0x100) marks ventilation instead of the heater. It is cleared before the
                // cause lookup, which matches exact codes only.
                if ((eventValue >> 8 & 1) == 0) {
                    eventDescription = AppHelper.getStringResource("LOG_EVENT__HEATER_OFF") + ". " + equipmentOffHeaterCause(eventValue);
                } else {
                    eventDescription = AppHelper.getStringResource("LOG_EVENT__VENTILATION_OFF") + ". " + equipmentOffHeaterCause(eventValue & ~0x100);
                }
                break;
            case LOG_EVENT_AVTOLAUNCH_FAULT:
                eventDescription = "";

                // Example: value 0xC002 has both flags set, so the Stop wording is used, cause =
                // 0xC002 & ~0xC000 = 2, and the past-tense critical temperature text follows.
                // Value 0x0002 gives the Error wording with the present-tense text.
                if ((eventValue & stopFlag) != 0)
                    eventDescription += AppHelper.getStringResource("LOG_EVENT__AVTOLAUNCH_FAULTStop");
                else
                    eventDescription += AppHelper.getStringResource("LOG_EVENT__AVTOLAUNCH_FAULTError");
                eventDescription = eventDescription + ". ";
                int cause = (eventValue & ~(stopFlag | inPastFlag));
                eventDescription += avtolaunchFaultCause(cause, (eventValue & inPastFlag) != 0);

                break;
            case LOG_EVENT_HEATER_FAULT:
                // Bit 8 picks ventilation over heater, and bit 7 (faultOffFlag) picks the Off
                // wording over Error. Bit 7 is cleared so the low byte can match a cause;
                // otherwise 0x85 would match no case. Example: 0x0A85 has bit 8 clear and bit 7
                // set, so the heater Off wording is used. The value becomes 0x0A05, and cause 5
                // with high byte 0x0A gives the hardware error text plus the code text and ":
                // 0x0A".
                if ((eventValue >> 8 & 1) != 0) {
                    //Ventilation
                    if ((eventValue & faultOffFlag) != 0) {
                        eventDescription = AppHelper.getStringResource("LOG_EVENT__VENTILATION_FAULTOff");
                        eventValue &= ~faultOffFlag;
                    } else {
                        eventDescription = AppHelper.getStringResource("LOG_EVENT__VENTILATION_FAULTError");
                    }
                } else {
                    //Heater
                    if ((eventValue & faultOffFlag) != 0) {
                        eventDescription = AppHelper.getStringResource("LOG_EVENT__HEATER_FAULTOff");
                        eventValue &= ~faultOffFlag;
                    } else {
                        eventDescription = AppHelper.getStringResource("LOG_EVENT__HEATER_FAULTError");
                    }
                }
                eventDescription += ". ";
                eventDescription += heaterFaultCause(eventValue);

                break;
            case LOG_EVENT_SPEEDING:
                // Prints the raw value as the speed, with a space before it and the unit resource
                // appended directly after it.
                eventDescription = AppHelper.getStringResource("LOG_EVENT__SPEEDING") + " " + eventValue + AppHelper.getStringResource("LOG_EVENT__SPEEDINGKm");
                break;
            case LOG_EVENT_ALARM_BTN_PRESS:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__ALARM_BTN_PRESS");
                break;
            case LOG_EVENT_ALARM:
                // The alarm value is passed whole to carAlarmCause, so a value outside 1 to 14
                // leaves the text ending in ". ".
                eventDescription = AppHelper.getStringResource("LOG_EVENT__ALARM") + ". " + carAlarmCause(eventValue);
                break;
            case LOG_EVENT_PANIC_1:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__PANIC_1");
                break;
            case LOG_EVENT_ANTIHIJECK_TRIG:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__ANTIHIJECK_TRIG");
                break;
            case LOG_EVENT_SH_SENS_TRIGGERED:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__SH_SENS_TRIGGERED");
                break;
            case LOG_EVENT_SH_SENS_WARN_TRIGGERED:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__SH_SENS_WARN_TRIGGERED");
                break;
            case LOG_EVENT_VOL_SENS_TRIGGERED:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__VOL_SENS_TRIGGERED");
                break;
            case LOG_EVENT_VOL_SENS_WARN_TRIGGERED:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__VOL_SENS_WARN_TRIGGERED");
                break;
            case LOG_EVENT_TILT_SENS_TRIGGERED:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__TILT_SENS_TRIGGERED");
                break;
            case LOG_EVENT_MOTION_SENS_TRIGGERED:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__MOTION_SENS_TRIGGERED");
                break;
            case LOG_EVENT_EXTRA_SENS_1_TRIGGERED:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__EXTRA_SENS_1_TRIGGERED");
                break;
            case LOG_EVENT_EXTRA_SENS_1_WARN_TRIGGERED:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__EXTRA_SENS_1_WARN_TRIGGERED");
                break;
            case LOG_EVENT_EXTRA_SENS_2_TRIGGERED:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__EXTRA_SENS_2_TRIGGERED");
                break;
            case LOG_EVENT_EXTRA_SENS_2_WARN_TRIGGERED:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__EXTRA_SENS_2_WARN_TRIGGERED");
                break;
            case LOG_EVENT_AVTOLAUNCH_ON:
                // Autolaunch start uses the value directly, with no bit 8 handling, unlike heater
                // start.
                eventDescription = AppHelper.getStringResource("LOG_EVENT__AVTOLAUNCH_ON") + ". " + equipmentOnCause(eventValue);
                break;
            case LOG_EVENT_HEATER_ON:
                // As with heater stop, bit 8 marks ventilation and is cleared so that the
                // exact-value lookup in equipmentOnCause can match. For example, 0x0103 gives the
                // ventilation wording with the phone cause.
                if ((eventValue >> 8 & 1) == 0) {
                    eventDescription = AppHelper.getStringResource("LOG_EVENT__HEATER_ON") + ". " + equipmentOnCause(eventValue);
                } else {
                    eventDescription = AppHelper.getStringResource("LOG_EVENT__VENTILATION_ON") + ". " + equipmentOnCause(eventValue & ~0x100);
                }
                break;
            case LOG_EVENT_EXTRA_CH_1_ON:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__EXTRA_CH_1_ON");
                break;
            case LOG_EVENT_EXTRA_CH_2_ON:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__EXTRA_CH_2_ON");
                break;
            case LOG_EVENT_PROTECTION:
                // Only 1 and 2 have text; any other value leaves the description empty.
                if (eventValue == 1)
                    eventDescription = AppHelper.getStringResource("LOG_EVENT__PROTECTIONOn");
                else if (eventValue == 2)
                    eventDescription = AppHelper.getStringResource("LOG_EVENT__PROTECTIONOff");
                break;
            case LOG_EVENT_VALET:
                // Values other than 1, 2, 5 and 6 leave the description empty.
                if (eventValue == 1)
                    eventDescription = AppHelper.getStringResource("LOG_EVENT__VALETOn");
                else if (eventValue == 2)
                    eventDescription = AppHelper.getStringResource("LOG_EVENT__VALETOff");
                else if (eventValue == 5)
                    eventDescription = AppHelper.getStringResource("LOG_EVENT__VALET_PUK_On");
                else if (eventValue == 6)
                    eventDescription = AppHelper.getStringResource("LOG_EVENT__VALET_PUK_Off");
                break;
            case LOG_EVENT_CODE_ENTRY_ATTEMPT:
                // Only exactly 1 means the PUK code; every other value, 0 included, is read as the
                // access code. The blocking event below uses the same rule.
                if (eventValue == 1)
                    eventDescription = AppHelper.getStringResource("LOG_EVENT__ATTEMPT_ENTER_PUK_CODE");
                else
                    eventDescription = AppHelper.getStringResource("LOG_EVENT__ATTEMPT_ENTER_ACCESS_CODE");
                break;
            case LOG_EVENT_CODE_BLOCKED:
                if (eventValue == 1)
                    eventDescription = AppHelper.getStringResource("LOG_EVENT__BLOCKING_PUK_CODE");
                else
                    eventDescription = AppHelper.getStringResource("LOG_EVENT__BLOCKING_ACCESS_CODE");
                break;
            case LOG_EVENT_TRIGGER:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__START_TRIG_CYCLE");
                break;
            case LOG_EVENT_REFUELING:
                // The high byte selects the unit and the low byte is the level. For example,
                // 0x0132 gives unit 1 and level 50, so 50 followed by the litre resource, while
                // 0x0032 gives "50%". Any unit byte other than 0 or 1 shows the unknown-fuel text
                // and drops the level.
                eventDescription = AppHelper.getStringResource("LOG_EVENT__REFUELING") + ": " + fuelLevelText(eventValue >> 8, eventValue & 0xFF);
                break;
            case LOG_EVENT_GSM_RESTORED:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__GSM_RESTORED");
                break;
            case LOG_EVENT_GSM_LOST:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__GSM_LOST");
                break;
            case LOG_EVENT_ERROR_FS:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__ERROR_FS") + ": " + eventValue;
                break;
            case LOG_EVENT_ERROR_VOICE:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__ERROR_VOICE") + ": " + eventValue;
                break;
            case LOG_EVENT_ERROR_LOG:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__ERROR_LOG") + ": " + eventValue;
                break;
            case LOG_EVENT_ERROR_MENU:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__ERROR_MENU") + ": " + eventValue;
                break;
            case LOG_EVENT_ERROR_GSM:
                eventDescription = AppHelper.getStringResource("LOG_EVENT__ERROR_GSM") + ": " + eventValue;
                break;
            case LOG_EVENT_OBDII_CODE:
                // Splits the value into its high and low byte and passes them to
                // CarMalfunctionManager.formatCode. The result is appended straight after the
                // title, with no separator.
                eventDescription = AppHelper.getStringResource("LOG_EVENT__OBDII_CODEtitle") + CarMalfunctionManager.formatCode((byte) (eventValue >> 8), (byte) (eventValue & 0xFF));
                break;
            case LOG_EVENT_OBDII_ERROR:
                // Only value 1 has text; anything else gives an empty description.
                if (eventValue == 1)
                    eventDescription = AppHelper.getStringResource("LOG_EVENT__OBDII_ERROR_command_not_run_by_engine_work");
                break;
            case LOG_EVENT_OBDII_EVENT:
                // Unlike most branches, an unlisted value here gives fixed English text rather
                // than an empty string or a resource.
                if (eventValue == 0x0200)
                    eventDescription = AppHelper.getStringResource("LOG_EVENT__OBDII_EVENT_code_cleared_by_user");
                else if (eventValue == 0x0201)
                    eventDescription = AppHelper.getStringResource("LOG_EVENT__OBDII_EVENT_code_cleared_by_heater_start");
                else if (eventValue == 0x0202)
                    eventDescription = AppHelper.getStringResource("LOG_EVENT__OBDII_EVENT_code_cleared_by_egine_block");
                else
                    eventDescription = "unknown OBDII event";
                break;
            default:
                break;
        }

        return eventDescription;
    }

    /**
     * Exact-value lookup for codes 1 to 7; 0xFFFF and any other value give "". The heater-on
     * caller clears the ventilation bit 8 first.
     */
    public static String equipmentOnCause(int cause) {
        String str = "";
        switch (cause) {
            case 1:
                str = AppHelper.getStringResource("equipmentOnCauseCalendar");
                break;
            case 0xffff:
                break;
            case 3:
                str = AppHelper.getStringResource("equipmentOnCausePhone");
                break;
            case 7:
                str = AppHelper.getStringResource("equipmentOnCauseDigital_input");
                break;
            case 4:
                str = AppHelper.getStringResource("equipmentOnCauseEngine_temp");
                break;
            case 5:
                str = AppHelper.getStringResource("equipmentOnCauseSalon_temp");
                break;
            case 6:
                str = AppHelper.getStringResource("equipmentOnCauseAkb_voltage");
                break;
            case 2:
                str = AppHelper.getStringResource("equipmentOnCauseTimer");
                break;
            default:
                break;
        }
        return str;
    }

    // Fault cause in the low byte, extended error code in the high byte
    public static String heaterFaultCause(int cause) {
        String str = "";
        // Switching on the low byte lets an extended code in the high byte ride along without
        // affecting the match. Codes 1 and 3 share the battery text, and 2 and 4 share the fuel
        // text. A low byte other than 0 to 6 gives an empty string.
        switch (cause & 0xFF) {
            case 5:
                str = AppHelper.getStringResource("HeaterFaultCauseHw_err_ext");
                int code = cause >> 8;
                // A zero high byte adds nothing, so the code is shown only when one is present.
                // toHex always gives two digits, so 0x0A prints as "0A".
                if (code != 0) {
                    String codeString = AppHelper.getStringResource("HeaterFaultCauseHw_err_extCode") + ": 0x" + toHex((byte) code);
                    str += "." + codeString;
                }
                break;
            case 1:
            case 3:
                str = AppHelper.getStringResource("HeaterFaultCauseLow_akb");
                break;
            case 2:
            case 4:
                str = AppHelper.getStringResource("HeaterFaultCauseLow_fuel");
                break;
            case 6:
                str = AppHelper.getStringResource("HeaterFaultCauseEngine_on");
                break;
            case 0:
                str = AppHelper.getStringResource("HeaterFaultCauseUnknown");
                break;
            case 0xffff:
                break;
            default:
        }
        return str;
    }

    /**
     * Gives heater-specific stop causes for LOG_EVENT_HEATER_OFF, matched on the exact value with
     * bit 8 clear. Only 2, 3, 5, 6, 7 and 15 have text; any other value gives an empty string.
     */
    public static String equipmentOffHeaterCause(int cause) {
        String str = "";
        switch (cause) {
            case 2:
                str = AppHelper.getStringResource("equipmentOffCauseIgnitionOnHeater");
                break;
            case 3:
                str = AppHelper.getStringResource("equipmentOffCausePhoneHeater");
                break;
            case 5:
                str = AppHelper.getStringResource("equipmentOffCauseTimerHeater");
                break;
            case 6:
                str = AppHelper.getStringResource("equipmentOffCauseEngine_tempHeater");
                break;
            case 7:
                str = AppHelper.getStringResource("equipmentOffCauseSalon_tempHeater");
                break;
            case 15:
                str = AppHelper.getStringResource("equipmentOffCauseIgnition_offHeater");
                break;
            default:
        }
        return str;
    }

    /**
     * Formats a fuel level. reason is the unit selector taken from the refuelling value's high
     * byte: 0 for percent, 1 for the litre resource. Any other selector returns the unknown text
     * and drops the level.
     */
    public static String fuelLevelText(int reason, int level) {
        String fuelUnits;
        switch (reason) {
            case 0:
                fuelUnits = level + "%";
                break;
            case 1:
                fuelUnits = level + AppHelper.getStringResource("carFuelDimensLiter");
                break;
            default:
                fuelUnits = AppHelper.getStringResource("carFuelUnknown");
        }
        return fuelUnits;
    }
}
