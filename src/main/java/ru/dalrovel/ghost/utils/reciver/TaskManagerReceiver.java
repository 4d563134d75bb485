/*
 * Builds a Task from a scheduler packet, registers it with TaskManager and then hands it to get.
 * The type byte decides which parameter fields are filled, and reading a backup value also depends
 * on the GSM software revision and the packet length.
 */
package ru.dalrovel.ghost.utils.reciver;

import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.model.SoftwareVersion;
import ru.dalrovel.ghost.model.Task;
import ru.dalrovel.ghost.model.TaskManager;

public abstract class TaskManagerReceiver implements Receiver {

    // Length of a packet that also carries the backup value
    private static int packetLength = 10;

    public void parse(byte[] buffer) {
        SoftwareVersion softwareVersion = ProfileMgr.getCurrentProfile().getSoftwareVersion();
        Task task = new Task();
        task.queueIndex = buffer[0];
        task.paramType = buffer[1];
        task.subType = buffer[2];
        if (task.paramType == 0) {
            task.param1 = buffer[3];
            task.param2 = buffer[4];
            task.flags = buffer[5];
        }

        if (task.paramType == 1) {
            // Reads a little-endian 16-bit value with each byte masked to 0 to 255: bytes 0x34 and
            // 0x12 give 0x1234 (4660), and 0xFF in byte 3 adds 255 rather than -1.
            task.value = (((buffer[4]) & 0xFF) << 8) | (((buffer[3]) & 0xFF));

            if (softwareVersion.getGsmSoftwareRevision() >= 2880) {
                if (buffer.length == packetLength) {
                    task.backupValue = (((buffer[8]) & 0xFF) << 8) | (((buffer[7]) & 0xFF));
                }
            }
        } else {
            task.backupValue = 0;
        }
        task.enabled = ((buffer[6] >> 4) & 0x01) == 1;
        task.oneTime = ((buffer[6] >> 5) & 0x01) == 1;
        TaskManager.addTask(task);
        this.get(task);
    }

}
