/*
 * Builds the list of log event types with a display name for each. getFilters calls add once per
 * type. add looks up each string resource key through AppHelper.getStringResource, cleans each
 * text, joins the texts and stores the result under the type's code. Nothing is kept between
 * calls: each call builds the whole array again from the current resource texts.
 */
package ru.dalrovel.ghost.logs;

import android.util.SparseArray;

import ru.dalrovel.ghost.utils.AppHelper;

/**
 * The event types of the device log (ELog's type codes) as the filter screen lists them, one
 * checkbox per type.
 */
public class LogEventType {

    /**
     * Holds only the display name that add builds; the field is public and can be changed after
     * creation.
     */
    public static class Filter {
        public String name;

        public Filter(String name) {
            this.name = name;
        }
    }

    /**
     * Keyed by event type, in ascending type order. Each name is built from the string resources
     * ELog uses for that type; where ELog picks between texts by the event value (on/off, heater/
     * ventilation, access/PUK code), the texts are joined with " / ".
     */
    public static SparseArray<Filter> getFilters() {
        // A new array and new Filter objects are made on every call, so a caller may change what
        // it gets without affecting later calls.
        SparseArray<Filter> filters = new SparseArray<Filter>();
        // SparseArray keeps its keys sorted whatever order they are put in, so the ascending order
        // does not depend on the order of these calls. If two of these constants had the same
        // value, the later entry would replace the earlier one.
        add(filters, ELog.LOG_EVENT_TRIGGER, "LOG_EVENT__START_TRIG_CYCLE");
        add(filters, ELog.LOG_EVENT_CODE_ENTRY_ATTEMPT, "LOG_EVENT__ATTEMPT_ENTER_ACCESS_CODE", "LOG_EVENT__ATTEMPT_ENTER_PUK_CODE");
        add(filters, ELog.LOG_EVENT_CODE_BLOCKED, "LOG_EVENT__BLOCKING_ACCESS_CODE", "LOG_EVENT__BLOCKING_PUK_CODE");
        add(filters, ELog.LOG_EVENT_SPEEDING, "LOG_EVENT__SPEEDING");
        add(filters, ELog.LOG_EVENT_CHANGE_SETTINGS, "LOG_EVENT__CHANGE_SETTINGS");
        add(filters, ELog.LOG_EVENT_AVTOLAUNCH_ON, "LOG_EVENT__AVTOLAUNCH_ON");
        add(filters, ELog.LOG_EVENT_HEATER_ON, "LOG_EVENT__HEATER_ON", "LOG_EVENT__VENTILATION_ON");
        add(filters, ELog.LOG_EVENT_EXTRA_CH_1_ON, "LOG_EVENT__EXTRA_CH_1_ON");
        add(filters, ELog.LOG_EVENT_EXTRA_CH_2_ON, "LOG_EVENT__EXTRA_CH_2_ON");
        add(filters, ELog.LOG_EVENT_GSM_RESTORED, "LOG_EVENT__GSM_RESTORED");
        add(filters, ELog.LOG_EVENT_GSM_LOST, "LOG_EVENT__GSM_LOST");
        add(filters, ELog.LOG_EVENT_HEATER_OFF, "LOG_EVENT__HEATER_OFF", "LOG_EVENT__VENTILATION_OFF");
        add(filters, ELog.LOG_EVENT_HEATER_FAULT, "LOG_EVENT__HEATER_FAULTError", "LOG_EVENT__VENTILATION_FAULTError");
        add(filters, ELog.LOG_EVENT_PROTECTION, "LOG_EVENT__PROTECTIONOn", "LOG_EVENT__PROTECTIONOff");
        add(filters, ELog.LOG_EVENT_VALET, "LOG_EVENT__VALETOn", "LOG_EVENT__VALETOff");
        add(filters, ELog.LOG_EVENT_REFUELING, "LOG_EVENT__REFUELING");
        // Three keys give three texts in one name, for example "A / B / C".
        add(filters, ELog.LOG_EVENT_AVTOLAUNCH_OFF, "LOG_EVENT__AVTOLAUNCH_OFFEng", "LOG_EVENT__AVTOLAUNCH_OFFAuto", "LOG_EVENT__AVTOLAUNCH_OFFStop");
        add(filters, ELog.LOG_EVENT_AVTOLAUNCH_FAULT, "LOG_EVENT__AVTOLAUNCH_FAULTError", "LOG_EVENT__AVTOLAUNCH_FAULTStop");
        add(filters, ELog.LOG_EVENT_ERROR_VOICE, "LOG_EVENT__ERROR_VOICE");
        add(filters, ELog.LOG_EVENT_ERROR_LOG, "LOG_EVENT__ERROR_LOG");
        add(filters, ELog.LOG_EVENT_ERROR_MENU, "LOG_EVENT__ERROR_MENU");
        add(filters, ELog.LOG_EVENT_ERROR_GSM, "LOG_EVENT__ERROR_GSM");
        add(filters, ELog.LOG_EVENT_ERROR_FS, "LOG_EVENT__ERROR_FS");
        add(filters, ELog.LOG_EVENT_OBDII_CODE, "LOG_EVENT__OBDII_CODEtitle");
        add(filters, ELog.LOG_EVENT_OBDII_EVENT, "LOG_EVENT__OBDII_EVENT_code_cleared_by_user");
        add(filters, ELog.LOG_EVENT_OBDII_ERROR, "LOG_EVENT__OBDII_ERROR_command_not_run_by_engine_work");
        add(filters, ELog.LOG_EVENT_ALARM, "LOG_EVENT__ALARM");
        add(filters, ELog.LOG_EVENT_SH_SENS_TRIGGERED, "LOG_EVENT__SH_SENS_TRIGGERED");
        add(filters, ELog.LOG_EVENT_SH_SENS_WARN_TRIGGERED, "LOG_EVENT__SH_SENS_WARN_TRIGGERED");
        add(filters, ELog.LOG_EVENT_VOL_SENS_TRIGGERED, "LOG_EVENT__VOL_SENS_TRIGGERED");
        add(filters, ELog.LOG_EVENT_VOL_SENS_WARN_TRIGGERED, "LOG_EVENT__VOL_SENS_WARN_TRIGGERED");
        add(filters, ELog.LOG_EVENT_TILT_SENS_TRIGGERED, "LOG_EVENT__TILT_SENS_TRIGGERED");
        add(filters, ELog.LOG_EVENT_MOTION_SENS_TRIGGERED, "LOG_EVENT__MOTION_SENS_TRIGGERED");
        add(filters, ELog.LOG_EVENT_EXTRA_SENS_1_TRIGGERED, "LOG_EVENT__EXTRA_SENS_1_TRIGGERED");
        add(filters, ELog.LOG_EVENT_EXTRA_SENS_1_WARN_TRIGGERED, "LOG_EVENT__EXTRA_SENS_1_WARN_TRIGGERED");
        add(filters, ELog.LOG_EVENT_EXTRA_SENS_2_TRIGGERED, "LOG_EVENT__EXTRA_SENS_2_TRIGGERED");
        add(filters, ELog.LOG_EVENT_EXTRA_SENS_2_WARN_TRIGGERED, "LOG_EVENT__EXTRA_SENS_2_WARN_TRIGGERED");
        add(filters, ELog.LOG_EVENT_PANIC_1, "LOG_EVENT__PANIC_1");
        add(filters, ELog.LOG_EVENT_ANTIHIJECK_TRIG, "LOG_EVENT__ANTIHIJECK_TRIG");
        add(filters, ELog.LOG_EVENT_ALARM_BTN_PRESS, "LOG_EVENT__ALARM_BTN_PRESS");
        return filters;
    }

    /**
     * Each text is trimmed and loses a trailing ':' ("Speeding:" becomes "Speeding").
     */
    private static void add(SparseArray<Filter> filters, int type, String... keys) {
        // With no keys the name stays empty.
        StringBuilder name = new StringBuilder();
        for (String key : keys) {
            // The text is trimmed before the ':' check, so a trailing space does not hide the
            // colon. The second trim then turns "Speeding :" into "Speeding".
            String text = AppHelper.getStringResource(key).trim();
            if (text.endsWith(":")) {
                text = text.substring(0, text.length() - 1).trim();
            }
            // The separator goes only between texts, so a type with a single key gets no " / ".
            if (name.length() > 0) {
                name.append(" / ");
            }
            name.append(text);
        }
        // put replaces any Filter already stored for this type.
        filters.put(type, new Filter(name.toString()));
    }
}
