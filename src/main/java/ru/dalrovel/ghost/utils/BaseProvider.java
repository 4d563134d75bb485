/*
 * Declares the commands a provider must accept: engine, heater, protection and alarm switches,
 * sensor settings, raw packet sends, and task create, update and delete calls. Byte-array methods
 * pass their payload through the contract as is, leaving its layout to each implementation. The
 * task and coded service-mode calls report their outcome through Listener callbacks instead of a
 * return value.
 */
package ru.dalrovel.ghost.utils;

import ru.dalrovel.ghost.model.Task;

public interface BaseProvider {
    void deleteTask(int queueIndex, Listener okListener, Listener errorListener, boolean moreToDelete);
    void sendFuelTankCapacity(int capacity);
    void startHeater();
    void protectionOff();
    void protectionOn();
    void startMalfunctionClear();
    void stopHeater();
    void handleResponseI(byte[] data);
    void stopEngine();
    void createTask(final Task task, final Listener onSuccess, final Listener onFailure);
    void updateTask(Task task, Listener onSuccess, Listener onFailure);
    void continueHeater();
    void setFlagP(boolean value);
    void setServiceMode(boolean enabled);
    void setSearchMode(boolean enabled);
    void setSirenEnabled(boolean enabled);
    void setEngineBlocking(boolean enabled);
    void setAnxiety(boolean enabled);
    void setTrunkOpen(boolean open);
    void startMalfunctionDiagnostic();
    /**
     * Unlike setServiceMode, this variant takes a numeric code and mode and reports through a
     * single listener.
     */
    void setServiceModeWithCode(boolean enable, int code, int mode, final Listener listener);
    void writeDataQ(byte[] data);
    void sendRawD(byte[] data);
    void sendPacketD(byte[] data);
    void sendEngineOffCommand(byte[] data);
    void sendPacketF(byte[] data);
    void setHeaterOffParameters(byte[] data);
    void sendCommandY(byte[] data);
    void startEngine();
    void connect();
    void requestLocation();
    void requestManualCoordinates();
    void setImpactSensors(byte[] values);
    void setLeanMoveSensors(byte[] values);
    void setAdd1Sensors(byte[] values);
    void setAdd2Sensors(byte[] values);
    void sendEngineStartThresholds(byte[] data);
    void sendClimateSystemOffMode(byte[] data);
}
