/*
 * Concatenates the contents of each file in the app's private "logs" directory whose name starts
 * with "fan" into one byte array, in the order File.list returns the names. A file that fails to
 * open or read is logged and skipped, so the result may hold only some logs. A missing or
 * unreadable directory gives an empty array.
 */
package ru.dalrovel.ghost.logging;

import android.content.Context;

import util.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LoggingHelper {

    public static byte[] readLogBytes(Context context) {
        Logger.debug("getLogsAsByteArray start");
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        File dir = new File(context.getFilesDir(), "/logs");
        if (dir.list() != null) {
            for (String file: dir.list()) {
                if (!file.startsWith("fan")) {
                    continue;
                }
                File log = new File(dir, file);
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(log);
                    // Sizes the buffer from the channel length so that one read takes the whole
                    // file. The int cast assumes each file is under 2 GB.
                    byte[] content = new byte[(int) fileInputStream.getChannel().size()];
                    fileInputStream.read(content);
                    outputStream.write(content);
                    Logger.debug("Log file: %s, size: %d", file, fileInputStream.getChannel().size());
                    fileInputStream.close();
                } catch (IOException e) {
                    Logger.error(e);
                }
            }
        } else {
            Logger.debug("dirFiles.list() in null");
        }
        Logger.debug("getLogsAsByteArray end");
        return outputStream.toByteArray();
    }

}
