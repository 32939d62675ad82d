/*
 * Turns one poll of stats reports into a StatusReport, deriving bitrates and loss rates by
 * comparing counters with the previous poll's report. parse calls parseStatusReport, then passes
 * the loss rates and audio levels that call left in fields to the engine's event handler.
 * parseStatusReport collects per-stream beans, the active connection's rtt and audio levels, and
 * computes receive rates once tracks are merged. It then hands the report to debugCallbacks and
 * keeps it as the next baseline. Counters and baseline persist across calls, so one instance must
 * see the polls in order.
 */
package com.taldato.bailingvideo.engine.binstack.json.module;

import android.text.TextUtils;

import com.taldato.bailingvideo.BlinkEngine;
import com.taldato.bailingvideo.engine.context.BlinkContext;
import com.blink.StatsReport;

import java.util.HashMap;
import java.util.Map;

public class StatusReportParser{
	/**
	 * Maps a user id to a level string from "0" to "9" and is cleared at the start of each parse;
	 * the handler gets this same map object every time, so its contents change on the next poll.
	 */
	private HashMap<String, String> audioReceivedLevel = new HashMap<String, String>();
	/**
	 * Level from the last audio send report seen; null until the first such report, and it keeps
	 * its old value when a poll has none.
	 */
	private String audioInputLevel;
	//发送丢包率
	private int packetSendLossRate=0;
	//接收丢包率
	private int packetRcvLossRate=0;
	/**
	 * Send counters are overwritten per send report, not summed, so with several send streams the
	 * last report wins; they are not reset per poll, and the _lastTime pair holds the previous
	 * poll's values.
	 */
	int packetsSent = 0,packetsSendLost = 0,packetsSent_lastTime = 0,packetsSendLost_lastTime = 0;
	/**
	 * Receive counters are summed over every receive report and reset at the start of each poll.
	 */
	int packetsRcv = 0,packetsRcvLost = 0, packetsRcv_lastTime = 0,packetsRcvLost_lastTime = 0;
	/**
	 * Maps a raw audio level divided by 1000 to a 0 to 9 scale; indexes 0 to 32 cover raw levels
	 * up to 32999, e.g. 12000 gives index 12 and level 6.
	 */
	int currentLevel[] = new int[] { 0, 1, 2, 3, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 6,
			7, 7, 7, 7, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9 };
			
	/**
	 * Baseline for every difference; it starts empty with a zeroed audio send bean, so the first
	 * poll's bitrates equal the full totals.
	 */
	private StatusReport preStatusReport = new StatusReport();
	/**
	 * Static, so one callback is shared by every parser instance.
	 */
	public static BlinkDebugCallbacks debugCallbacks;
		
	/**
	 * Null or empty text gives 0 without parsing; text Integer.valueOf rejects, such as "1.5" or a
	 * value beyond int range, gives 0 after printing the stack trace.
	 */
	private int toInt(String value) {
		int valueInt = 0;
		try {
			if (TextUtils.isEmpty(value))
				return 0;
			valueInt = Integer.valueOf(value).intValue();
		} catch (Exception e) {
			valueInt = 0;
			e.printStackTrace();
		}
		return valueInt;
	}
	
