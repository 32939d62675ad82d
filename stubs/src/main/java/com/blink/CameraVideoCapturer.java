// Stand-in for the media engine's (com.blink, native) camera capturer.
package com.blink;

import android.hardware.Camera;

/**
 * Captures from one of the host's cameras ({@code android.hardware.Camera}); the stand-in records start and stop and
 * which camera is in use, and takes no pictures.
 */
@SuppressWarnings("deprecation")
public class CameraVideoCapturer extends VideoCapturer {

    /** Told the outcome of {@link #switchCamera}. */
    public interface CameraSwitchHandler {

        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private volatile int cameraIndex;
    private volatile ManualVideoCapture manualCaptureDataObserver;

    CameraVideoCapturer(int cameraIndex) {
        this.cameraIndex = cameraIndex;
    }

    /** The manual capturer that gets a copy of this camera's frames. */
    public void setManualCaptureDataObserver(ManualVideoCapture observer) {
        manualCaptureDataObserver = observer;
    }

    /** Moves to a camera facing the other way (or else the next one); needs at least two cameras. */
    public void switchCamera(CameraSwitchHandler handler) {
        int count = Camera.getNumberOfCameras();
        if (count < 2) {
            if (handler != null) {
                handler.onCameraSwitchError("No camera to switch to.");
            }
            return;
        }
        boolean front = Camera1Enumerator.isFront(cameraIndex);
        int next = (cameraIndex + 1) % count;
        for (int i = 0; i < count; i++) {
            if (Camera1Enumerator.isFront(i) != front) {
                next = i;
                break;
            }
        }
        cameraIndex = next;
        if (handler != null) {
            handler.onCameraSwitchDone(Camera1Enumerator.isFront(next));
        }
    }

    @Override
    public String toString() {
        return "CameraVideoCapturer camera " + cameraIndex + (isCapturing() ? " capturing" : "")
                + (manualCaptureDataObserver != null ? " feeding the manual capturer" : "");
    }
}
