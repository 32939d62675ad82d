/*
 * Sent-video stats held as text, one field per stats key, with a reset for reuse.
 */
package com.taldato.bailingvideo.engine.binstack.json.module;

public class StatusReportSend {
	public String googCodecName;
	public String googFrameWidthInput;
    public String googFrameWidthSent;
    public String googFrameRateInput;
    public String googFrameRateSent;
    public String googFrameHeightInput;
    public String googFrameHeightSent;
    public String googAvgEncodeMs;
    public String packetsSent;
    public String packetsLost;

    /**
     * Every field except googCodecName goes back to "0"; the codec name keeps its old value.
     */
    public void reset() {
        googFrameWidthSent = "0";
        googFrameWidthInput = "0";
        googFrameRateSent = "0";
        googFrameRateInput = "0";
        googFrameHeightSent = "0";
        googFrameHeightInput = "0";
        googAvgEncodeMs = "0";
        packetsLost = "0";
        packetsSent = "0";
    }
}
