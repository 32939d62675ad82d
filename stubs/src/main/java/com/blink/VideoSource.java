// Stand-in for the media engine's (com.blink, native) video source.
package com.blink;

/**
 * Takes a capturer's frames and scales them to the output format; the stand-in keeps the format only.
 */
public class VideoSource {

    private int width;
    private int height;
    private int framerate;

    VideoSource() {
    }

    public void adaptOutputFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    /** Nothing to free: the stand-in holds no frames. */
    public void dispose() {
    }

    @Override
    public String toString() {
        return "VideoSource " + width + "x" + height + "@" + framerate;
    }
}
