/*
 * Received-video stats held as text, one field per stats key; reset zeroes the numbers but leaves
 * codec and track id.
 */
package com.taldato.bailingvideo.engine.binstack.json.module;

public class StatusReportRecv {
	public String googCodecName;
	public String googTrackId;
	public String googFrameRateOutput;
    public String googFrameRateReceived;
    public String googFrameWidthReceived;
    public String googFrameHeightReceived;
    public String googDecodeMs;
    public String googCurrentDelayMs;
    public String googFrameRateDecoded;
    public String packetsReceived;
    public String packetsLost;

    /**
     * googCodecName and googTrackId keep their old values, so a reused object still names the
     * previous stream until they are set again.
     */
    public void reset() {
        googDecodeMs = "0";
        googCurrentDelayMs = "0";
        googFrameRateOutput = "0";
        googFrameRateDecoded = "0";
        googFrameRateReceived = "0";
        googFrameWidthReceived = "0";
        googFrameHeightReceived = "0";
        packetsReceived = "0";
        packetsLost = "0";
        
    }
}
