/*
 * Keeps one BlinkConnectionClient per remote user in a map keyed by user ID. A connection is
 * created lazily the first time getBlinkConnection asks for that user, and it is closed when that
 * user is removed or when the whole client is closed. Every connection is built from the base
 * class's factory, executor, event listener, mediaStream and mediaStreamTiny. The call counts as
 * active while the map holds at least one entry.
 */
package com.taldato.bailingvideo.engine.connection;

import android.content.Context;

import com.taldato.bailingvideo.engine.binstack.util.FinLog;
import com.taldato.bailingvideo.engine.binstack.util.LooperExecutor;

import java.util.HashMap;

/**
 * 处理WebRTC底层 P2P模式线程
 */
public class AudioVideoClientP2P extends AudioVideoClient {
    private static final String TAG = "AudioVideoClientP2P";
    /**
     * Map from user ID to its connection. Its size alone drives isInCall, so an entry has to be
     * removed whenever its connection is closed.
     */
    private HashMap<String, BlinkConnectionClient> blinkConnections = new HashMap<>();

    public AudioVideoClientP2P(Context context, LooperExecutor executor,
                               BlinkConnectionEvents events) {
        super(context, executor, events);
    }

    @Override
    protected void closeBlinkConnection() {
        FinLog.d(TAG, "closing all peerconnecions !");
        if (blinkConnections.size() == 0) {
            FinLog.d(TAG, "no peerconnecion to close!");
            return;
        }
        // An exception from any close ends the loop before clear(), so the remaining entries stay
        // in the map and isInCall keeps returning true.
        try {
            for (BlinkConnectionClient pc : blinkConnections.values()) {
                if (pc != null) {
                    FinLog.d(TAG, "close peerconnecion: " + pc.userID);
                    pc.close();
                }
            }
            blinkConnections.clear();
            FinLog.d(TAG, "all peerconnecions have been closed!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public BlinkConnectionClient getBlinkConnection(String userID) {

        // The factory check only logs; creation still goes ahead below.
        if (isBlinkconnectionFactoryInited == false) {
            FinLog.e("初始化BlinkConnectionFactory 失败！");
        }

        // The first call for an ID such as "u1" builds and stores its connection, and later calls
        // for "u1" return that same instance. If construction failed, get returns null.
        if (!blinkConnections.containsKey(userID)) {
            createBlinkConnection(userID);
        }
        return blinkConnections.get(userID);
    }

    /**
     * On a constructor exception nothing is put, so the next getBlinkConnection for that ID tries
     * again.
     */
    private synchronized void createBlinkConnection(String userId) {
        try {
            BlinkConnectionClient blinkConnection = new BlinkConnectionClient(userId,
                    blinkConnectionEvents, executor, factory, mediaStream, mediaStreamTiny);

            blinkConnections.put(userId, blinkConnection);
            FinLog.d(TAG, "create peerconnecion for:" + userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void removeBlinkConnection(String userID) {
        // Unknown IDs return here, so a removal never creates a connection through the
        // getBlinkConnection call below.
        if (!blinkConnections.containsKey(userID)) {
            return;
        }
        FinLog.d(TAG, "removing peerconnecion for:" + userID);

        BlinkConnectionClient blinkConnection = getBlinkConnection(userID);
        blinkConnection.close();

        // The entry is dropped only after close has returned, so isInCall stays true while the
        // close runs.
        blinkConnections.remove(userID);
    }

    @Override
    public boolean isInCall() {
        return blinkConnections.size() != 0;
    }

}
