/*
 * Owns the single writer behind the file log. setFileLog closes any earlier writer before opening
 * the new file in append mode, and write formats one timestamped line per call. Both are
 * synchronized on the class, so lines from different threads never interleave and a write never
 * meets a half-replaced writer.
 */
package com.taldato.bailingvideo.engine.binstack.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The file that FinLog appends its lines to, opened by setFileLog.
 */
public class FileLogUtil {
    private static PrintWriter writer;

    /**
     * Opens path for appending; an empty or unwritable path turns the file log off.
     */
    public static synchronized void setFileLog(String path) {
        if (writer != null) {
            writer.close();
            writer = null;
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        try {
            // Auto-flush is on, so each println reaches the file at once.
            writer = new PrintWriter(new FileWriter(path, true), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static synchronized void write(String level, String tag, String msg) {
        if (writer != null) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.println(time + " " + level + "/" + tag + ": " + msg);
        }
    }
}
