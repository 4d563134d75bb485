package util.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.dalrovel.ghost.GhostApp;

/**
 * The app's logger. Every line goes to android.util.Log and is appended to a file
 * &lt;filesDir&gt;/logs/fan&lt;date&gt;.log, which LoggingHelper attaches to the support mail. Before the
 * application has started (no context yet) lines go to android.util.Log only.
 */
public class Logger {

    private static final String TAG = "fan";

    private static final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private static final SimpleDateFormat lineDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /** Formats with String.format when arguments are given; a message without arguments is logged as it is. */
    public static void debug(String fmt, Object... args) {
        String msg = (args == null || args.length == 0) ? fmt : String.format(Locale.US, fmt, args);
        Log.d(TAG, String.valueOf(msg));
        write("D", msg);
    }

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
        write("I", msg);
    }

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
        write("E", stackTrace(e));
    }

    public static void logException(Throwable e) {
        error(e);
    }

    private static String stackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        if (e != null)
            e.printStackTrace(pw);
        else
            pw.print("null");
        pw.flush();
        return sw.toString();
    }

    private static synchronized void write(String level, String msg) {
        Context context = GhostApp.getAppContext();
        if (context == null)
            return;
        Date now = new Date();
        File dir = new File(context.getFilesDir(), "logs");
        dir.mkdirs();
        File file = new File(dir, "fan" + fileDateFormat.format(now) + ".log");
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, true);
            writer.write(lineDateFormat.format(now) + " " + level + "/" + Thread.currentThread().getName() + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e(TAG, "log file " + file, e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
