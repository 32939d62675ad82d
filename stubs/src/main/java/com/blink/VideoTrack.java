// Stand-in for the media engine's (com.blink, native) video track.
package com.blink;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video track and the views bound to it; the stand-in draws nothing into them.
 */
public class VideoTrack extends MediaStreamTrack {

    /** The renderers (views) currently bound to this track. */
    public final List<Object> renderers = new CopyOnWriteArrayList<>();

    public VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(Object renderer) {
        if (renderer != null && !renderers.contains(renderer)) {
            renderers.add(renderer);
        }
    }

    public void removeRenderer(Object renderer) {
        renderers.remove(renderer);
    }

    /** Lets go of every renderer. */
    public void dispose() {
        renderers.clear();
    }

    @Override
    String kind() {
        return "video";
    }
}
