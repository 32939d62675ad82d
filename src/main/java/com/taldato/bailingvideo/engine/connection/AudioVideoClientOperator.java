package com.taldato.bailingvideo.engine.connection;

/**
 * The operations the engine asks of its audio/video client: hanging up, local devices and the
 * connection kept for a user.
 */
public interface AudioVideoClientOperator {

    /** Stops capture and closes the connections and the factory. */
    void hangup();

    /** Switches between the front and rear camera. */
    void switchCamera();

    /** Routes the audio to the speaker (true) or the earpiece (false). */
    void switchSpeaker(boolean isSpeakerOn);

    /** Mutes (true) or unmutes the local microphone track. */
    void muteAudio(boolean isMute);

    /** Disables (true) or enables the local video track. */
    void muteVideo(boolean isMute);

    /** The connection used for the given user, or null when the client keeps none. */
    BlinkConnectionClient getBlinkConnection(String userID);
}
