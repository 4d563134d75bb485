/*
 * Builds a StateSerialNumber whose text is the first eight bytes taken one char each and whose
 * byte copy is the whole array. Replies under eight bytes still reach get, with both fields unset.
 */
package ru.dalrovel.ghost.utils.reciver;

import ru.dalrovel.ghost.model.StateSerialNumber;

/**
 * В ответ на запрос серийного номера
 */
public abstract class SerialNumberReceiver implements Receiver {

    public void parse(byte[] data) {
        StateSerialNumber state = new StateSerialNumber();

        if (data.length >= 8) {
            String strSerial = "";

            for (int i = 0; i < 8; i++) {
                strSerial += (char) data[i];
            }

            state.serialText = strSerial;
            state.serialBytes = data.clone();
        }

        get(state);
    }

}
