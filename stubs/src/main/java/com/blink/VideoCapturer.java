// Stand-in for the media engine's (com.blink, native) frame producer interface.
package com.blink;

/**
 * Something that produces video frames for a {@link VideoSource}: the camera or the manual (tiny stream) capturer.
 */
public interface VideoCapturer {

    void startCapture(int width, int height, int framerate);

    void stopCapture();

    boolean isCapturing();
}
