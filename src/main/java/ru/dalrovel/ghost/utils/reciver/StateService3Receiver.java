/*
 * Reads only the fuel tank capacity from byte 3 and the average consumption from the low two bits
 * of byte 4 into a StateService3 for get.
 */
package ru.dalrovel.ghost.utils.reciver;

import ru.dalrovel.ghost.model.State;
import ru.dalrovel.ghost.model.StateService3;

public abstract class StateService3Receiver implements Receiver {

    public void parse(byte[] buffer) {
        State serv3 = new StateService3();
        serv3.setByte("fueltank_capacity", buffer[3]);
        serv3.setByte("avg_fuel_consume", (byte) (buffer[4] & 0x03));
        this.get(serv3);
    }

}
