package ru.dalrovel.ghost.utils.reciver;

import ru.dalrovel.ghost.model.DateTime;
import ru.dalrovel.ghost.model.State;

/**
 * Needs at least 6 bytes. The first five are stored raw, and byte 5 holds three flag bits.
 */
public abstract class DateTimeReceiver implements Receiver {


    /**
     * Разбор текущих даты и времени
     */
    public void parse(byte[] data) {
        State state = new DateTime();
        state.put2("year", data[0]);
        state.put2("month", data[1]);
        state.put2("day", data[2]);
        state.put2("hour", data[3]);
        state.put2("minute", data[4]);
        // Bit 0 is synchronization, bit 1 is date_was_not_set, bit 2 is time_was_not_set. Example:
        // 0x05 gives 1, 0, 1.
        state.put2("synchronization", (byte) (data[5] & 0x1));
        state.put2("date_was_not_set", (byte) ((data[5] >> 1) & 0x1));
        state.put2("time_was_not_set", (byte) ((data[5] >> 2) & 0x1));

        get(state);
    }
}
