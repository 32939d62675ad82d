/*
 * Callback interface that connection clients report to. Every method takes the user ID first, so
 * one listener can tell apart the per-user connections in P2P mode and serve the single connection
 * in relay mode.
 */
package com.taldato.bailingvideo.engine.connection;

import com.blink.IceCandidate;
import com.blink.SessionDescription;
import com.blink.StatsReport;

/**
 * Blink的P2P接口
 */
public interface BlinkConnectionEvents {
    void onLocalDescription(String userID, final SessionDescription sdp);

    void onIceCandidate(String userID, final IceCandidate candidate);

    void onIceCandidatesRemoved(String userID, final IceCandidate[] candidates);

    void onIceConnected(String userID);

    void onIceDisconnected(String userID);

    void onBlinkConnectionClosed(String userID);

    void onBlinkConnectionStatsReady(String userID, final StatsReport[] reports);

    void onBlinkConnectionError(String userID, final String description);
}
