// Stand-in for the media engine's (com.blink, native) track base class.
package com.blink;

/**
 * A named audio or video track that can be switched on and off. No media flows through it.
 */
public abstract class MediaStreamTrack {

    private final String id;
    private volatile boolean enabled = true;

    protected MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    /** The media kind as SDP and the statistics name it: {@code audio} or {@code video}. */
    abstract String kind();

    @Override
    public String toString() {
        return kind() + " track " + id;
    }
}
