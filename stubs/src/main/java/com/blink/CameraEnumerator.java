// Stand-in for the media engine's (com.blink, native) camera enumeration interface.
package com.blink;

import com.blink.CameraEnumerationAndroid.CaptureFormat;

import java.util.List;

/**
 * Lists the device's cameras and makes capturers for them.
 */
public interface CameraEnumerator {

    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    List<CaptureFormat> getSupportedFormats(String deviceName);

    /** The events handler is not used by the stand-in; callers pass null. */
    CameraVideoCapturer createCapturer(String deviceName, Object eventsHandler);
}
