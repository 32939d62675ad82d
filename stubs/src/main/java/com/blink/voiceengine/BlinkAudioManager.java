// Stand-in for the media engine's (com.blink.voiceengine, native) audio device manager.
package com.blink.voiceengine;

/**
 * Audio device settings of the native engine; the stand-in plays no sound and keeps the setting only.
 */
public class BlinkAudioManager {

    /** Whether this device must not use OpenSL ES for audio. */
    static volatile boolean blacklistDeviceForOpenSLESUsage;

    private BlinkAudioManager() {
    }

    public static void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }
}
