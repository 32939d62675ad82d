// Stand-in for the media engine's (com.blink, native) microphone source.
package com.blink;

/**
 * The microphone behind a local audio track; the stand-in records nothing, so there is nothing to free.
 */
public class AudioSource {

    AudioSource() {
    }

    public void dispose() {
    }
}
