/*
 * Sends each message at its level to android.util.Log and then to FileLogUtil.write, which drops
 * it when no file log is open. Every level has a form with the default tag and one with the
 * caller's tag; the one-argument form only adds the default tag.
 */
package com.taldato.bailingvideo.engine.binstack.util;

import android.util.Log;

/**
 * The engine's log: each line goes to android.util.Log and, once BlinkEngine.setBlinkLog has
 * named a file, to that file too.
 */
public class FinLog {
    private static final String TAG = "Blink";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        FileLogUtil.write("D", tag, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        FileLogUtil.write("I", tag, msg);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        FileLogUtil.write("W", tag, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        FileLogUtil.write("E", tag, msg);
    }
}
