// Stand-in for the media engine's (com.blink, native) frame producer.
package com.blink;

/**
 * Something that produces video frames for a {@link VideoSource}: the camera or the manual (tiny stream) capturer.
 * The stand-in records start and stop only.
 */
public abstract class VideoCapturer {

    private volatile boolean capturing;

    public void startCapture(int width, int height, int framerate) {
        capturing = true;
    }

    public void stopCapture() {
        capturing = false;
    }

    public boolean isCapturing() {
        return capturing;
    }
}
