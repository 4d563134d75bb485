package ru.dalrovel.ghost.utils;

import ru.dalrovel.ghost.model.Task;

/**
 * Every method returns void, so results reach callers only through the Listener callbacks. A call
 * returning does not mean the operation has finished.
 */
public interface BaseProvider {
    void startSession(int value, Listener onSuccess, Listener onFailure, boolean retry);
    void setMode(int mode);
    void reset2();
    void clearState();
    void stop();
    void pause();
    void resume();
    void handleResponseI(byte[] data);
    void disconnect();
    void runTask(final Task task, final Listener onSuccess, final Listener onFailure);
    void scheduleTask(Task task, Listener onSuccess, Listener onFailure);
    void refresh();
    void setFlagP(boolean value);
    void setEnabledC(boolean z);
    void setFlagC(boolean z);
    void setFlagW(boolean z);
    void setFlagR(boolean z);
    void setFlagX(boolean z);
    void setFlagZ(boolean z);
    void start2();
    void configure(boolean flag, int id, int value, final Listener onSuccess);
    void writeDataQ(byte[] data);
    void sendRawD(byte[] data);
    void sendPacketD(byte[] data);
    void sendPacketE(byte[] data);
    void sendPacketF(byte[] data);
    void sendPacketG(byte[] data);
    void sendCommandY(byte[] data);
}
