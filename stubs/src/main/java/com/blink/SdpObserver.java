// Stand-in for the media engine's (com.blink, native) SDP callback interface.
package com.blink;

/**
 * Receives the outcome of creating or applying a session description.
 */
public interface SdpObserver {

    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
