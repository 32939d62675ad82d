// Stand-in for the media engine's (com.blink, native) camera enumerator over android.hardware.Camera.
package com.blink;

import android.hardware.Camera;

import com.blink.CameraEnumerationAndroid.CaptureFormat;

import java.util.Arrays;
import java.util.List;

/**
 * Lists the cameras the Android host reports, named {@code Camera <index>}.
 */
@SuppressWarnings("deprecation")
public class Camera1Enumerator implements CameraEnumerator {

    private static final String NAME_PREFIX = "Camera ";

    /** Capture to texture makes no difference to the stand-in, which draws nothing. */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            names[i] = NAME_PREFIX + i;
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return isFront(indexOf(deviceName));
    }

    /** Common formats: the stand-in opens no camera to ask it. */
    @Override
    public List<CaptureFormat> getSupportedFormats(String deviceName) {
        indexOf(deviceName);
        return Arrays.asList(new CaptureFormat(320, 240, 15), new CaptureFormat(640, 480, 30),
                new CaptureFormat(1280, 720, 30));
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, Object eventsHandler) {
        return new CameraVideoCapturer(indexOf(deviceName));
    }

    static boolean isFront(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    private static int indexOf(String deviceName) {
        int index = -1;
        if (deviceName != null && deviceName.startsWith(NAME_PREFIX)) {
            try {
                index = Integer.parseInt(deviceName.substring(NAME_PREFIX.length()));
            } catch (NumberFormatException e) {
                index = -1;
            }
        }
        if (index < 0 || index >= Camera.getNumberOfCameras()) {
            throw new IllegalArgumentException("No such camera: " + deviceName);
        }
        return index;
    }
}
