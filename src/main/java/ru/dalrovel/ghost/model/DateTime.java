package ru.dalrovel.ghost.model;

import java.util.Calendar;

/**
 * Device date and time (HLP 35), as DateTimeReceiver stores it: year as an offset from 2000,
 * month 1-12, day, hour, minute, then the synchronization, date_was_not_set and time_was_not_set
 * flags.
 */
public class DateTime extends State {

    /**
     * Until the device reports its clock, the fields hold the phone's current date and time, so
     * the date screen has something to show, and the three flags hold -1, meaning not reported.
     */
    public DateTime() {
        Calendar calendar = Calendar.getInstance();
        setByte("year", (byte) (calendar.get(Calendar.YEAR) - 2000));
        setByte("month", (byte) (calendar.get(Calendar.MONTH) + 1));
        setByte("day", (byte) calendar.get(Calendar.DAY_OF_MONTH));
        setByte("hour", (byte) calendar.get(Calendar.HOUR_OF_DAY));
        setByte("minute", (byte) calendar.get(Calendar.MINUTE));
        setByte("synchronization", (byte) -1);
        setByte("date_was_not_set", (byte) -1);
        setByte("time_was_not_set", (byte) -1);
    }

    /**
     * True when the device says its date or its time was never set. Not reported (-1) counts as
     * set.
     */
    public boolean isDateOrTimeNotSet() {
        return getByte("date_was_not_set") == 1 || getByte("time_was_not_set") == 1;
    }

    /**
     * The stored byte is the year minus 2000, read unsigned: 24 gives 2024.
     */
    public int getYear() {
        return 2000 + (getByte("year") & 0xFF);
    }

    /**
     * 1 for January, as the device sends it.
     */
    public int getMonth() {
        return getByte("month");
    }

    public int getDay() {
        return getByte("day");
    }

    public int getHour() {
        return getByte("hour");
    }

    public int getMinute() {
        return getByte("minute");
    }
}
