// Stand-in for the media engine's (com.blink.voiceengine, native) device information helper.
package com.blink.voiceengine;

import android.Manifest;
import android.app.ActivityThread;
import android.app.Application;
import android.content.pm.PackageManager;

/**
 * Facts about the running device and app.
 */
public class BuildInfo {

    private BuildInfo() {
    }

    /** Whether the running app holds both the camera and the microphone permission. */
    public static boolean checkSelfPermission() {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return false;
        }
        return app.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && app.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
}
