// Stand-in for the media engine's (com.blink, native) manual capturer, fed by the camera capturer.
package com.blink;

/**
 * A capturer without a camera of its own: it gets the camera's frames (for the tiny stream). The stand-in records
 * start and stop only.
 */
public class ManualVideoCapture implements VideoCapturer {

    private volatile boolean capturing;

    @Override
    public void startCapture(int width, int height, int framerate) {
        capturing = true;
    }

    @Override
    public void stopCapture() {
        capturing = false;
    }

    @Override
    public boolean isCapturing() {
        return capturing;
    }
}
