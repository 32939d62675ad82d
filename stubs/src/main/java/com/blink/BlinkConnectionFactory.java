// Stand-in for the media engine's (com.blink, native) factory of connections, sources, tracks and streams.
package com.blink;

import android.content.Context;

/**
 * Makes the media objects of a call. The stand-in needs no native set-up and keeps the settings it is given.
 */
public class BlinkConnectionFactory {

    /** Factory-wide switches. */
    public static class Options {
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
    }

    private static volatile String fieldTrials = "";

    private final Options options;
    private volatile boolean externalEncrypt;
    private volatile int agcConfig;
    private volatile boolean disposed;

    public BlinkConnectionFactory(Options options) {
        this.options = options != null ? options : new Options();
    }

    /** Nothing to load in the stand-in, so it always succeeds. */
    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
            boolean initializeVideo, boolean videoHwAcceleration) {
        return true;
    }

    public static void initializeFieldTrials(String trials) {
        fieldTrials = trials == null ? "" : trials;
    }

    /** The stand-in renders nothing, so the EGL contexts are not kept. */
    public void setVideoHwAccelerationOptions(Object localEglContext, Object remoteEglContext) {
    }

    public void setDefaultAgcConfig(int config) {
        agcConfig = config;
    }

    public void setExternalEncrypt(boolean enable) {
        externalEncrypt = enable;
    }

    public BlinkConnection createBlinkConnection(BlinkConnection.RTCConfiguration rtcConfig,
            MediaConstraints constraints, BlinkConnection.Observer observer) {
        checkAlive();
        return new BlinkConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        checkAlive();
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkAlive();
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkAlive();
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        checkAlive();
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkAlive();
        return new VideoTrack(id);
    }

    public void dispose() {
        disposed = true;
    }

    private void checkAlive() {
        if (disposed) {
            throw new IllegalStateException("BlinkConnectionFactory has been disposed");
        }
    }

    @Override
    public String toString() {
        return "BlinkConnectionFactory[encryption " + !options.disableEncryption + ", external encrypt "
                + externalEncrypt + ", agc " + agcConfig + ", field trials " + fieldTrials + "]";
    }
}
