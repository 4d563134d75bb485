package ru.dalrovel.ghost.model;

public class StateSystem extends State {
    public StateSystem() {
        put2("modeService", (byte) -1);
        put2("modeAllSensors", (byte) -1);
        put2("modeProtection", (byte) -1);
        put2("anxiety", (byte) -1);

        put2("searchCarInParking", (byte) -1);
        put2("driverDoor", (byte) -1);
        put2("frontPassengerDoor", (byte) -1);
        put2("rearLeftDoor", (byte) -1);
        put2("rearRightDoor", (byte) -1);
        put2("trunk", (byte) -1);
        put2("hood", (byte) -1);
        put2("centralLocking", (byte) -1);
        put2("parkingBrake", (byte) -1);
        put2("engineBlockingSignaling", (byte) -1);
        put2("immobilizer", (byte) -1);

        put2("antiHiJack", (byte) -1);
        put2("allowCloseTrunk", (byte) -1);
        put2("allowOpenTrunk", (byte) -1);
        put2("silentMode", (byte) -1);
        put2("resolutionSiren", (byte) -1);
        put2("anxietyRegularSystem", (byte) -1);
        put2("ignition", (byte) -1);
        put2("engineBlockingUser", (byte) -1);

        put2("openDoor", (byte) -1);
        put2("causePanicMode", (byte) -1);
        put2("ownerIdentificationMode", (byte) -1);
        put2("stateTrunk", (byte) -1);
        put2("stateCodeSwitch", (byte) -1);
        put2("continueEngineWork", (byte) -1);
        put2("continueHeaterWork", (byte) -1);
    }

    public boolean isAntiHiJackActive() {
        // Only 7 means inactive, so the initial -1 also reports as active.
        return getByte("antiHiJack") != 7;
    }

    public boolean isStateCodeSwitchActive() {
        // Only 3 means inactive, and any other value, including -1, counts as active.
        return getByte("stateCodeSwitch") != 3;
    }

    public boolean isAnxietyRegularActive() {
        // Only 3 means inactive here as well.
        return getByte("anxietyRegularSystem") != 3;
    }
}
