/*
 * Decodes a date-time reply into a DateTime state and hands it to get. Bytes 0–4 are copied as
 * year, month, day, hour and minute, and byte 5 carries flags.
 */
package ru.dalrovel.ghost.utils.reciver;

import ru.dalrovel.ghost.model.DateTime;
import ru.dalrovel.ghost.model.State;

public abstract class DateTimeReceiver implements Receiver {


    /**
     * Разбор текущих даты и времени
     */
    public void parse(byte[] data) {
        State state = new DateTime();
        state.setByte("year", data[0]);
        state.setByte("month", data[1]);
        state.setByte("day", data[2]);
        state.setByte("hour", data[3]);
        state.setByte("minute", data[4]);
        // Bit 0 is synchronization, bit 1 is date_was_not_set and bit 2 is time_was_not_set; byte
        // 5 = 0x06 yields 0, 1, 1.
        state.setByte("synchronization", (byte) (data[5] & 0x1));
        state.setByte("date_was_not_set", (byte) ((data[5] >> 1) & 0x1));
        state.setByte("time_was_not_set", (byte) ((data[5] >> 2) & 0x1));

        get(state);
    }
}
