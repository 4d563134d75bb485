/*
 * Holds odometer, fuel tank and consumption bytes, all -1 at first, and reads the tank capacity as
 * an unsigned value from 0 to 255.
 */
package ru.dalrovel.ghost.model;

public class StateService3 extends State {

    public StateService3() {
        setByte("odometer", (byte) -1);
        setByte("fueltank_capacity", (byte) -1);
        setByte("avg_fuel_consume", (byte) -1);
        setByte("spent_time", (byte) -1);
    }

    public String getFuelTankCapacityText() {
        Integer fuelCapacity = getFuelTankCapacity();
        return String.valueOf(fuelCapacity < 0 ? 0 : fuelCapacity);
    }

    public Integer getFuelTankCapacity() {
        return getByte("fueltank_capacity") & 0xFF;
    }

    public boolean isFuelTankEmpty() {
        // Compares the raw byte. 0 is the only raw value whose unsigned reading is 0, so this
        // agrees with getFuelTankCapacity() == 0.
        return getByte("fueltank_capacity") == 0;
    }
}
