/*
 * Serializes session descriptions and ICE candidates into JSON signalling strings. The key names
 * match the ones SignalParser reads back.
 */
package com.taldato.bailingvideo.engine.signal;

import com.blink.IceCandidate;
import com.blink.SessionDescription;

import org.json.JSONObject;

public class SignalConstructor {
    private static final String KEY_TYPE = "type";
    private static final String KEY_SDP = "sdp";
    private static final String KEY_LABEL = "label";
    private static final String KEY_ID = "id";
    private static final String KEY_CANDIDATE = "candidate";

    /**
     * 根据SessionDescription 生成 Json格式SDP信息
     */
    public static String constructSdp(String sdp, SessionDescription.Type type) {
        try {
            // The enum constant's name is lower-cased, so a constant OFFER is sent as "offer". A
            // null type throws here and the method returns "".
            String typeName = type.name().toLowerCase();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(KEY_TYPE, typeName);
            jsonObject.put(KEY_SDP, sdp);
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * 根据 IceCandidate 生成 Json格式ICECandidate信息
     */
    public static String constructCandidate(IceCandidate candidate) {

        try {
            JSONObject json = new JSONObject();

            // label carries sdpMLineIndex, id carries sdpMid, type is fixed, and candidate carries
            // the sdp line. SignalParser reads id, label (as an int) and candidate, so these keys
            // must stay in step with it.
            json.put(KEY_LABEL, candidate.sdpMLineIndex);
            json.put(KEY_ID, candidate.sdpMid);
            json.put(KEY_TYPE, "candidate");
            json.put(KEY_CANDIDATE, candidate.sdp);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
