/*
 * Checks that LoggingHelper.readLogBytes returns what Logger wrote, both the formatted debug line
 * and the logged exception's class and message, and leaves out another file placed in the same
 * logs directory.
 */
package ru.dalrovel.ghost.logging;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;

import util.log.Logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoggingHelperTest {

    @Test
    public void supportMailAttachmentHoldsWhatTheLoggerWrote() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Logger.debug("connect to %s:%d", "127.0.0.1", 34001);
        Logger.error(new IllegalStateException("no session"));
        // FileWriter creates no directories, so this depends on the logger having already created
        // files/logs.
        File other = new File(context.getFilesDir(), "logs/other.txt");
        try (FileWriter w = new FileWriter(other)) {
            w.write("not a log");
        }

        String logs = new String(LoggingHelper.readLogBytes(context), StandardCharsets.UTF_8);

        assertTrue(logs, logs.contains("connect to 127.0.0.1:34001"));
        assertTrue(logs, logs.contains("IllegalStateException: no session"));
        assertFalse("only fan* files are attached", logs.contains("not a log"));
    }
}
