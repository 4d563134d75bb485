/*
 * Stands in as a BaseProvider that does no work. Each override has an empty body, so no profile
 * state, timer, sound, toast or broadcast is touched, and byte arrays passed in are never read.
 */
package ru.dalrovel.ghost.utils;

import ru.dalrovel.ghost.model.Task;

/**
 * Provider whose every method does nothing. Unlike DemoProvider, it never calls the listeners
 * given to deleteTask, createTask, updateTask or setServiceModeWithCode, so anyone waiting on them gets no
 * result.
 */
public class NullServiceProvider implements BaseProvider {

    /**
     * Unlike DemoProvider.stopEngine, no stopped-engine values are written and no sound plays.
     */
    @Override
    public void stopEngine() {
    }
    
    @Override
    public void sendRawD(byte[] data) {
    }

    @Override
    public void sendCommandY(byte[] data) {
    }

    @Override
    public void sendPacketD(byte[] data) {
    }

    @Override
    public void sendEngineOffCommand(byte[] data) {
    }

    @Override
    public void setServiceModeWithCode(boolean enable, int code, int mode, Listener listener) {
    }

    @Override
    public void createTask(Task task, Listener okListener, Listener errorListener) {
    }

    @Override
    public void updateTask(Task task, Listener okListener, Listener errorListener) {
    }

    @Override
    public void sendPacketF(byte[] command) {
    }

    @Override
    public void setHeaterOffParameters(byte[] command) {
    }

    @Override
    public void setFlagP(boolean toggle) {
    }

    @Override
    public void setEngineBlocking(boolean toggle) {
    }

    @Override
    public void setTrunkOpen(boolean toggle) {
    }

    @Override
    public void handleResponseI(byte[] command) {
    }

    @Override
    public void writeDataQ(byte[] data) {
    }

    @Override
    public void deleteTask(int queueIndex, Listener okListener, Listener errorListener, boolean moreToDelete) {
    }

    @Override
    public void setAnxiety(boolean toggle) {
    }

    @Override
    public void setSirenEnabled(boolean toggle) {
    }

    @Override
    public void setSearchMode(boolean toggle) {
    }

    @Override
    public void startMalfunctionDiagnostic() {
    }

    @Override
    public void startMalfunctionClear() {
    }

    @Override
    public void stopHeater() {
    }

    @Override
    public void continueHeater() {
    }

    @Override
    public void protectionOn() {
    }

    /**
     * Unlike DemoProvider.setServiceMode, there is no protection check, no toast and no
     * MainActivity.hideLoadingDialog call.
     */
    @Override
    public void setServiceMode(boolean enabled) {
    }

    /**
     * The capacity is discarded; fueltank_capacity and fuel_level keep whatever values they had.
     */
    @Override
    public void sendFuelTankCapacity(int capacity) {
    }

    /**
     * The heater counters in DemoProvider.FakeParams are not reset, and no tick runs.
     */
    @Override
    public void startHeater() {
    }

    @Override
    public void protectionOff() {
    }

    @Override
    public void startEngine() {
    }

    @Override
    public void connect() {
    }

    @Override
    public void requestLocation() {
    }

    @Override
    public void requestManualCoordinates() {
    }

    @Override
    public void setImpactSensors(byte[] values) {
    }

    @Override
    public void setLeanMoveSensors(byte[] values) {
    }

    @Override
    public void setAdd1Sensors(byte[] values) {
    }

    @Override
    public void setAdd2Sensors(byte[] values) {
    }

    /**
     * The data array is not read, so no setting resource arrays are loaded and no thresholds
     * change.
     */
    @Override
    public void sendEngineStartThresholds(byte[] data) {
    }

    @Override
    public void sendClimateSystemOffMode(byte[] data) {
    }
}
