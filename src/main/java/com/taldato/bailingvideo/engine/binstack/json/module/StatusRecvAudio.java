/*
 * Received-audio level record whose three string fields start as "0" and return to "0" on reset.
 */
package com.taldato.bailingvideo.engine.binstack.json.module;

public class StatusRecvAudio{
	public String userID = "0";
	public String googTrackId = "0";
    public String audioOutputLevel = "0";
    
    public void reset() {
    	userID ="0";
    	googTrackId = "0";
    	audioOutputLevel  ="0";
    }
}
