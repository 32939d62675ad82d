/*
 * Holds one user's drawing surface together with two values the engine reads from other threads:
 * whether the picture is mirrored and which track is bound. Both are volatile, so a write on one
 * thread is seen by readers on others.
 */
package com.taldato.bailingvideo.engine.view;

import android.content.Context;
import android.view.SurfaceView;

import com.blink.VideoTrack;

/**
 * The view a user's video is shown in. It records whether it is mirrored and which track
 * BlinkVideoViewManager bound to it; the drawing is the media engine's.
 */
public class BlinkVideoView extends SurfaceView {

    private volatile boolean mirror;

    private volatile VideoTrack videoTrack;

    public BlinkVideoView(Context context) {
        super(context);
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public boolean isMirror() {
        return mirror;
    }

    /**
     * The track shown here, or null.
     */
    public VideoTrack getVideoTrack() {
        return videoTrack;
    }

    /**
     * Package-private, so only the view manager sets it, keeping the view's record in step with
     * the track's list of renderers.
     */
    void setVideoTrack(VideoTrack videoTrack) {
        this.videoTrack = videoTrack;
    }
}
