package ru.dalrovel.ghost.model;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import util.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.dalrovel.ghost.logs.Event;
import ru.dalrovel.ghost.utils.Prefs;

/**
 * Process-wide cache of the device log events read so far, keyed by event index, and the event
 * log filter: one on/off flag per event type plus an optional date window.
 */
public class EventMgr {

    /**
     * The date window, in seconds since the epoch (UTC). It applies only while dateFilterEnabled
     * is set, and a bound of 0 means that side is open. dateFrom and dateTo are the same dates as
     * dd.MM.yyyy text, for the filter screen.
     */
    public static boolean dateFilterEnabled = false;
    public static int startTime = 0;
    public static int endTime = 0;
    public static String dateFrom = "";
    public static String dateTo = "";

    private static EventMgr instance;

    private SparseArray<Event> events = new SparseArray<Event>();
    /**
     * A type never set here counts as enabled.
     */
    private SparseBooleanArray typeEnabled = new SparseBooleanArray();

    public static synchronized EventMgr getInstance() {
        if (instance == null) {
            instance = new EventMgr();
        }
        return instance;
    }

    /**
     * Returns false, keeping the earlier one, when an event with the same index is already
     * cached.
     */
    public boolean addEvent(Event event) {
        if (events.get(event.getIndex()) != null) {
            return false;
        }
        events.put(event.getIndex(), event);
        return true;
    }

    /**
     * filterState, when given, holds the enabled flag per type in place of this filter's own.
     * The date window is checked against the event's date and time; an event without a date
     * reads as time 0.
     */
    public boolean matches(Event event, SparseBooleanArray filterState) {
        int type = event.getEventType();
        boolean enabled = filterState != null ? filterState.get(type, true) : isTypeEnabled(type);
        if (!enabled) {
            return false;
        }
        if (dateFilterEnabled) {
            int time = event.getTimeSeconds();
            if (startTime != 0 && time < startTime) {
                return false;
            }
            if (endTime != 0 && time > endTime) {
                return false;
            }
        }
        return true;
    }

    public void clearEvents() {
        events.clear();
    }

    /**
     * Counts every cached event, filtered or not.
     */
    public int getEventCount() {
        return events.size();
    }

    /**
     * The cached events that match, in ascending index order.
     */
    public List<Event> filterEvents(SparseBooleanArray filterState) {
        List<Event> result = new ArrayList<Event>();
        for (int i = 0; i < events.size(); i++) {
            Event event = events.valueAt(i);
            if (matches(event, filterState)) {
                result.add(event);
            }
        }
        return result;
    }

    /**
     * Writes the filter to Prefs as JSON: "types" maps each type set here to its flag, next to
     * dateFilterEnabled, dateFrom and dateTo.
     */
    public void saveFilters() {
        JSONObject json = new JSONObject();
        try {
            JSONObject types = new JSONObject();
            for (int i = 0; i < typeEnabled.size(); i++) {
                types.put(String.valueOf(typeEnabled.keyAt(i)), typeEnabled.valueAt(i));
            }
            json.put("types", types);
            json.put("dateFilterEnabled", dateFilterEnabled);
            json.put("dateFrom", dateFrom);
            json.put("dateTo", dateTo);
        } catch (JSONException e) {
            Logger.error(e);
        }
        Prefs.setEventFilters(json.toString());
    }

    public void setFilterEnabled(int type, boolean enabled) {
        typeEnabled.put(type, enabled);
    }

    public boolean isTypeEnabled(int type) {
        return typeEnabled.get(type, true);
    }

    /**
     * Demo mode's log: five events in the device's 10-byte record layout, an hour apart, the
     * last one now. The device numbers its log from the newest event (index 1), so the list shows
     * the newest first. An index already cached is skipped.
     */
    public void addSampleEvents() {
        // type, value: protection off, heater on from the phone, heater off by its timer,
        // protection on, alarm from the hood
        int[][] samples = {
                {79, 2},
                {71, 3},
                {77, 5},
                {79, 1},
                {129, 1},
        };
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, -samples.length);
        for (int i = 0; i < samples.length; i++) {
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            int index = samples.length - i;
            byte[] data = new byte[]{
                    (byte) (index & 0xFF),
                    (byte) (index >> 8),
                    (byte) samples[i][0],
                    (byte) (samples[i][1] & 0xFF),
                    (byte) (samples[i][1] >> 8),
                    (byte) (calendar.get(Calendar.YEAR) - 2000),
                    (byte) (calendar.get(Calendar.MONTH) + 1),
                    (byte) calendar.get(Calendar.DAY_OF_MONTH),
                    (byte) calendar.get(Calendar.HOUR_OF_DAY),
                    (byte) calendar.get(Calendar.MINUTE)
            };
            addEvent(new Event(data));
        }
    }
}
