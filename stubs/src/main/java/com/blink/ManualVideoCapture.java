// Stand-in for the media engine's (com.blink, native) manual capturer, fed by the camera capturer.
package com.blink;

/**
 * A capturer without a camera of its own: it gets the camera's frames (for the tiny stream).
 */
public class ManualVideoCapture extends VideoCapturer {
}
