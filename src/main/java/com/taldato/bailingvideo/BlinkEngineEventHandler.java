package com.taldato.bailingvideo;

import com.taldato.bailingvideo.BlinkEngine.BlinkDeviceType;
import com.taldato.bailingvideo.BlinkEngine.UserType;

import java.util.HashMap;

/**
 * What the app hears from the engine about its call: connection state, members, media and
 * statistics. Set with BlinkEngine.setBlinkEngineEventHandler; most callbacks come on the main
 * thread, the statistics ones on the stats timer's thread.
 */
public interface BlinkEngineEventHandler {

    /** The connection state changed: 5005 joined; 5003 (media init), 5006, 5007 (keep-alive lost), 5008 (not connected) and error numbers report failures. */
    void onConnectionStateChanged(int state);

    /** Whether leaving the channel succeeded. */
    void onLeaveComplete(boolean success);

    /** The whiteboard URL asked for, or "" when there is none. */
    void onWhiteBoardURL(String url);

    /** A member's video (media) arrived: user id, name, the local user type, talk type and screen-sharing status. */
    void onNotifyUserVideoCreated(String userId, String userName, UserType userType, long talkType, int screenSharingStatus);

    /** The result code of starting capture. */
    void onStartCaptureResult(int code);

    /** A member joined the channel, with name, user type, talk type and screen-sharing status. */
    void onUserJoined(String userId, String userName, UserType userType, long talkType, int screenSharingStatus);

    /** A member left the channel. */
    void onUserLeft(String userId);

    /** A member's media stream went away. */
    void OnNotifyUserVideoDestroyed(String userId);

    /** A member opened (true) or closed a device. */
    void onNotifyControlAudioVideoDevice(String userId, BlinkDeviceType deviceType, boolean open);

    /** The server's answer to this user's controlAudioVideoDevice, as an error number (0 OK). */
    void onControlAudioVideoDevice(int code);

    /** A member started (true) or stopped sharing the screen. */
    void onNotifySharingScreen(String userId, boolean open);

    /** A member created the channel's whiteboard. */
    void onNotifyCreateWhiteBoard(String userId);

    /** Percentage of sent packets lost since the last statistics poll (when loss reports are enabled). */
    void onNetworkSentLost(int lossRate);

    /** Percentage of received packets lost since the last statistics poll (when loss reports are enabled). */
    void onNetworkReceiveLost(int lossRate);

    /** Received audio levels, by user id. */
    void onAudioReceivedLevel(HashMap<String, String> levels);

    /** The local microphone's audio level. */
    void onAudioInputLevel(String level);
}
