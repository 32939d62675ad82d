// Stand-in for the media engine's (com.blink, native) RTP receiver.
package com.blink;

/**
 * The receiving end of a remote track, named in {@link BlinkConnection.Observer#onAddTrack}; the engine reads nothing
 * from it.
 */
public class RtpReceiver {

    RtpReceiver() {
    }
}
