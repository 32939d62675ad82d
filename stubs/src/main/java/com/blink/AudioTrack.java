// Stand-in for the media engine's (com.blink, native) audio track.
package com.blink;

/**
 * An audio track; the stand-in plays and records nothing.
 */
public class AudioTrack extends MediaStreamTrack {

    public AudioTrack(String id) {
        super(id);
    }

    @Override
    String kind() {
        return "audio";
    }
}
