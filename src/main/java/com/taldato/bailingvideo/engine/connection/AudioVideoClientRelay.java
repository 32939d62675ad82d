/*
 * Uses a single BlinkConnectionClient for the whole call, created lazily on the first
 * getBlinkConnection and returned for every user ID after that. Removals are tracked through the
 * base class's joinedUsers, and the shared connection is closed only once no joined users remain.
 * isInCall reports whether that shared connection currently exists.
 */
package com.taldato.bailingvideo.engine.connection;

import android.content.Context;

import com.taldato.bailingvideo.engine.binstack.util.FinLog;
import com.taldato.bailingvideo.engine.binstack.util.LooperExecutor;

public class AudioVideoClientRelay extends AudioVideoClient {
    private String TAG = "AudioVideoClientRelay";

    BlinkConnectionClient blinkConnectionClient;

    public AudioVideoClientRelay(Context context, LooperExecutor executor,
                                 BlinkConnectionEvents events) {
        super(context, executor, events);
    }

    @Override
    protected void closeBlinkConnection() {
        if (null != blinkConnectionClient) {
            FinLog.d(TAG, "close BlinkConnection!");
            blinkConnectionClient.close();
            // Nulling the field makes isInCall false and lets the next getBlinkConnection build a
            // fresh client.
            blinkConnectionClient = null;
        }
    }

    @Override
    public BlinkConnectionClient getBlinkConnection(String userID) {
        if (isBlinkconnectionFactoryInited == false) {
            FinLog.e("初始化BlinkConnectionFactory 失败！");
        }

        // Only the ID from the first call reaches the constructor. For example,
        // getBlinkConnection("a") followed by getBlinkConnection("b") returns the client built for
        // "a" both times.
        if (null == blinkConnectionClient) {
            createBlinkConnection(userID);
        }

        return blinkConnectionClient;
    }

    private synchronized void createBlinkConnection(String userId) {
        try {
            // If the constructor throws, the field stays null and the next getBlinkConnection
            // retries.
            blinkConnectionClient = new BlinkConnectionClient(userId,
                    blinkConnectionEvents, executor, factory, mediaStream, mediaStreamTiny);
            FinLog.d(TAG, "create BlinkConnection!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void removeBlinkConnection(String userID) {
        // Only IDs present in joinedUsers are removed here.
        if (joinedUsers.containsKey(userID)) {
            joinedUsers.remove(userID);
            FinLog.d(TAG, "remove peerconnetion for:" + userID);

            if (joinedUsers.size() == 0) {
                blinkConnectionClient.close();
                blinkConnectionClient = null;
                FinLog.d(TAG, "all user left, turn into waiting page!");
            }
        }

        // Also closes the client when joinedUsers was already empty before this call, such as a
        // removal for an unknown ID after everyone left.
        if (joinedUsers.size() == 0 && blinkConnectionClient != null) {
            blinkConnectionClient.close();
            blinkConnectionClient = null;
        }
    }

    @Override
    public boolean isInCall() {
        return blinkConnectionClient != null;
    }
}
