/*
 * Holds the alarm system's mode, door, lock and engine-blocking bytes, each -1 until reported, and
 * tests three of them against a value that marks them inactive.
 */
package ru.dalrovel.ghost.model;

public class StateSystem extends State {
    /**
     * Because every key starts at -1, which is neither 7 nor 3, the three checks below report
     * active before any real state arrives.
     */
    public StateSystem() {
        setByte("modeService", (byte) -1);
        setByte("modeAllSensors", (byte) -1);
        setByte("modeProtection", (byte) -1);
        setByte("anxiety", (byte) -1);

        setByte("searchCarInParking", (byte) -1);
        setByte("driverDoor", (byte) -1);
        setByte("frontPassengerDoor", (byte) -1);
        setByte("rearLeftDoor", (byte) -1);
        setByte("rearRightDoor", (byte) -1);
        setByte("trunk", (byte) -1);
        setByte("hood", (byte) -1);
        setByte("centralLocking", (byte) -1);
        setByte("parkingBrake", (byte) -1);
        setByte("engineBlockingSignaling", (byte) -1);
        setByte("immobilizer", (byte) -1);

        setByte("antiHiJack", (byte) -1);
        setByte("allowCloseTrunk", (byte) -1);
        setByte("allowOpenTrunk", (byte) -1);
        setByte("silentMode", (byte) -1);
        setByte("resolutionSiren", (byte) -1);
        setByte("anxietyRegularSystem", (byte) -1);
        setByte("ignition", (byte) -1);
        setByte("engineBlockingUser", (byte) -1);

        setByte("openDoor", (byte) -1);
        setByte("causePanicMode", (byte) -1);
        setByte("ownerIdentificationMode", (byte) -1);
        setByte("stateTrunk", (byte) -1);
        setByte("stateCodeSwitch", (byte) -1);
        setByte("continueEngineWork", (byte) -1);
        setByte("continueHeaterWork", (byte) -1);
    }

    public boolean isAntiHiJackActive() {
        // Only 7 reads as inactive; every other value, including -1, counts as active.
        return getByte("antiHiJack") != 7;
    }

    public boolean isStateCodeSwitchActive() {
        // Only 3 reads as inactive here, as in isAnxietyRegularActive.
        return getByte("stateCodeSwitch") != 3;
    }

    public boolean isAnxietyRegularActive() {
        return getByte("anxietyRegularSystem") != 3;
    }
}