	/**
	 * A byte counter as kilobits, read and converted in long: 128000 bytes * 8 / 1024 = 1000.
	 * Null, empty or unparsable input gives 0.
	 */
	private long toKilobits(String value) {
		try {
			// Integer division truncates: 100 bytes gives 800 / 1024 = 0.
			return Long.parseLong(value) * 8 / 1024;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Loss over the last poll interval as a percentage of lost plus received packets: 90 new
	 * packets and 10 new lost give 10 * 100 / 100 = 10. A missing bean on either side gives 0, and
	 * no new packets gives 100 even with nothing lost.
	 */
	private long calculateLossRate(StatusBean status, StatusBean preStatus){
        if (status != null && preStatus != null) {
            long packets = status.packets - preStatus.packets;
            long lostPackets = status.packetsLost - preStatus.packetsLost;
            packets = Math.abs(packets);
            lostPackets = Math.abs(lostPackets);
            if (packets == 0)
                return 100;
            else return (lostPackets * 100) / (packets + lostPackets);
        } else
            return 0;
	}
	
	/**
	 * Kilobits added since the previous poll, e.g. 1500 now and 1000 before give 500; with no
	 * previous bean the whole total counts, and status must not be null.
	 */
	private long calculateBitRate(StatusBean status, StatusBean preStatus) {
        if (preStatus != null) {
            return status.totalBitRate - preStatus.totalBitRate;
        } else
            return status.totalBitRate;
    }
	
	public void parse(StatsReport[] reports,Map<String, String> userIdTrackIdMap) {
		parseStatusReport(reports,userIdTrackIdMap);
		// Loss rates go out only when enableSendLostReport is set; the audio levels below go out
		// whenever a handler exists, and audioInputLevel may still be null.
		if(BlinkContext.ConfigParameter.enableSendLostReport && BlinkEngine.getInstance().getBlinkEngineEventHandler() != null){
			//发送丢包率的回调
			BlinkEngine.getInstance().getBlinkEngineEventHandler().onNetworkSentLost(packetSendLossRate);
			//接收丢包率的回调
			BlinkEngine.getInstance().getBlinkEngineEventHandler().onNetworkReceiveLost(packetRcvLossRate);
		}
		if (BlinkEngine.getInstance().getBlinkEngineEventHandler() != null) {
			//接收音频级别的回调
			BlinkEngine.getInstance().getBlinkEngineEventHandler().onAudioReceivedLevel(audioReceivedLevel);
			//本地音频大小的回调
			BlinkEngine.getInstance().getBlinkEngineEventHandler().onAudioInputLevel(audioInputLevel);
		}
	}
	
	private void parseStatusReport(StatsReport[] reports,Map<String, String> userIdTrackIdMap) {
		// Per-poll results and receive sums start over; the send counters do not, since they are
		// overwritten rather than summed.
		packetSendLossRate=0;
		packetRcvLossRate=0;
		packetsRcv = 0;
		packetsRcvLost = 0;
		// Levels are those of this poll's tracks only, so users who left drop out.
		audioReceivedLevel.clear();
		// A fresh report, so streams absent from this poll vanish; preStatusReport stays untouched
		// until the end for comparisons.
		StatusReport statusReport = new StatusReport();
		statusReport.bitRateRcv = 0;
		statusReport.bitRateSend = 0;
		for (StatsReport statsReport : reports) {
			// Each report has its own try, so a bad value skips only the rest of that report.
			try {
					// Reset per report; a send report without googTrackId is keyed under this
					// empty string.
					String googTrackId = "";
					if (statsReport.type.equals("ssrc")) {
						//接收到远端媒体流
						if (statsReport.toString().contains("packetsReceived")) {
							StatusBean statusBean = new StatusBean();
							statusBean.isSend = false;
							for (StatsReport.Value value : statsReport.values) {
								if (value.name.equals("googTrackId")) {
									googTrackId = value.value;
								}
								if (value.name.equals("googCodecName")) {
									statusBean.codecName = value.value;
								}
								if (value.name.equals("mediaType")) {
									statusBean.mediaType = value.value;
								}
								if (value.name.equals("googRtt")) {
									statusBean.rtt = toInt(value.value);
								}
								if (value.name.equals("bytesReceived")) {
									statusBean.totalBitRate = toKilobits(value.value);
								}
								if (value.name.equals("googFrameRateReceived")) {
									statusBean.frameRate = toInt(value.value);
								}
								if (value.name.equals("googFrameWidthReceived")) {
									statusBean.frameWidth = toInt(value.value);
								}
								if (value.name.equals("googFrameHeightReceived")) {
									statusBean.frameHeight = toInt(value.value);
								}
								if (value.name.equals("packetsLost")) {
									statusBean.packetsLost = toInt(value.value);
									// The poll-wide sum also counts tracks with no user in
									// userIdTrackIdMap, whose beans are dropped below.
									packetsRcvLost = packetsRcvLost+toInt(value.value);
								}
								if (value.name.equals("packetsReceived")) {
									statusBean.packets = toInt(value.value);
									packetsRcv = packetsRcv+toInt(value.value);
								}
							}
							//根据trackId找到userId
							if(userIdTrackIdMap.containsKey(googTrackId)){
								statusBean.id = userIdTrackIdMap.get(googTrackId);
								// Media type is read from the report's text; anything not marked
								// audio is treated as video.
								if (statsReport.toString().contains("[mediaType: audio]")) {
									if (statusReport.statusAudioRcvs.get(statusBean.id) == null) {
										statusReport.statusAudioRcvs.put(statusBean.id, statusBean);
									} else {
										// A second track for the same user adds its bitrate,
										// packets and loss to the bean already stored.
										statusBean.totalBitRate = statusBean.totalBitRate + statusReport.statusAudioRcvs.get(statusBean.id).totalBitRate;
										statusBean.packetsLost = statusBean.packetsLost + statusReport.statusAudioRcvs.get(statusBean.id).packetsLost;
										statusBean.packets = statusBean.packets + statusReport.statusAudioRcvs.get(statusBean.id).packets;
										// The stored bean is replaced by the new one, so rtt,
										// codec and frame fields come from the later report only.
										statusReport.statusAudioRcvs.put(statusBean.id, statusBean);
									}
								} else {
									if (statusReport.statusVideoRcvs.get(statusBean.id) == null) {
										statusReport.statusVideoRcvs.put(statusBean.id, statusBean);
									} else {
										statusBean.totalBitRate = statusBean.totalBitRate + statusReport.statusVideoRcvs.get(statusBean.id).totalBitRate;
										statusBean.packetsLost = statusBean.packetsLost + statusReport.statusVideoRcvs.get(statusBean.id).packetsLost;
										statusBean.packets = statusBean.packets + statusReport.statusVideoRcvs.get(statusBean.id).packets;
										statusReport.statusVideoRcvs.put(statusBean.id, statusBean);
									}
								}
							}		
						}
						
						if (statsReport.toString().contains("packetsSent")) {
							StatusBean statusBean = new StatusBean();
							statusBean.isSend = true;
							for (StatsReport.Value value : statsReport.values) {
								if (value.name.equals("googCodecName")) {
									statusBean.codecName = value.value;
								}
								if (value.name.equals("googTrackId")) {
									googTrackId = value.value;
								}
								if (value.name.equals("mediaType")) {
									statusBean.mediaType = value.value;
								}
								if (value.name.equals("googFrameHeightSent")) {
									statusBean.frameHeight = toInt(value.value);
								}
								if (value.name.equals("googFrameRateSent")) {
									statusBean.frameRate = toInt(value.value);
								}
								if (value.name.equals("googFrameWidthSent")) {
									statusBean.frameWidth = toInt(value.value);
								}
								if (value.name.equals("googRtt")) {
									statusBean.rtt = toInt(value.value);
								}
								if (value.name.equals("bytesSent")) {
									statusBean.totalBitRate = toKilobits(value.value);
								}
								if (value.name.equals("packetsLost")) {
									statusBean.packetsLost = toInt(value.value);
									packetsSendLost = toInt(value.value);
								}
								if (value.name.equals("packetsSent")) {
									statusBean.packets = toInt(value.value);
									packetsSent = toInt(value.value);
								}
							}
							// Send beans are keyed by track id, not by user.
							statusBean.id = googTrackId;
							if (statsReport.toString().contains("[mediaType: audio]")) {
								// If the previous poll ran in observer mode the baseline audio
								// bean is null, so loss is 0 and the bitrate is the full total.
								statusBean.packetLostRate = calculateLossRate(statusBean,preStatusReport.statusAudioSend);
								// Audio send bitrate is scaled by AUDIO_BITRATE_PERCENT. There is
								// only one audio send bean, so a later audio report replaces an
								// earlier one.
								statusBean.bitRate = Double.valueOf(calculateBitRate(statusBean,preStatusReport.statusAudioSend)* BlinkContext.ConfigParameter.AUDIO_BITRATE_PERCENT).longValue();
								statusReport.bitRateSend = statusReport.bitRateSend+ statusBean.bitRate;
								statusReport.statusAudioSend = statusBean;
							} else {
								// A video track first seen this poll has no baseline: loss 0 and
								// bitrate equal to its total.
								statusBean.packetLostRate = calculateLossRate(statusBean,preStatusReport.statusVideoSends.get(statusBean.id));
								statusBean.bitRate = calculateBitRate(statusBean,preStatusReport.statusVideoSends.get(statusBean.id));
								statusReport.bitRateSend = statusReport.bitRateSend+ statusBean.bitRate;
								statusReport.statusVideoSends.put(statusBean.id, statusBean);
							}
				        }
				    }
					// Only a connection marked active supplies rtt; if several are, the last wins,
					// and rtt stays 0 when none is.
					if (statsReport.type.equals("googCandidatePair") && statsReport.toString().contains("[googActiveConnection: true]")) {
						for (StatsReport.Value value : statsReport.values) {
							if (value.name.equals("googRtt")) {
								statusReport.rtt = toInt(value.value);
							}
						}
					}
				    
				    
					/**
		             * 选取mediaType = audio来进行声音大小展示
		             */
		            // 判断是收到的音频，还是要发送的音频
		            if(statsReport.type.equals("ssrc") && statsReport.toString().contains("[mediaType: audio]")) {
		            	if (statsReport.toString().contains("packetsReceived")) {
							StatusRecvAudio statusRecvAudio = new StatusRecvAudio();
							for (StatsReport.Value value : statsReport.values) {
								if (value.name.equals("googTrackId")) {
									statusRecvAudio.googTrackId = value.value;
								}							
								if (value.name.equals("audioOutputLevel")) {					
									// Raw level / 1000 indexes currentLevel, e.g. 5000 gives index
									// 5 and level 4.
									int pos = Integer.valueOf(value.value).intValue()/1000;
									statusRecvAudio.audioOutputLevel = String.valueOf(currentLevel[pos]);
								}
							}
							//根据googTrackId找到userid
							statusRecvAudio.userID=userIdTrackIdMap.get(statusRecvAudio.googTrackId);
							//得到userId和audioOutputLevel的map
							if (statusRecvAudio.userID != null) {
								audioReceivedLevel.put(statusRecvAudio.userID,statusRecvAudio.audioOutputLevel);
							}
						}
						if (statsReport.toString().contains("packetsSent")) {
							StatusAudio statusAudio = new StatusAudio();
							for (StatsReport.Value value : statsReport.values) {
								if (value.name.equals("audioInputLevel")) {
									int pos = Integer.valueOf(value.value).intValue()/1000;
									statusAudio.audioInputLevel = String.valueOf(currentLevel[pos]);
								}
							}
							// Each audio send report overwrites this, so the last one wins; a
							// report without audioInputLevel sets it to "0".
							audioInputLevel = statusAudio.audioInputLevel ;
						}
		            }
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		//总的接收的丢包率
		if(packetsRcv-packetsRcv_lastTime>=0 && packetsRcvLost-packetsRcvLost_lastTime>=0){
			if(packetsRcv-packetsRcv_lastTime==0)
			{
				packetRcvLossRate = 100;
			}else{
				packetRcvLossRate=(packetsRcvLost-packetsRcvLost_lastTime)*100/((packetsRcv-packetsRcv_lastTime)+(packetsRcvLost-packetsRcvLost_lastTime));
			}
		}
		packetsRcv_lastTime = packetsRcv;
		packetsRcvLost_lastTime = packetsRcvLost;
		//总的发送的丢包率
		if(packetsSent-packetsSent_lastTime>0 && packetsSendLost-packetsSendLost_lastTime>0){
			packetSendLossRate=(packetsSendLost-packetsSendLost_lastTime)*100/((packetsSent-packetsSent_lastTime)+(packetsSendLost-packetsSendLost_lastTime));
		}
		packetsSent_lastTime = packetsSent;
		packetsSendLost_lastTime = packetsSendLost;
		
		// Done after the loop so each user's merged bean is compared with that user's bean from
		// the previous poll.
		long videoRec = 0;
		for(Map.Entry<String, StatusBean> tempBeanRcv : statusReport.statusVideoRcvs.entrySet()){
			StatusBean statusBean = tempBeanRcv.getValue();
			StatusBean preStatusBean = preStatusReport.statusVideoRcvs.get(tempBeanRcv.getKey());
			statusBean.bitRate = calculateBitRate(statusBean,preStatusBean);
            statusBean.packetLostRate = calculateLossRate(statusBean,preStatusBean);
            videoRec +=statusBean.bitRate;
		}
		long audioRec = 0;
		for(Map.Entry<String, StatusBean> tempBeanRcv : statusReport.statusAudioRcvs.entrySet()){
			StatusBean statusBean = tempBeanRcv.getValue();
			StatusBean preStatusBean = preStatusReport.statusAudioRcvs.get(tempBeanRcv.getKey());
			// Audio receive bitrate gets the same AUDIO_BITRATE_PERCENT scaling as audio send.
			statusBean.bitRate = Double.valueOf(calculateBitRate(statusBean,preStatusBean)* BlinkContext.ConfigParameter.AUDIO_BITRATE_PERCENT).longValue();
            statusBean.packetLostRate = calculateLossRate(statusBean,preStatusBean);
            audioRec +=statusBean.bitRate;
		}
		statusReport.bitRateRcv = videoRec+audioRec;
		// An observer's report carries no send streams, and this stripped report also becomes the
		// next baseline.
		if(BlinkContext.ConfigParameter.isObserver){
			if(null != statusReport.statusAudioSend){
				statusReport.statusAudioSend = null;
			}
			if(null != statusReport.statusVideoSends){
				statusReport.statusVideoSends.clear();
			}
		}
		// The callback gets the object that becomes the next baseline, so changing it would alter
		// the next poll's differences.
		if (debugCallbacks != null) {
			debugCallbacks.onConnectionStats(statusReport);
		}
		preStatusReport = statusReport;
	}
			
	/**
	 * Receives each poll's complete StatusReport; registered through the static debugCallbacks
	 * field.
	 */
	public interface BlinkDebugCallbacks {
		/**
		 * 通信状态回调
		 */
        void onConnectionStats(StatusReport statusReport);
    }


}
