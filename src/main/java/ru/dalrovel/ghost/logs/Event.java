/*
 * Holds one decoded device log record. The byte-array constructor unpacks a 10-byte little-endian
 * record, gets its text from ELog.logEventText, and tries to parse a Date from the formatted date
 * and time. The getters build zero-padded day.month.year and hour:minute strings, and a day byte
 * of 0xFF means no date is set.
 */
package ru.dalrovel.ghost.logs;

import util.log.Logger;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.dalrovel.ghost.utils.AppHelper;

public class Event implements Serializable {

    private int index;
    private int eventType;
    private int eventValue;
    private int year;
    private int month;
    private int day;

    private int hour;
    private int minute;
    private Date date;
    private String description;

    /**
     * Only the byte-array constructor sets this field. An Event from the no-argument constructor
     * has it null, all numbers zero, and a null description.
     */
    private SimpleDateFormat dateFormat;

    public Event() {
    }

    public String getDateString() {
        String disp = "";
        // Pads day and month to two digits. The year is already four digits, because the
        // constructor adds 2000 to the stored byte.
        if (day != 0xff) {
            disp += "" + (day < 10 ? "0" + day : day) + ".";
            disp += (month < 10 ? "0" + month : month) + ".";
            disp += year + " ";
        } else
            disp += AppHelper.getStringResource("date_not_set");

        return disp;
    }

    public String getDateTimeString() {
        String disp = "";
        if (day != 0xff) {
            disp += "" + (day < 10 ? "0" + day : day) + ".";
            disp += (month < 10 ? "0" + month : month) + ".";
            disp += year + " ";
            disp += (hour < 10 ? "0" + hour : hour) + ":";
            disp += (minute < 10 ? "0" + minute : minute);
        } else
            disp += AppHelper.getStringResource("date_not_set");

        return disp;
    }

    public String getDescription() {
        return description;
    }

    public int getEventType() {
        return eventType;
    }

    public int getIndex() {
        return index;
    }

    public String getTimeString() {
        String disp = "00:00";
        // When no date is set, the time falls back to "00:00" rather than the date_not_set text.
        if (day != 0xff) {
            disp = "" + (hour < 10 ? "0" + hour : hour) + ":";
            disp += (minute < 10 ? "0" + minute : minute);
        }
        return disp;
    }

    public int getTimeSeconds() {
        return AppHelper.dateTimeToTimestamp(this.getDateTimeString());
    }

    public boolean isDateSet() {
        return (day != 0xff);
    }

    @Override
    public String toString() {
        String dateTime = AppHelper.getStringResource("date_not_set");
        if (day != 0xff)
            dateTime = day + "." + month + "." + year + " " + hour + ":" + minute;

        return "E: " + index + " - " + eventType + " - " + eventValue + " - " + dateTime + " D:" + description;
    }

    public Event(byte[] data) {
        dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // The record layout, in order: index (2 bytes, sign-extended because it is not masked),
        // type (1 byte), value (2 bytes, unsigned), then year offset, month, day, hour and minute
        // (1 byte each). data needs at least 10 bytes, or the buffer throws
        // BufferUnderflowException.
        index = byteBuffer.getShort();
        eventType = byteBuffer.get() & 0xFF;
        eventValue = byteBuffer.getShort() & 0xFFFF;
        year = 2000 + (byteBuffer.get() & 0xFF);
        month = byteBuffer.get() & 0xFF;
        day = byteBuffer.get() & 0xFF;
        hour = byteBuffer.get() & 0xFF;
        minute = byteBuffer.get() & 0xFF;

        description = ELog.logEventText(eventType, eventValue);

        date = null;
        try {
            // With day 0xFF the string is the date_not_set text, not a dd.MM.yyyy HH:mm value. If
            // parsing fails, the error is logged and date stays null.
            date = dateFormat.parse(getDateTimeString());
        } catch (ParseException e) {
            Logger.error(e);
        }

    }
}
