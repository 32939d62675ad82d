// Stand-in for the media engine's (com.blink, native) camera format helpers.
package com.blink;

/**
 * Holds the description of a capture format.
 */
public class CameraEnumerationAndroid {

    private CameraEnumerationAndroid() {
    }

    /** A size and frame rate a camera can capture at. */
    public static class CaptureFormat {

        public final int width;
        public final int height;
        public final int framerate;

        public CaptureFormat(int width, int height, int framerate) {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
        }

        @Override
        public String toString() {
            return width + "x" + height + "@" + framerate;
        }
    }
}
