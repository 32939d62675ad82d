/*
 * Wraps one native peer connection to a single remote user: it builds the connection from
 * BlinkContext settings, attaches the local stream unless the user is an observer, and runs the
 * offer/answer exchange. Each local or remote SDP is rewritten by preferCodec before it is
 * applied, and each local one reaches the peer through events.onLocalDescription. Remote ICE
 * candidates wait in a queue until the right description has been set. Then they are drained. An
 * ICE disconnect starts a timer that sends restart offers and later rejoins the channel. Added
 * remote streams fill the shared track-to-user map, which a stats timer passes to
 * StatusReportParser once a second.
 */
package com.taldato.bailingvideo.engine.connection;

import android.text.TextUtils;

import com.taldato.bailingvideo.BlinkEngine;
import com.taldato.bailingvideo.engine.binstack.json.module.StatusReportParser;
import com.taldato.bailingvideo.engine.binstack.util.BlinkUtils;
import com.taldato.bailingvideo.engine.binstack.util.FinLog;
import com.taldato.bailingvideo.engine.binstack.util.LooperExecutor;
import com.taldato.bailingvideo.engine.context.BlinkContext;
import com.taldato.bailingvideo.engine.view.BlinkVideoViewManager;
import com.blink.AudioTrack;
import com.blink.BlinkConnection;
import com.blink.BlinkConnectionFactory;
import com.blink.DataChannel;
import com.blink.IceCandidate;
import com.blink.Logging;
import com.blink.MediaConstraints;
import com.blink.MediaStream;
import com.blink.RtpReceiver;
import com.blink.SdpObserver;
import com.blink.SessionDescription;
import com.blink.StatsObserver;
import com.blink.StatsReport;
import com.blink.VideoTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlinkConnectionClient {
	/**
	 * This map is shared by every client. Keys are audio and video track ids, and values are
	 * stream labels, which are used as user ids. The stats parser reads it on the stats timer's
	 * thread while streams come and go on others, so it is synchronized.
	 */
	public  static Map<String ,String> userIdTrackIdMap = Collections.synchronizedMap(new HashMap<String,String>());
    private static final String TAG = "BlinkConnectionClient";
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";
   
    private BlinkConnectionEvents events;
    
    /**
     * Receives every connection callback: candidates, ICE state, and added or removed streams.
     */
    private final PCObserver pcObserver = new PCObserver();
    /**
     * The two SDP observers differ only in the isSetLocal flag, which onSetSuccess uses to tell
     * which description was just applied.
     */
    private final SDPObserver localSdpObserver = new SDPObserver(true);
    private final SDPObserver remoteSdpObserver = new SDPObserver(false);

    private LooperExecutor executor;
    private BlinkConnectionFactory factory;
    private BlinkConnection blinkConnection;
    private MediaConstraints sdpMediaConstraints;
    private MediaStream mediaStream , mediaStreamTiny;
    /**
     * While non-null, incoming remote candidates are buffered here; drainCandidates applies them
     * and sets it to null, after which candidates go straight to the connection.
     */
    private LinkedList<IceCandidate> queuedRemoteCandidates;
    private boolean isError;
    private boolean isInitiator;
    /**
     * Last rewritten local description; createOffer sends it again while an offer is still
     * pending.
     */
    SessionDescription localSdp;
    
    public String userID;
    /**
     * SENDING runs from the moment a local offer is set and handed out until setRemoteDescription
     * applies a description; DONE otherwise, and at start.
     */
    enum OfferStatus {SENDING , DONE  }
    private OfferStatus offerStatus = OfferStatus.DONE;

	/**
	 * Passed as the type to createOffer by changeToObserverOrNormal; only a type of 2 can add the
	 * tiny stream.
	 */
	public long streamtype;
    
    /**
     * Builds the connection immediately; mediaStreamTiny is kept only when
     * BlinkUtils.isMediaStreamTiny is set, otherwise it stays null and close skips it.
     */
    BlinkConnectionClient(String userID , final BlinkConnectionEvents events , final LooperExecutor executor ,
    		BlinkConnectionFactory factory , MediaStream mediaStream , MediaStream mediaStreamTiny) {
        this.userID = userID ; 
        this.events = events;
        this.executor = executor ;
        this.factory = factory ; 
        this.mediaStream = mediaStream;
        if(BlinkUtils.isMediaStreamTiny) {
        	this.mediaStreamTiny = mediaStreamTiny;
        }
        this.createBlinkConnectionInternal();
    }
    
    private void createBlinkConnectionInternal() {
        if (factory == null || isError) {
            FinLog.e(TAG, "BlinkConnectionFactory is not created");
            return;
        }
        
        FinLog.d(TAG, "Create blink connection.");
        // A fresh queue per connection, so candidates that arrive before any SDP has been applied
        // are held rather than added early.
        queuedRemoteCandidates = new LinkedList<IceCandidate>();
        MediaConstraints pcConstraints = new MediaConstraints();
        // The constraint value is the string form of the isSRTP boolean, "true" or "false".
        pcConstraints.optional.add(
                new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, String.valueOf(BlinkContext.ConfigParameter.isSRTP)));
        FinLog.d(TAG , "DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT= "+String.valueOf(BlinkContext.ConfigParameter.isSRTP));


        List<BlinkConnection.IceServer> iceServers = new ArrayList<BlinkConnection.IceServer>();

		 // A TURN server is configured only in P2P mode; in every other mode the list stays empty.
		 if(BlinkContext.ConfigParameter.CONNECTION_MODE_P2P.equals(BlinkContext.ConfigParameter.connectionMode)) {
			 iceServers.add(new BlinkConnection.IceServer("turn:turn.example:3478?transport=udp","YOUR_TURN_USERNAME","YOUR_TURN_PASSWORD"));
		 }

        BlinkConnection.RTCConfiguration rtcConfig = new BlinkConnection.RTCConfiguration(iceServers);
        rtcConfig.tcpCandidatePolicy = BlinkConnection.TcpCandidatePolicy.ENABLED;
        rtcConfig.bundlePolicy = BlinkConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = BlinkConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = BlinkConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.keyType = BlinkConnection.KeyType.ECDSA;
        // A non-empty encryption file path selects file-based XOR encryption on the connection;
        // otherwise external encryption is switched off in the config.
        if(!TextUtils.isEmpty(BlinkContext.ConfigParameter.encryptFilePath)){
        	FinLog.d(TAG,"使用外部加密文件进行加密！");
        	rtcConfig.encryptFilePath = BlinkContext.ConfigParameter.encryptFilePath;
			rtcConfig.externalEncryptType = BlinkConnection.ExternalEncryptType.ExternalEncryptFileXor;    	
		}else{
			rtcConfig.externalEncryptType = BlinkConnection.ExternalEncryptType.ExternalEncryptNone;
		}
        blinkConnection = factory.createBlinkConnection(rtcConfig, pcConstraints, pcObserver);
        // The connection acts as the answering side until createOffer sets this flag.
        isInitiator = false;

        // This flag is set on the factory, which other connections built from the same factory
        // also use.
        if(BlinkContext.ConfigParameter.enableExternalEncrypt) {
        	factory.setExternalEncrypt(true);
        } else {
        	factory.setExternalEncrypt(false);
        }
        Logging.enableTracing("logcat:", EnumSet.of(Logging.TraceLevel.TRACE_DEFAULT));
        FinLog.d(TAG, "blink connection created."+blinkConnection);

		// observer模式下不推mediastream
		if (BlinkContext.ConfigParameter.userType == BlinkEngine.UserType.Blink_User_Observer) {
			FinLog.i(TAG, "处于观察者模式，不传递本地视频流");
			return;
		}

		blinkConnection.addStream(mediaStream);
    }
    
    /**
     * Synchronized so two threads cannot dispose the same connection at once.
     */
    public synchronized void close(){
    	closeInternal();
    }
    
    private boolean isClosing = false;
    private Timer timer;
    private void closeInternal() {
        // The isClosing flag stops a nested call on the same thread from running the teardown a
        // second time.
        if (isClosing) {
            return;
        }
        
        isClosing = true;
        // The ICE restart timer is stopped first, so it cannot fire a restart offer while the
        // connection is being torn down.
        exitScheduleIce();
        if (blinkConnection != null) {
        	if (timer != null) {
        		// The stats timer is cancelled, but the field stays non-null, so getStats will not
        		// start a new one for this client.
        		timer.cancel();
        	}
            FinLog.d(TAG, "trying to close blink connetion: " + blinkConnection.getClass().toString());
            if(mediaStream != null) {
            	blinkConnection.removeStream(mediaStream);
            }
            if(mediaStreamTiny != null && BlinkUtils.isMediaStreamTiny) {
            	blinkConnection.removeStream(mediaStreamTiny);
            }
            blinkConnection.dispose();
            blinkConnection = null;
            FinLog.d(TAG, "blink connection closed.");
        }
        // The closed event is sent even when the connection was already null.
        events.onBlinkConnectionClosed(userID);
        isClosing = false;
    }
    
    /**
     * Starts at most one stats timer per client: the first tick comes after 1000 ms, then one
     * every 1000 ms on the timer's own thread, and results go to statsObserver.
     */
    private void getStats() {
        if(timer != null) {
        	return;
        }
    		if (blinkConnection == null || isError) {
    			return;
    		}
    		timer = new Timer();
    		timer.schedule(new TimerTask() {
    			@Override
				public void run() {
    					// Read once: close() may clear the field while this tick runs.
    					BlinkConnection connection = blinkConnection;
    					if (connection == null) {
    						return;
    					}
    					boolean success = connection.getStats(statsObserver, null);
    					if (!success) {
    						FinLog.e(TAG, "getStats() returns false!");
    					}
    			}
    		}, 1000, 1000);

    }

	/**
	 * One parser per client; each report is given the shared map so that track ids can be resolved
	 * to user ids.
	 */
	StatusReportParser statusReportParser = new StatusReportParser();
    private StatsObserver statsObserver = new StatsObserver() {

		@Override
		public void onComplete(StatsReport[] reports) {

				statusReportParser.parse(reports, BlinkConnectionClient.userIdTrackIdMap);
		}
	};
    /**
     * Builds a new constraint set on every call (also kept in the field). It asks to receive both
     * audio and video and sets IceRestart to "true" or "false" from the argument.
     */
    private MediaConstraints getSdpMediaConstraints(boolean isIceRestart) {
    	sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        if(isIceRestart) {
        	sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        } else {
        	sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "false"));
        }
        return sdpMediaConstraints;
    }
    
    /**
     * Switches the global user type, which every client reads, and adds or removes the stream
     * passed in, not the field. If the user is already in the target mode it returns before
     * sending an offer; otherwise it sends an ICE-restart offer with streamtype.
     */
    public void changeToObserverOrNormal(boolean isToObserver , MediaStream mediaStream) {
    	if(isToObserver) {
    		if (BlinkContext.ConfigParameter.userType == BlinkEngine.UserType.Blink_User_Observer) {
    			return;
    		}

    		BlinkContext.ConfigParameter.userType = BlinkEngine.UserType.Blink_User_Observer;
    		blinkConnection.removeStream(mediaStream);
    	} else {
    		if (BlinkContext.ConfigParameter.userType == BlinkEngine.UserType.Blink_User_Normal) {
    			return;
    		}

			BlinkContext.ConfigParameter.userType = BlinkEngine.UserType.Blink_User_Normal;
    		blinkConnection.addStream(mediaStream);
    	}
    	//connector re-sendOffer
    	createOffer(true, streamtype);
    }

	public void createOffer(boolean restartIce, long type){
    
        if (blinkConnection == null || isError) {
            return;
        }
        // While an offer is pending, the stored localSdp is handed out again instead of creating a
        // new one; no new negotiation starts until a remote description is set.
        if (offerStatus == OfferStatus.SENDING) {
        	FinLog.e(TAG, "已经创建过Offer，本次不创建，再次发送！");
        	events.onLocalDescription(userID ,localSdp);
        	return;
        }
        FinLog.d(TAG, " Create OFFER");
        
        // The tiny stream is added only when all of these hold: tiny streams are enabled, type is
        // 2, the user is not an observer, and the connection does not already hold it.
        if(BlinkUtils.isMediaStreamTiny) {
        	if(type == 2L) {
        		if(BlinkContext.ConfigParameter.userType != BlinkEngine.UserType.Blink_User_Observer) {
        			if(!blinkConnection.containsStream(mediaStreamTiny)) {
        				blinkConnection.addStream(mediaStreamTiny);
        			}
        		}
        	}
        }
        
        // Marks this side as offerer so onSetSuccess treats the coming local set as an offer to
        // send.
        isInitiator = true;
        blinkConnection.createOffer(localSdpObserver , getSdpMediaConstraints(restartIce));
        
      }
    
    /**
     * Answer-side counterpart of createOffer; it never restarts ICE and clears isInitiator, so
     * onSetSuccess sends the answer and then drains the queued candidates.
     */
    public void createAnswer(){
    	
    	  if (blinkConnection == null || isError) {
    		  return;
    	  }
    	  FinLog.d(TAG, " create ANSWER");
	      isInitiator = false;
	      blinkConnection.createAnswer(localSdpObserver, getSdpMediaConstraints(false));
    }
    
    /**
     * Runs on the executor. The candidate is queued while queuedRemoteCandidates exists and
     * applied directly once it has been drained.
     */
    public void addRemoteIceCandidate(final IceCandidate candidate){

    	executor.execute(new Runnable() {
    		@Override
    		public void run() {
        		if (blinkConnection == null || isError) {
        			return;
        		}
        		if (queuedRemoteCandidates != null) {
        			queuedRemoteCandidates.add(candidate);
        		} else {
        			blinkConnection.addIceCandidate(candidate);
        		}
    		}
    	});
    }
    
    public void removeRemoteIceCandidates(final IceCandidate[] candidates){

    	executor.execute(new Runnable() {
    		@Override
    		public void run() {
        		if (blinkConnection == null || isError) {
        			return;
        		}
        		// The queue is drained before the removal, so candidates that are still waiting
        		// are added first and can then be removed.
        		drainCandidates();
        		blinkConnection.removeIceCandidates(candidates);
    		}
    	});
    }
    
    /**
     * Screens out descriptions that do not fit the offer state. An ANSWER that arrives when no
     * offer is pending (DONE) is dropped. An OFFER that arrives while our own offer is pending
     * (SENDING) is also dropped, so the local offer wins the collision.
     */
    public void setRemoteDescription(final SessionDescription sdp){

    	if (blinkConnection == null || isError) {
    		FinLog.e(TAG, "blinkConnection == null，放弃本次设置");
    		return;
    	}else if (offerStatus == OfferStatus.DONE && sdp.type == SessionDescription.Type.ANSWER) {
    		FinLog.e(TAG, "已经设置过一次SDP，放弃本次设置");
    		return;
    	} else if (offerStatus == OfferStatus.SENDING && sdp.type == SessionDescription.Type.OFFER) {
    		FinLog.e(TAG, "有未发送的OFFER SDP，放弃本次设置");
    		return;
    	}
    	String sdpDescription = sdp.description;
    	// True only for the first remote description on this connection; only then does
    	// preferCodec add a start bitrate.
    	boolean firstSetRemoteSDPAtCallComes = (blinkConnection.getRemoteDescription() == null);
    	sdpDescription = preferCodec(
    			sdpDescription, BlinkContext.ConfigParameter.connectionCodecs , 
    			false , firstSetRemoteSDPAtCallComes);
    	
    	FinLog.d(TAG, "Set remote SDP:" + sdp.type + "\n" + sdpDescription);
    	
    	SessionDescription sdpRemote = new SessionDescription(sdp.type, sdpDescription);
    	blinkConnection.setRemoteDescription(remoteSdpObserver, sdpRemote);
    	// The state becomes DONE as soon as the set is requested, before remoteSdpObserver reports
    	// whether it worked.
    	offerStatus = OfferStatus.DONE;
    }
    
    
    
    /**
     * The error is always logged, but the event is raised only while isError is false.
     */
    private void reportError(final String errorMessage) {
    	FinLog.e(TAG, "blink connection error: " + errorMessage);
    	if (!isError) {
    		events.onBlinkConnectionError(userID , errorMessage);
    	}
    }
    
    // Moves the codec's payload type to the front of the m-line, adds bitrate attributes
    // and drops extmap:5 lines.
    private String preferCodec(String sdpDescription , String codec , boolean isAudio , boolean firstSetRemoteSDPAtCallComes) {
    	// SDP using bare "\n" separators splits into a single element here. It is then re-split on
    	// "\n" and joined with "\r\n", so "v=0\no=x" becomes the lines "v=0" and "o=x".
    	String[] lines = sdpDescription.split("\r\n");
		if(lines.length == 1){
			String[] serverLines = sdpDescription.split("\n");
			if(serverLines.length > 0){
				StringBuilder newSdpDescription = new StringBuilder();
				for (String line : serverLines) {
			        newSdpDescription.append(line).append("\r\n");
			     }
			     sdpDescription = newSdpDescription.toString();
			     lines = sdpDescription.split("\r\n");
			}
		}
    	int mLineIndex = -1;
    	String codecRtpMap = null;
    	// Matches a whole rtpmap line for the codec. For example, codec "H264" matches
    	// "a=rtpmap:100 H264/90000", and group 1 is "100".
    	String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
    	Pattern codecPattern = Pattern.compile(regex);
    	String mediaDescription = "m=video ";
    	if(isAudio) {
    		mediaDescription = "m=audio ";
    	}
		String candidateDescription = "a=candidate";
		String bitRateFormatStringMin = "\r\na=fmtp:%s x-google-min-bitrate=%d;";
		String bitRateFormatStringMax = "\r\nb=AS:%d";
		String startBitRateFormatString = "x-google-start-bitrate=%d";
		String mVideoTag = "a=mid:video";
    	// mLineIndex ends on the last matching m= line. Because of the continue, the m= line
    	// itself skips the other rewrites.
    	for(int i = 0; i < lines.length ; i++) {
    		if(lines[i].startsWith(mediaDescription)) {
    			mLineIndex = i;
    			continue;
    		}

    		// A new "b=AS:<maxRate>" line is put after the video mid line by appending an embedded
    		// CRLF; the final join keeps it as its own line.
    		if(lines[i].startsWith(mVideoTag)){
    			lines[i] = lines[i] + String.format(bitRateFormatStringMax , BlinkContext.ConfigParameter.maxRate);
			}

			if(lines[i].startsWith(candidateDescription)) {
				FinLog.d(TAG, lines[i]);
			}

			// Any line containing extmap:5 is blanked; the rebuild loops skip empty lines, so it
			// disappears from the output.
			if(lines[i].contains("extmap:5")){
				lines[i] = "";
			}
    		Matcher codecMatcher = codecPattern.matcher(lines[i]);
    		// Only the first matching rtpmap is used. With payload 100, minRate 300 and maxRate
    		// 1000, on a first remote set it gains "\r\na=fmtp:100
    		// x-google-min-bitrate=300;x-google-start-bitrate=650", since 650 is (300+1000)/2.
    		if(codecMatcher.matches() && codecRtpMap == null) {
    			codecRtpMap = codecMatcher.group(1);
				bitRateFormatStringMin = String.format(bitRateFormatStringMin , codecRtpMap , BlinkContext.ConfigParameter.minRate);
    			StringBuffer stringBuffer = new StringBuffer(bitRateFormatStringMin);
    			if(firstSetRemoteSDPAtCallComes) {
    				int newRate = (BlinkContext.ConfigParameter.minRate + BlinkContext.ConfigParameter.maxRate)/2;
    				startBitRateFormatString = String.format(startBitRateFormatString , newRate);
    				stringBuffer.append(startBitRateFormatString);
    			}
    			lines[i] = lines[i] + stringBuffer.toString();
    		}
    	}
    	// Even when the codec cannot be preferred, the returned SDP keeps the bitrate lines and
    	// has the blank lines removed.
    	if(mLineIndex == -1 || codecRtpMap == null) {
    		StringBuilder newSdpDescription = new StringBuilder();
		    for (String line : lines) {
		      if(!TextUtils.isEmpty(line)) {
		    	  newSdpDescription.append(line).append("\r\n");
		      }
		    }
		    sdpDescription = newSdpDescription.toString();
    	}
    	if(mLineIndex == -1) {
    		FinLog.w(TAG, "No " + mediaDescription + " line, so can't prefer " + codec);
    		return sdpDescription;
    	}
    	if(codecRtpMap == null) {
    		FinLog.w(TAG, "No rtpmap for " + codec);
    		return sdpDescription;
    	}
    	FinLog.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap + ", prefer at " + lines[mLineIndex]);
    	String[] origMLineParts = lines[mLineIndex].split(" ");
    	// An m-line needs a media, port and protocol field plus at least one payload. The chosen
    	// payload is moved to the front, so "m=video 9 UDP/TLS/RTP/SAVPF 96 97 100" becomes
    	// "m=video 9 UDP/TLS/RTP/SAVPF 100 96 97".
    	if(origMLineParts.length > 3) {
    		StringBuilder newMLine = new StringBuilder();
    		int origPartIndex = 0;
    		newMLine.append(origMLineParts[origPartIndex++]).append(" ");
    		newMLine.append(origMLineParts[origPartIndex++]).append(" ");
    		newMLine.append(origMLineParts[origPartIndex++]).append(" ");
    		newMLine.append(codecRtpMap);
    		for(; origPartIndex < origMLineParts.length; origPartIndex++) {
    			if(!origMLineParts[origPartIndex].equals(codecRtpMap)) {
    				newMLine.append(" ").append(origMLineParts[origPartIndex]);
    			}
    		}
    		lines[mLineIndex] = newMLine.toString();
    		FinLog.d(TAG, "Change media description: " + lines[mLineIndex]);
    	}else {
    		FinLog.e(TAG, "Wrong SDP media description format: " + lines[mLineIndex]);
    	}
    	StringBuilder newSdpDescription = new StringBuilder();
    	for(String line : lines) {
    		if(!TextUtils.isEmpty(line)){
    			newSdpDescription.append(line).append("\r\n");
    		}
    	}
    	return newSdpDescription.toString();
    }

    
    /**
     * Applies the buffered candidates once and then sets the queue to null, so a second call does
     * nothing and later candidates go in directly.
     */
    private void drainCandidates() {
        if (queuedRemoteCandidates != null) {
            FinLog.d(TAG, "Add " + queuedRemoteCandidates.size() + " remote candidates");
            for (IceCandidate candidate : queuedRemoteCandidates) {
            	blinkConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }
    
    private Timer IceTimer = null;
    /**
     * Restart schedule: the first tick comes after 1000 ms, then one every 10 s. Ticks at about 1,
     * 11 and 21 s send ICE-restart offers of type 1. The fourth tick cancels the timer, resets the
     * count, disconnects signalling and rejoins the channel.
     */
    private final static long ICE_CONNECT_PERIOD = 10*1000 ;
    private int IceConnectTimes = 0;
    private void startScheduleIce() {
    	try {
			// Any timer that is already running is cancelled first, so only one restart schedule
			// exists at a time.
			if(IceTimer != null){
				exitScheduleIce();
			}	
			IceTimer = new Timer();
			IceTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(IceConnectTimes < 3){
						createOffer(true, 1L);
						IceConnectTimes ++;
					} else {
						exitScheduleIce();
						IceConnectTimes = 0;
						BlinkContext.getInstance().getSignalManager().disConnect();
						BlinkContext.getInstance().getSignalManager().reJoinChannel();
					}
				}
			}, 1000,ICE_CONNECT_PERIOD);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private void exitScheduleIce() {
    	if(IceTimer == null) {
    		return;
    	}
    	IceTimer.cancel();
    	IceTimer= null;
    }
    
    /**
     * Candidate events are passed on through the executor together with this client's userID.
     */
    private class PCObserver implements BlinkConnection.Observer{
		@Override
		public void onIceCandidate(final IceCandidate candidate) {
				executor.execute(new Runnable() {
					 @Override
					 public void run() {
					    	events.onIceCandidate(userID , candidate);
					 }
				});
		}

		@Override
		public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
	        executor.execute(new Runnable() {
	          @Override
	          public void run() {
	            events.onIceCandidatesRemoved(userID , candidates);
	          }
	        });
		}
		
		@Override
		public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams){

		}
		@Override
		public void onSignalingChange(BlinkConnection.SignalingState newState) {
	        FinLog.d(TAG, "SignalingState: " + newState);
		}

		@Override
		public void onIceConnectionChange(BlinkConnection.IceConnectionState newState) {
		    FinLog.e(TAG, "IceConnectionState: " + newState);
		    // CONNECTED stops the restart timer and DISCONNECTED starts it.
		    if (newState == BlinkConnection.IceConnectionState.CONNECTED) {
		       exitScheduleIce();
		    } else if (newState == BlinkConnection.IceConnectionState.DISCONNECTED) {
		    	startScheduleIce();
		    } else if (newState == BlinkConnection.IceConnectionState.FAILED) {
		    }
		    
		}

		@Override
		public void onIceGatheringChange(BlinkConnection.IceGatheringState newState) {
		    FinLog.d(TAG, "IceGatheringState: " + newState);
		}

		@Override
		public void onIceConnectionReceivingChange(boolean receiving) {
			FinLog.d(TAG, "IceConnectionReceiving changed to " + receiving);
		}

		@Override
		public void onAddStream(final MediaStream stream) {
		    // Runs on the main thread, and does nothing once the connection has been closed.
		    executor.executeInMainThread(new Runnable() {
				  @Override
				  public void run() {
					    if(blinkConnection == null || isError) {
					    	return;
					    }
					    // Streams with more than one audio or video track, or labelled "default",
					    // are rejected, because the label is used as the remote user id.
					    if(stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1 || "default".equals(stream.label())) {
					    	reportError("Weird-looking stream: " + stream);
					    	return;
					    }
					    // The first accepted stream starts the stats timer; later calls return at
					    // once because the timer already exists.
					    getStats();
					    String userId = stream.label();
						if(stream.audioTracks.size() == 1) {
							AudioTrack audioTrack = stream.audioTracks.get(0);
							String audioTrackId = audioTrack.id();
							// Mapping track ids to the user lets the stats parser tie each report
							// to a user.
							BlinkConnectionClient.userIdTrackIdMap.put(audioTrackId, userId);
						}
						FinLog.d(TAG , "onAddStream!!  userid == " + userId);
						if(BlinkContext.getInstance()!=null  &&  BlinkContext.getInstance().getAudioVideoClient()!=null){
							BlinkContext.getInstance().getAudioVideoClient().addConnectedUserId(userId);
						}
					    
						events.onIceConnected(userId);
					    // A single video track is recorded in the map and passed to the view
					    // manager under the stream's user id.
					    if (stream.videoTracks.size() ==1) {
					    	VideoTrack videoTrack = stream.videoTracks.get(0);
					    	BlinkConnectionClient.userIdTrackIdMap.put(videoTrack.id(), userId);
						   FinLog.d(TAG, "onAddStream!!  videoTrack == " + videoTrack);
						   BlinkVideoViewManager.getInstance().setVideoTrack(userId , videoTrack);
					    }
				      }
				});
		}

		@Override
		public void onRemoveStream(final MediaStream stream) {
			// Only the first audio track and the first video track are removed from the shared
			// map, matching the single tracks stored in onAddStream.
			if(stream.audioTracks.size() != 0) {
				String audioTrackId = stream.audioTracks.get(0).id();
				BlinkConnectionClient.userIdTrackIdMap.remove(audioTrackId);
			}
			if(stream.videoTracks.size() != 0) {
				String videoTrackId = stream.videoTracks.get(0).id();
				BlinkConnectionClient.userIdTrackIdMap.remove(videoTrackId);
			}
			final String removedUserId = stream.label();
			FinLog.d(TAG , "onRemoveStream -- userId == " + removedUserId);
			if(BlinkContext.getInstance().getAudioVideoClient() != null) {
				BlinkContext.getInstance().getAudioVideoClient().removeConnectedUserId(removedUserId);
			}
			if(BlinkEngine.getInstance().getBlinkEngineEventHandler() != null) {
				// The notification is sent on the main thread, and only when an engine event
				// handler is registered.
				executor.executeInMainThread(new Runnable() {
					@Override
					public void run() {
						BlinkEngine.getInstance().getBlinkEngineEventHandler().OnNotifyUserVideoDestroyed(removedUserId);
					}
				});
			}
		}

		@Override
		public void onDataChannel(DataChannel dc) {
			// Any data channel from the remote side is reported as a connection error.
			reportError("AppRTC doesn't use data channels, but got: " + dc.label() + " anyway!");
		}

		@Override
		public void onRenegotiationNeeded() {
		}
	}

    private class SDPObserver implements SdpObserver {

    	private boolean isSetLocal = false;
    	
    	public SDPObserver(boolean isSetLocal) {
    		this.isSetLocal = isSetLocal;
    	}
    	
		@Override
		public void onCreateSuccess(final SessionDescription origSdp) {
		    String sdpDescription = origSdp.description;
		    if (!BlinkContext.ConfigParameter.isAudioOnly) {
		    	boolean firstSetRemoteSDPAtCallComes = (blinkConnection != null && blinkConnection.getRemoteDescription() == null);
		        sdpDescription = preferCodec(sdpDescription,BlinkContext.ConfigParameter.connectionCodecs, false ,firstSetRemoteSDPAtCallComes);
		    }
		    localSdp = new SessionDescription(origSdp.type, sdpDescription);
		    
	        if (blinkConnection != null && !isError) {
	        	FinLog.d(TAG, "Set local SDP from " + localSdp.type + "\n" + localSdp.description);
	        	blinkConnection.setLocalDescription(localSdpObserver, localSdp);
	      }
		}

		@Override
		public void onSetSuccess() {
		    if (blinkConnection == null || isError) {
		    	return;
		    }
		    if (isInitiator) {
		    	// For offering peer connection we first create offer and set
		        // local SDP, then after receiving answer set remote SDP.
		        if (isSetLocal) {
		        	FinLog.d(TAG, "Local SDP set succesfully");
		        	events.onLocalDescription(userID, localSdp);
		        	offerStatus = OfferStatus.SENDING;
		        } else {
		        	FinLog.d(TAG, "Remote SDP set succesfully");
		        	drainCandidates();
		        }
		    } else {
		    	if (isSetLocal) {
		        	FinLog.d(TAG, "Local SDP set succesfully");
		        	events.onLocalDescription(userID, localSdp);
		        	drainCandidates();
		        } else {
		        	FinLog.d(TAG, "Remote SDP set succesfully");
		        }
		    }
		}

		@Override
		public void onCreateFailure(final String error) {
			reportError("createSDP error: " + error);
		}

		@Override
		public void onSetFailure(final String error) {
			reportError("setSDP error: " + error);
		}
	}

}
