/*
 * Stores string, long and boolean settings in one private SharedPreferences file behind a single
 * shared instance. The preferences handle is static. init opens it from a given Context, and
 * inspect opens it lazily from BlinkContext.appContext if init has not run, which is why every
 * getter and put calls inspect first. The CMP_ and SNIFFER_ constants are keys for time and result
 * entries.
 */
package com.taldato.bailingvideo.engine.binstack.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.taldato.bailingvideo.engine.context.BlinkContext;

public class BlinkSessionManager {
    private final String TAG = "BlinkSessionManager";
    private static final String BLINK_SETTIONS = "BLINK_SETTIONS";
    // 客户信令探针优选结果存储
    public static final String CMP_TIME = "CMP_TIME";
    public static final String CMP_RESULT = "CMP_RESULT";
    public static final String SNIFFER_TIME = "SNIFFER_TIME";
    public static final String SNIFFER_RESULT = "SNIFFER_RESULT";
    private static SharedPreferences sharedPreferences;
    private static final BlinkSessionManager sessionManager = new BlinkSessionManager();

    public static BlinkSessionManager getInstance() {
        return sessionManager;
    }

    /**
     * Sets the static handle shared by all callers; calling it again reopens the same named file
     * from the new Context.
     */
    public static void init(Context context) {
        sharedPreferences = context.getSharedPreferences(BLINK_SETTIONS,
                Activity.MODE_PRIVATE);
    }

    public String put(String key, String value) {
        inspect();
        Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously before the value is returned, so a get right after this sees
        // the new value.
        editor.commit();
        return value;
    }

    public long put(String key, Long value) {
        inspect();
        Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
        return value;
    }

    public boolean put(String key, Boolean value) {
        inspect();
        Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
        return value;
    }

    public String getString(String key) {
        inspect();
        // Reads the key twice, once for the log line and once for the result; a missing key gives
        // an empty string.
        FinLog.i(TAG, "getString with key == " + key + "  &result == " + sharedPreferences.getString(key, ""));
        return sharedPreferences.getString(key, "");
    }

    public Boolean getBoolean(String key) {
        inspect();
        return sharedPreferences.getBoolean(key, false);
    }

    public Long getLong(String key) {
        inspect();
        return sharedPreferences.getLong(key, 0);
    }

    private void inspect() {
        if (null == sharedPreferences && BlinkContext.appContext != null) {
            sharedPreferences = BlinkContext.appContext.getSharedPreferences(
                    BLINK_SETTIONS, Activity.MODE_PRIVATE);
        }
    }

}
