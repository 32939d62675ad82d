/*
 * Turns signalling JSON back into an IceCandidate or an SDP string, the inverse of
 * SignalConstructor. Each method returns a fallback value instead of throwing.
 */
package com.taldato.bailingvideo.engine.signal;

import com.blink.IceCandidate;

import org.json.JSONObject;

public class SignalParser {
    private static final String KEY_ID = "id";
    private static final String KEY_LABEL = "label";
    private static final String KEY_CANDIDATE = "candidate";
    private static final String KEY_SDP = "sdp";

    /**
     * 将Json格式ICECanditate信息转换成IceCandidate
     */
    public static IceCandidate parseCandidateFromJson(String msg) {
        // Stays null if msg is not valid JSON, lacks id, label or candidate, or has a label that
        // cannot be read as an int. The exception is dropped without logging, so callers must
        // check for null.
        IceCandidate candidate = null;
        try {
            JSONObject jsonObject = new JSONObject(msg);
            candidate = new IceCandidate(jsonObject.getString(KEY_ID),
                    jsonObject.getInt(KEY_LABEL),
                    jsonObject.getString(KEY_CANDIDATE));
        } catch (Exception e) {

        }

        return candidate;
    }

    /**
     * 解析Json格式SDP信息
     */
    public static String parseSdpFromJson(String msg) {
        // Returned unchanged when parsing fails or the sdp key is missing; other keys such as type
        // are ignored.
        String sdp = "";

        try {
            JSONObject jsonObject = new JSONObject(msg);
            sdp = jsonObject.getString(KEY_SDP);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return sdp;
    }
}
