/*
 * Audio level record whose four string fields start as "0"; reset puts each back to "0" for reuse.
 */
package com.taldato.bailingvideo.engine.binstack.json.module;

public class StatusAudio {
	public String userID = "0";
	public String googTrackId = "0";
	public String audioOutputLevel = "0";
	public String audioInputLevel = "0";

    public void reset() {
    	userID = "0";
    	googTrackId = "0";
    	audioOutputLevel = "0";
    	audioInputLevel = "0";
    }
   
}
