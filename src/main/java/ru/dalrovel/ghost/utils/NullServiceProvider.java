package ru.dalrovel.ghost.utils;

import ru.dalrovel.ghost.model.Task;

/**
 * Provider whose every method does nothing. Unlike DemoProvider, it never calls the listeners
 * given to startSession, runTask, scheduleTask or configure, so anyone waiting on them gets no
 * result.
 */
public class NullServiceProvider implements BaseProvider {

    @Override
    public void disconnect() {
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
    public void sendPacketE(byte[] data) {
    }

    @Override
    public void configure(boolean alsoConnectToEhu, int rupse, int maxMotoCode, Listener listener) {
    }

    @Override
    public void runTask(Task task, Listener okListener, Listener errorListener) {
    }

    @Override
    public void scheduleTask(Task task, Listener okListener, Listener errorListener) {
    }

    @Override
    public void sendPacketF(byte[] command) {
    }

    @Override
    public void sendPacketG(byte[] command) {
    }

    @Override
    public void setFlagP(boolean toggle) {
    }

    @Override
    public void setFlagR(boolean toggle) {
    }

    @Override
    public void setFlagZ(boolean toggle) {
    }

    @Override
    public void handleResponseI(byte[] command) {
    }

    @Override
    public void writeDataQ(byte[] data) {
    }

    @Override
    public void startSession(int motoCode, Listener okListener, Listener errorListener, boolean restart) {
    }

    @Override
    public void setFlagX(boolean toggle) {
    }

    @Override
    public void setFlagW(boolean toggle) {
    }

    @Override
    public void setFlagC(boolean toggle) {
    }

    @Override
    public void start2() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void setEnabledC(boolean enabled) {
    }

    @Override
    public void setMode(int motoCode) {
    }

    @Override
    public void reset2() {
    }

    @Override
    public void clearState() {
    }
}
