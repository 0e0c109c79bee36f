/*
 * Sends each log line to the platform log and, when FileLogSettings.writeToFile is set and open()
 * has given a path, appends it to a size-capped file with numbered older copies. i() and e()
 * always try the file, while d() tries it only when FileLogSettings.verbose is also set. open()
 * and toFile() both lock OTLogger.class, so no line is written while the path, copy count or size
 * limit are being swapped.
 */
package com.lansano.otpublisherssdk.Logger;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import otinternal.core.impl.support.FileLogSettings;

/**
 * The SDK's log: i() info, e() error, d() debug, to android.util.Log and, when FileLogSettings says
 * so, to the file that open() set.
 */
public class OTLogger {

    /**
     * Null until open() runs, and toFile() writes nothing while it stays null.
     */
    private static String path;
    private static int filesKept;
    private static int maxBytes;

    public OTLogger(Context context) {
    }

    /**
     * Sets the log file; one that would grow past maxBytes becomes path.1 (older ones path.2 ...,
     * filesKept - 1 of them kept) and a new file begins.
     */
    public void open(String path, int filesKept, int maxBytes) {
        synchronized (OTLogger.class) {
            OTLogger.path = path;
            OTLogger.filesKept = filesKept;
            OTLogger.maxBytes = maxBytes;
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        toFile("I", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        toFile("E", tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        if (FileLogSettings.verbose) {
            toFile("D", tag, msg);
        }
    }

    private static synchronized void toFile(String level, String tag, String msg) {
        if (!FileLogSettings.writeToFile || path == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        byte[] line = (time + " " + level + "/" + tag + ": " + msg + "\n").getBytes(StandardCharsets.UTF_8);
        File file = new File(path);
        // Rotates only when the file already has content and this line would push it past
        // maxBytes. With maxBytes 1000 and a 990-byte file, a 20-byte line gives 1010 and rotates.
        // A line longer than maxBytes still goes whole into an empty file.
        if (file.length() > 0 && file.length() + line.length > maxBytes) {
            // Shifts copies from the oldest down, so nothing is overwritten before it moves: with
            // filesKept 3, path.1 becomes path.2, then path becomes path.1.
            for (int i = filesKept - 1; i >= 1; i--) {
                new File(i == 1 ? path : path + "." + (i - 1)).renameTo(new File(path + "." + i));
            }
            // Removes the current file in case it was not renamed away, as when filesKept is 1 and
            // the loop never runs, so appending restarts on an empty file.
            file.delete();
        }
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(line);
        } catch (IOException ex) {
            Log.e("OTLogger", "cannot write to " + path + ": " + ex.getMessage());
        }
    }
}
