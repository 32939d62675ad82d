/*
 * Holds the process-wide engine state and routes events between the signalling layer, the media
 * connections and the application's handlers. One eagerly created instance owns the signal and
 * sniffer managers, the broadcast helper and the current AudioVideoClient, while ConfigParameter
 * keeps shared settings as mutable statics. Server events enter through signalEvents. It either
 * drives the client's per-user connections for offers, answers and ICE, or posts notices to the
 * main thread for BlinkEngine's handlers. Locally produced SDP and ICE come back through
 * blinkConnectionEvents and go out through the signal manager. initial(context) must run first,
 * and initialAudioVideoClient must run before peer events can reach any connection.
 */
package com.taldato.bailingvideo.engine.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.taldato.bailingvideo.BlinkEngine;
import com.taldato.bailingvideo.BlinkEngine.BlinkActionType;
import com.taldato.bailingvideo.BlinkEngine.BlinkAnswerType;
import com.taldato.bailingvideo.BlinkEngine.BlinkConnectionMode;
import com.taldato.bailingvideo.BlinkEngine.BlinkDeviceType;
import com.taldato.bailingvideo.BlinkEngine.BlinkVideoProfile;
import com.taldato.bailingvideo.BlinkEngine.UserType;
import com.taldato.bailingvideo.engine.binstack.util.BlinkSessionManager;
import com.taldato.bailingvideo.engine.binstack.util.FinLog;
import com.taldato.bailingvideo.engine.binstack.util.LooperExecutor;
import com.taldato.bailingvideo.engine.binstack.util.UserState;
import com.taldato.bailingvideo.engine.broadcast.DataBroadcast;
import com.taldato.bailingvideo.engine.connection.AudioVideoClient;
import com.taldato.bailingvideo.engine.connection.AudioVideoClientP2P;
import com.taldato.bailingvideo.engine.connection.AudioVideoClientRelay;
import com.taldato.bailingvideo.engine.connection.BlinkConnectionClient;
import com.taldato.bailingvideo.engine.connection.BlinkConnectionEvents;
import com.taldato.bailingvideo.engine.context.receiver.NetworkReceiver;
import com.taldato.bailingvideo.engine.signal.SignalEvents;
import com.taldato.bailingvideo.engine.signal.SignalSnifferManager;
import com.taldato.bailingvideo.engine.signal.SignalTransferManager;
import com.taldato.bailingvideo.engine.view.BlinkVideoViewManager;
import com.blink.IceCandidate;
import com.blink.SessionDescription;
import com.blink.StatsReport;

import java.util.UUID;

/**
 * One instance exists per process, built during class initialisation by the static field below.
 * Its instance fields (the executor and both listener objects) are set before initial() runs, so
 * initial() can hand signalEvents to the signal manager.
 */
public class BlinkContext {

	/**
	 * Settings kept as mutable statics and shared by the whole process. initialAudioVideoClient
	 * reads connectionMode and onNotifyChannelAnswer compares against userID, so both must be set
	 * before those run to take effect.
	 */
	public static class ConfigParameter {
		/* 连接方式，P2P或Relay */
		public static final String CONNECTION_MODE_P2P = "0";
		/**
		 * initialAudioVideoClient tests connectionMode with startsWith against this value. Any
		 * mode string beginning with "1" selects the relay client, and every other string,
		 * including "0", selects P2P.
		 */
		public static final String CONNECTION_MODE_RELAY = "1";
		public static final String CONNECTION_VIDEO_CODECS_VP8 = "VP8";
		public static final String CONNECTION_VIDEO_CODECS_VP9 = "VP9";
		public static final String CONNECTION_VIDEO_CODECS_H264 = "H264";
		public static final int TALK_TYPE_AUDIO = 0;
		public static final int TALK_TYPE_VIDEO = 1;
		
		public static double AUDIO_BITRATE_PERCENT = 0.8;

		public static int minRate = 50;
		public static int maxRate = 600;
        public static boolean isAudioOnly =false;
        public static boolean hasMediaId = false;
        public static boolean enableSendLostReport = false;

	    /* 视频分辨率 */
		public static int videoWidth = BlinkVideoProfile.BLINK_VIDEO_PROFILE_480P_15f_1.getVideoWidth();
		/**
		 * Height and frame rate default to the same profile as the width above, but each is a
		 * separate mutable static, so changing one does not change the others.
		 */
		public static int videoHeight = BlinkVideoProfile.BLINK_VIDEO_PROFILE_480P_15f_1.getVideoHeight();
		public static int videoFps = BlinkVideoProfile.BLINK_VIDEO_PROFILE_480P_15f_1.getVideoFps();

		public static BlinkEngine.UserType userType =  BlinkEngine.UserType.Blink_User_Normal;

		/* 默认连接使用的Codecs */
		public static String connectionCodecs = ConfigParameter.CONNECTION_VIDEO_CODECS_H264;
		/* 默认的连接模式 */
		public static String connectionMode = ConfigParameter.CONNECTION_MODE_RELAY;
		
        /* 是否使用美颜 */
		public static boolean isBeautyFilterUsed = false;
		
		/* 是否使用SRTP */
		public static boolean isSRTP = false;
		
		/* 自己的参与者ID */
		public static String userID;
		
		/* 本房间内是否已经有白板 */
		public static boolean isWhiteBoardExist = false;
		
		/* 本地是否为旁听用户 */
		public static boolean isObserver = false;

		/* 连接方式 */
		public static BlinkConnectionMode blinkConnectionMode = BlinkConnectionMode.QUIC;


		/* 加密文件地址 */
		public static String encryptFilePath = "";

		/* 是否启用外部加密 */
		public static boolean enableExternalEncrypt = false;
	}

    public static class MediaStreamTypeMode {
	    public String uid;
	    public  String  flowType;
    }

	public final static String BLINK_UUID = "blink_uuid";
	public final static String BLINK_CONFIG_VERSION = "blink_config_version";
	public final static String BLINK_CONFIG_PROFILE = "blink_config_profile";

	/**
	 * Set only by initial() and null before that; initialAudioVideoClient and
	 * registerServiceReceiver both depend on it being set.
	 */
	public static Context appContext;

	public static Context getContext() {
		return appContext;
	}

	private static final BlinkContext instance = new BlinkContext();

	/**
	 * Created in initial() with this object's signalEvents and executor, so messages from the
	 * signalling layer come back to the listener below. getSignalManager returns null until then,
	 * and the callers in this class check for that.
	 */
	private static SignalTransferManager mSignalManager;
	private static SignalSnifferManager mSignalSnifferManager;

	private DataBroadcast mBroadcast;

	private BlinkContext() {
	}

	public static BlinkContext getInstance() {
		return instance;
	}

	private static Handler handler = new Handler();
	/**
	 * One executor shared by the signal manager, every audio/video client built here, and the
	 * main-thread posts made by signalEvents.
	 */
	private LooperExecutor looperExecutor = new LooperExecutor();

	/**
	 * Order matters here. The context is stored first, the broadcast helper exists before the
	 * local receiver is registered, and BlinkSessionManager.init runs before initUUID reads from
	 * it.
	 */
	public void initial(Context context) {
		appContext = context;

		mSignalManager = new SignalTransferManager(signalEvents, looperExecutor);
		mSignalSnifferManager = new SignalSnifferManager();
		mBroadcast = new DataBroadcast(context);
		BlinkSessionManager.init(context);
		
		/* 获取本地UUID*/
		initUUID();
		
		/* 注册本地广播 */
		registerLocalBroadcastReceiver();
		
		/* 注册网络监听广播 */
		registerServiceReceiver();
	}

	/**
	 * Creates the sniffer manager on demand when initial() has not made one yet, then starts its
	 * server connection. Because it is static, it can be posted without going through the
	 * instance.
	 */
	public static Runnable snifferTestRunnable = new Runnable() {
		@Override
		public void run() {
			if (null == mSignalSnifferManager) {
				mSignalSnifferManager = new SignalSnifferManager();
			}
			mSignalSnifferManager.doConnectSnifferServer();

		}
	};
	
	/**
	 * UUID存储
	 */
	private void initUUID() {
		// An id is created only when none is stored, so it stays the same across launches for as
		// long as the stored value survives. Each hyphen becomes "0", which keeps the 36-character
		// length of the UUID text. The new value is only written to storage, not kept in a field.
		String id = BlinkSessionManager.getInstance().getString(
				BlinkContext.BLINK_UUID);
		if (TextUtils.isEmpty(id)) {
			UUID uuid = UUID.randomUUID();
			String suuid = uuid.toString();
			suuid = suuid.replaceAll("-", "0");
			BlinkSessionManager.getInstance()
					.put(BlinkContext.BLINK_UUID, suuid);
		}
	}

	public SignalTransferManager getSignalManager() {
		return mSignalManager;
	}
	
	public SignalSnifferManager getSnifferManager() {
		return mSignalSnifferManager;
	}

	AudioVideoClient audioVideoClient;

	public AudioVideoClient getAudioVideoClient() {
		return audioVideoClient;
	}

	/**
	 * Only drops the reference. From then on, each signal callback that touches the client sees
	 * null and skips its connection work, while handler notices still go out.
	 */
	public void releaseAudioVideoClient() {
		this.audioVideoClient = null;
	}

	public AudioVideoClient initialAudioVideoClient() {
		// Picks the client type from ConfigParameter.connectionMode at call time: "1" gives the
		// relay client and "0" gives P2P. Each call builds a new client and overwrites the field,
		// and the client reports back through blinkConnectionEvents on the shared executor.
		if (ConfigParameter.connectionMode.startsWith(ConfigParameter.CONNECTION_MODE_RELAY)) {
			audioVideoClient = new AudioVideoClientRelay(appContext, looperExecutor, blinkConnectionEvents);
		} else {
			audioVideoClient = new AudioVideoClientP2P(appContext, looperExecutor, blinkConnectionEvents);
		}
		return audioVideoClient;
	}

	/**
	 * 广播相关
	 */
	private BroadcastReceiver localbroadcastReceiver;
	private NetworkReceiver networkReceiver;

	private void registerLocalBroadcastReceiver() {
		// Listens for the four engine actions sent through DataBroadcast and turns each into a
		// handler call; the result codes are compared as raw numbers.
		IntentFilter filter = new IntentFilter();
		filter.addAction("event_join_channel");
		filter.addAction("event_leave_channel");
		filter.addAction("event_connection_failed");
		filter.addAction("event_get_ewb");

		localbroadcastReceiver = mBroadcast
				.getReceiver(new DataBroadcast.DataBroadcasterListener() {
					@Override
					public void onReceive(String action, int resultCode,
							Bundle bundle) {
		
						if ("event_join_channel"
								.equals(action)) {
		
							// Result code 1048579 sends state 5005 to the handler. When
							// SignalTransferManager.isReJoin is set and the client reports a call
							// in progress, it also makes a fresh offer on the local user's own
							// connection. Result code 1048580 only reports 5006. Other codes, or a
							// missing handler, do nothing.
							if (1048579 == resultCode) {
								if (BlinkEngine.getInstance().getBlinkEngineEventHandler() != null) {
									BlinkEngine.getInstance().getBlinkEngineEventHandler().onConnectionStateChanged(5005);
		
									if(audioVideoClient!=null && getSignalManager()!=null
											&& audioVideoClient.isInCall() && SignalTransferManager.isReJoin){
										FinLog.e("ContentValues", "cretate offer...，join 重新协商SDP！");
										audioVideoClient.getBlinkConnection(getSignalManager().getLocalUserID()).createOffer(true, 1);
										FinLog.i("ContentValues", "重新协商SDP");
									}
								}
							} else if (1048580 == resultCode) {
								if (BlinkEngine.getInstance().getBlinkEngineEventHandler() != null) {
									BlinkEngine.getInstance().getBlinkEngineEventHandler().onConnectionStateChanged(5006);
								}
							}
		
						} else if ("event_leave_channel"
								.equals(action)) {
		
							if (1048579 == resultCode) {
								if (BlinkEngine.getInstance().getBlinkEngineEventHandler() != null) {
									BlinkEngine.getInstance().getBlinkEngineEventHandler().onLeaveComplete(true);
								}
							} else if (1048580 == resultCode) {
								if (BlinkEngine.getInstance().getBlinkEngineEventHandler() != null) {
									BlinkEngine.getInstance().getBlinkEngineEventHandler().onLeaveComplete(false);
								}
							}
		
							// The signal connection is closed after any leave broadcast, whatever
							// the result code and even when no handler is set.
							if (getSignalManager() != null) {
								getSignalManager().disConnect();
							}
		
						} else if ("event_get_ewb".equals(action)) {
							// A 1048579 result passes the bundle's "key" string as the URL, and
							// any other code sends an empty string. Whenever a handler is present,
							// it gets exactly one call.
							if (1048579 == resultCode && BlinkEngine.getInstance().getBlinkEngineEventHandler() != null) {
								BlinkEngine.getInstance().getBlinkEngineEventHandler().onWhiteBoardURL(bundle.getString("key"));
							} else if (BlinkEngine.getInstance().getBlinkEngineEventHandler() != null) {
								BlinkEngine.getInstance().getBlinkEngineEventHandler().onWhiteBoardURL("");
							}
						} else if ("event_connection_failed".equals(action)) {
							if (BlinkEngine.getInstance().getBlinkEngineEventHandler() != null) {
								
								// The state code is read from the bundle's "key" as an Integer. A
								// null bundle, a missing key or a value of another type throws;
								// the exception is caught and printed, and no state change is
								// reported.
								try {
									int resId = (Integer) bundle.get("key");
									BlinkEngine.getInstance().getBlinkEngineEventHandler().onConnectionStateChanged(resId);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				});

		mBroadcast.registerReceiver(localbroadcastReceiver, filter);
	}
	
	private void registerServiceReceiver() {
		// Connectivity changes go to NetworkReceiver through the application context, not through
		// the local broadcast helper.
		IntentFilter filter = new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE");
		networkReceiver = new NetworkReceiver();
		appContext.registerReceiver(networkReceiver, filter);
	}
	
	public DataBroadcast getBroadcast() {
		return mBroadcast;
	}

	public SignalEvents getSignalEvents() {
		return signalEvents;
	}

	/**
	 * Receives events from the signalling layer. Peer-connection events (offers, answers, ICE) act
	 * on the current client's per-user connection on the calling thread. App notices are posted to
	 * the main thread through looperExecutor, and only when the matching handler was non-null at
	 * the time of the event.
	 */
	private SignalEvents signalEvents = new SignalEvents() {

		// Also reached from onIceConnected below, so a connected ICE link reaches the app as a
		// created user video.
		@Override
		public void onNotifyUserVideoCreated(final String userId, final String info,
				final UserType userType, final long talkType, final int screenSharingStatus) {
			if (BlinkEngine.getInstance().getBlinkEngineEventHandler() != null) {
				looperExecutor.executeInMainThread(new Runnable() {

					@Override
					public void run() {
						BlinkEngine.getInstance().getBlinkEngineEventHandler()
								.onNotifyUserVideoCreated(userId, info, userType, talkType, screenSharingStatus);
					}
				});

			}
		}

		@Override
		public void onConnectionStateChanged(final int state) {
			if (BlinkEngine.getInstance().getBlinkEngineEventHandler() != null) {
				looperExecutor.executeInMainThread(new Runnable() {

					@Override
					public void run() {
						BlinkEngine.getInstance().getBlinkEngineEventHandler()
								.onConnectionStateChanged(state);
					}
				});
			}
		}

		@Override
		public void onStartCaptureResult(final int code) {
			if (BlinkEngine.getInstance().getBlinkEngineEventHandler() != null) {
				looperExecutor.executeInMainThread(new Runnable() {

					@Override
					public void run() {
						BlinkEngine.getInstance().getBlinkEngineEventHandler().onStartCaptureResult(code);
					}
				});
			}

		}

		// The client learns of the user before the app does. Observers are passed to the client
		// but left out of its connected-user set. Inside the posted runnable the numeric type maps
		// to a UserType: for example, the Host value yields Blink_User_Host, and an unknown value
		// falls back to Blink_User_Normal.
		@Override
		public void onUserJoined(final String userID, final String info,
			final long type, long talkType, int screenSharingStatus) throws Exception {
			
			if(audioVideoClient!=null) {
			    audioVideoClient.onUserJoined(userID, info, talkType, screenSharingStatus);
				
				if(type != BlinkEngine.UserType.Blink_User_Observer.getValue()) {
					audioVideoClient.addConnectedUserId(userID);
				}
			}
			
			if (BlinkEngine.getInstance().getBlinkEngineEventHandler() != null) {
				looperExecutor.executeInMainThread(new Runnable() {

					@Override
					public void run() {
						FinLog.i("#  userID=" + userID + ",name" + info + "#  加入房间");
						UserType userType = BlinkEngine.UserType.Blink_User_Normal;
						if( type ==  BlinkEngine.UserType.Blink_User_Normal.getValue()){
							userType = BlinkEngine.UserType.Blink_User_Normal;
						}else  if( type ==  BlinkEngine.UserType.Blink_User_Observer.getValue()){
							userType = BlinkEngine.UserType.Blink_User_Observer;
						}else  if( type ==  BlinkEngine.UserType.Blink_User_Host.getValue()){
							userType = BlinkEngine.UserType.Blink_User_Host;
						}

						BlinkEngine.getInstance().getBlinkEngineEventHandler()
						    .onUserJoined(userID, info, userType, talkType, screenSharingStatus);
					}
				});
			}
		}

		// The stream type is stored on the connection before the offer is created, so the
		// connection already holds talkType when createOffer(false, talkType) runs.
		@Override
		public void onOfferRequest(String userID, long talkType) {
			if (audioVideoClient != null) {
				audioVideoClient.getBlinkConnection(userID).streamtype = talkType;
				audioVideoClient.getBlinkConnection(userID).createOffer(false, talkType);
			}
		}

		// Undoes onUserJoined step by step: the user leaves the connected set (observers were
		// never in it), its connection is removed, the app is told, and its render is released.
		// The render release runs even when no client exists.
		@Override
		public void onUserLeft(final String userID, long type) throws Exception {
			
			if(audioVideoClient != null) {
				/* 从已连接用户中移除 */
				if(type != BlinkEngine.UserType.Blink_User_Observer.getValue()) {
					audioVideoClient.removeConnectedUserId(userID);
				}
				
				/* 从connection中移除该用户 */
				audioVideoClient.removeBlinkConnection(userID);
			}
			
			if(BlinkEngine.getInstance().getBlinkEngineEventHandler() != null) {
				looperExecutor.executeInMainThread(new Runnable() {

					@Override
					public void run() {
						BlinkEngine.getInstance().getBlinkEngineEventHandler().onUserLeft(userID);
					}
				});
			}

			/* 从videoManager 移除本地离开用户的Render*/
			if(BlinkVideoViewManager.getInstance() != null) {
				BlinkVideoViewManager.getInstance().releaseRender(userID);
			}
		}

		// Closing of the channel and channel errors are accepted with no local action.
		@Override
		public void onChannelClose() throws Exception {
		}

		@Override
		public void onChannelError(String description) {
		}

		// The remote offer is applied before createAnswer, since the answer is built against it.
		// Without a client the offer is dropped.
		@Override
		public void onOfferReceived(String userID,
				SessionDescription description) throws Exception {
			if (audioVideoClient == null) {
				return;
			}
			FinLog.i("ContentValues", "onOfferReceived");
			BlinkConnectionClient connection = audioVideoClient.getBlinkConnection(userID);
			connection.setRemoteDescription(description);
			connection.createAnswer();
		}

		// Applies a remote description to the user's connection; the log line records whether a
		// client was there to take it.
		@Override
		public void onRemoteDescription(String userID,
				SessionDescription sessionDescription) throws Exception {
			if (audioVideoClient != null) {
				audioVideoClient.getBlinkConnection(userID).setRemoteDescription(sessionDescription);
			}
			FinLog.i("ContentValues", "onRemoteDescription audioVideoClient != null=" + (audioVideoClient != null));
		}

		// Candidates that arrive while no client exists are discarded, not queued.
		@Override
		public void onRemoteIceCandidate(String userID, IceCandidate candidate)
				throws Exception {
			if (audioVideoClient != null) {
				audioVideoClient.getBlinkConnection(userID).addRemoteIceCandidate(candidate);
			}
		}

		@Override
		public void onRemoteIceCandidatesRemoved(String userID,
				IceCandidate[] candidates) throws Exception {
			FinLog.i("ContentValues", "onRemoteIceCandidatesRemoved");
			if (audioVideoClient != null) {
				audioVideoClient.getBlinkConnection(userID).removeRemoteIceCandidates(candidates);
			}
		}
		
		// The handler takes the arguments in the other order: URL first, then code.
		@Override
		public void onGetInviteUrl(final int code, final String url) {
			if (BlinkEngine.getInstance().getChannelManageEventHandler() != null) {
				looperExecutor.executeInMainThread(new Runnable() {
					@Override
					public void run() {
						BlinkEngine.getInstance().getChannelManageEventHandler().onGetInviteURL(url, code);
					}
				});
			}
		}

		// Maps the action to one of three channel-manage callbacks; any other action value
		// produces no callback.
		@Override
		public void onRoleChanged(final long action, final int resCode){
		    if(BlinkEngine.getInstance().getChannelManageEventHandler()!= null){
		    	looperExecutor.executeInMainThread(new Runnable() {
					
					@Override
					public void run() {
						if(	action ==  BlinkActionType.UpgradeToNormal.getValue()){
							BlinkEngine.getInstance().getChannelManageEventHandler().onUpgradeObserverToNormalUser(resCode);
						}else if(action == BlinkActionType.DegradeToObserver.getValue()){
							BlinkEngine.getInstance().getChannelManageEventHandler().onDegradeNormalUserToObserver(resCode);
						}else if(action == BlinkActionType.RemoveUser.getValue()){
							BlinkEngine.getInstance().getChannelManageEventHandler().onRemoveUser(resCode);
						}
					}
				});
		    	
		    }
		}
		// Handles the same three actions as onRoleChanged, but as notices about other users.
		// RemoveUser passes only the managed user, not the host.
		@Override
        public void onNotifyRoleChanged( final String hostUid, final String managedUid, final long action){
		    if(BlinkEngine.getInstance().getChannelManageEventHandler() != null){
		    	looperExecutor.executeInMainThread(new Runnable() {
					
					@Override
					public void run() {
						if(action == BlinkActionType.DegradeToObserver.getValue()){
							BlinkEngine.getInstance().getChannelManageEventHandler().onNotifyDegradeNormalUserToObserver(hostUid, managedUid);
						}else if(	action ==  BlinkActionType.UpgradeToNormal.getValue()){
							BlinkEngine.getInstance().getChannelManageEventHandler().onNotifyUpgradeObserverToNormalUser(hostUid, managedUid);
						}else if(	action ==  BlinkActionType.RemoveUser.getValue()){
							BlinkEngine.getInstance().getChannelManageEventHandler().onNotifyRemoveUser(managedUid);
						}
					}
				});
		    	
		    }
		}
		
		// Only the two request actions are forwarded; any other action produces no callback.
		@Override
	    public void onNotifyApplied(final String fromUid, final long action){
		    if(BlinkEngine.getInstance().getChannelManageEventHandler()!= null){
		    	looperExecutor.executeInMainThread(new Runnable() {
					
					@Override
					public void run() {
						if(	action ==  BlinkActionType.RequestUpgradeToNormal.getValue()){
							BlinkEngine.getInstance().getChannelManageEventHandler().onNotifyObserverRequestBecomeNormalUser(fromUid);
						}else if(action == BlinkActionType.GetHostAuthority.getValue()){
							BlinkEngine.getInstance().getChannelManageEventHandler().onNotifyNormalUserRequestHostAuthority(fromUid);
						}
					}
				});
		    }
		}
		
		// The numeric device type becomes a BlinkDeviceType, with None for any value that does not
		// match. The same mapping is repeated in the next notices.
		@Override
        public void onActionManaged(final long action, final String uid, final long type, final int resCode){
			if (BlinkEngine.getInstance().getChannelManageEventHandler() != null) {
				looperExecutor.executeInMainThread(new Runnable() {

					@Override
					public void run() {
						BlinkDeviceType typeCode = BlinkDeviceType.None;
						if(type == BlinkDeviceType.Camera.getValue()) {
							typeCode = BlinkDeviceType.Camera;
						}else if(type == BlinkDeviceType.Microphone.getValue()) {
							typeCode = BlinkDeviceType.Microphone;
						}else if(type == BlinkDeviceType.CameraAndMicrophone.getValue()) {
							typeCode = BlinkDeviceType.CameraAndMicrophone;
						}
						BlinkEngine.getInstance().getChannelManageEventHandler().onHostControlUserDevice(
								uid, typeCode, resCode);
					}
				});
			}
	    }

		@Override
		public void onApplied(final long action, final int resCode){
			if(BlinkEngine.getInstance().getChannelManageEventHandler()!= null){
				looperExecutor.executeInMainThread(new Runnable() {
					
					@Override
					public void run() {
						if(	action ==  BlinkActionType.RequestUpgradeToNormal.getValue()){
							BlinkEngine.getInstance().getChannelManageEventHandler().onObserverRequestBecomeNormalUser(resCode);
						}else if(action == BlinkActionType.GetHostAuthority.getValue()){
							BlinkEngine.getInstance().getChannelManageEventHandler().onNormalUserRequestHostAuthority(resCode);
						}
					}
				});
			}
		}
		
		// The last argument is true only when action equals InviteToOpen. Every other action,
		// including InviteToClose, is reported as false.
		@Override
		public void onNotifyActionManaged(final String hostUid, final String managedUid,
				final long action, final long type) {
			if (BlinkEngine.getInstance().getChannelManageEventHandler() != null) {
				looperExecutor.executeInMainThread(new Runnable() {

					@Override
					public void run() {
						BlinkDeviceType typeCode = BlinkDeviceType.None;
						if(type == BlinkDeviceType.Camera.getValue()) {
							typeCode = BlinkDeviceType.Camera;
						}else if(type == BlinkDeviceType.Microphone.getValue()) {
							typeCode = BlinkDeviceType.Microphone;
						}else if(type == BlinkDeviceType.CameraAndMicrophone.getValue()) {
							typeCode = BlinkDeviceType.CameraAndMicrophone;
						}
						BlinkEngine.getInstance().getChannelManageEventHandler().onNotifyHostControlUserDevice(
								managedUid, hostUid, typeCode, action == BlinkActionType.InviteToOpen.getValue());
					}
				});
			}
	    }
		
		// Each answer kind goes to its own callback. Status is reduced to a boolean by comparing
		// it with Accept, except for RequestUpgradeToNormal, which passes the raw status. Answer
		// kinds not listed here produce no callback.
		@Override
		public void onNotifyChannelAnswer(final String fromUid, final String notifiedUid,
				final long action, final long type, final long status) {
			if (BlinkEngine.getInstance().getChannelManageEventHandler() != null) {
				looperExecutor.executeInMainThread(new Runnable() {

					@Override
					public void run() {
						BlinkDeviceType typeCode = BlinkDeviceType.None;

						/* 升级为普通用户 */
						if (action == BlinkAnswerType.UpgradeToNormal.getValue()) {
							BlinkEngine.getInstance().getChannelManageEventHandler().onNotifyAnswerUpgradeObserverToNormalUser(fromUid,
									status == BlinkActionType.Accept.getValue());
							
						} else if(action==BlinkAnswerType.RequestUpgradeToNormal.getValue()){
							
							// Only an accepted request addressed to this user switches the local
							// client, if there is one, and this happens before the handler is
							// notified.
							if(status == BlinkActionType.Accept.getValue() && notifiedUid.equals(ConfigParameter.userID)
									&& getAudioVideoClient() != null) {
								getAudioVideoClient().changeToObserverOrNormal(false);
							}
							BlinkEngine.getInstance().getChannelManageEventHandler().onNotifyAnswerObserverRequestBecomeNormalUser(notifiedUid, status);
							
						}else if (action == BlinkAnswerType.InviteToOpen.getValue()
								  ||action== BlinkAnswerType.InviteToClose.getValue()) {
						
							// For device invitations the open flag is true only for InviteToOpen,
							// and the device type stays None when no value matches.
							if(type==BlinkDeviceType.Camera.getValue()) {
								typeCode = BlinkDeviceType.Camera;
							}else if(type == BlinkDeviceType.Microphone.getValue()) {
								typeCode = BlinkDeviceType.Microphone;
							}else if(type == BlinkDeviceType.CameraAndMicrophone.getValue()) {
								typeCode = BlinkDeviceType.CameraAndMicrophone;
							}
							BlinkEngine.getInstance().getChannelManageEventHandler().onNotifyAnswerHostControlUserDevice(
									fromUid,
									action == BlinkAnswerType.InviteToOpen.getValue(),
									typeCode,
									status == BlinkActionType.Accept.getValue());
							
						} else if (action == BlinkAnswerType.DegradeToObserver.getValue()) {
							// The client, if there is one, is switched before the handler hears
							// about the answer, whatever the status.
							if (getAudioVideoClient() != null) {
								getAudioVideoClient().normalUserToObserver(fromUid);
							}
							BlinkEngine.getInstance().getChannelManageEventHandler().onNotifyAnswerDegradeNormalUserToObserver(
									fromUid, status == BlinkActionType.Accept.getValue());
						}
					}
				});
			}
	    }
		
		// The stored talk type is updated on the calling thread before the notice is posted, and
		// only when the engine handler is present; without a handler, joinedUsers keeps the old
		// type. An action of 1 is reported as opened, and any other value as closed.
		@Override
	     public void onNotifyUpdateUserTalkType(final String userID,final long action,final long talkType){
			if (BlinkEngine.getInstance().getBlinkEngineEventHandler() != null) {
				
				updateTalkType(userID, action, talkType);
				
				looperExecutor.executeInMainThread(new Runnable() {
					@Override
					public void run() {
						BlinkDeviceType deviceType = BlinkDeviceType.None;
						if(talkType == BlinkDeviceType.Camera.getValue()) {
							deviceType = BlinkDeviceType.Camera;
						}else if(talkType == BlinkDeviceType.Microphone.getValue()) {
							deviceType = BlinkDeviceType.Microphone;
						}else if(talkType == BlinkDeviceType.CameraAndMicrophone.getValue()) {
							deviceType = BlinkDeviceType.CameraAndMicrophone;
						}
						BlinkEngine.getInstance().getBlinkEngineEventHandler().onNotifyControlAudioVideoDevice(
								userID, deviceType, action==1);
					}
				});
			}
	    }
		
		@Override
	    public void onTurnTalkType(final int code){
			if (BlinkEngine.getInstance().getBlinkEngineEventHandler() != null) {
				looperExecutor.executeInMainThread(new Runnable() {
					@Override
					public void run() {
						BlinkEngine.getInstance().getBlinkEngineEventHandler().onControlAudioVideoDevice(code);
					}
				});
			}
	    }
	
		// Screen sharing is reported as started only for action 1; any other action is reported as
		// stopped.
		@Override
	    public void onNotifyScreenSharing(final String userId, final long action){
			if (BlinkEngine.getInstance().getBlinkEngineEventHandler() != null) {
				looperExecutor.executeInMainThread(new Runnable() {
					@Override
					public void run() {
						BlinkEngine.getInstance().getBlinkEngineEventHandler()
								.onNotifySharingScreen(userId, action==1);
					}
				});
			}
	    }
		
		// The whiteboard flag is set only when a handler exists. Nothing in this class clears it,
		// so once set it stays true for the rest of the process.
		@Override
	   public void onNotifyCreateEWB(final String userId){
			if (BlinkEngine.getInstance().getBlinkEngineEventHandler() != null) {
				
				/* 有白板 */
				ConfigParameter.isWhiteBoardExist = true;
				
				looperExecutor.executeInMainThread(new Runnable() {
					@Override
					public void run() {
						BlinkEngine.getInstance().getBlinkEngineEventHandler().onNotifyCreateWhiteBoard(userId);
					}
				});
			}
	    }
	
	};
	
	/**
	 * 更新房间用户媒体 talkType
	 * @param userID
	 * @param action
	 * @param talkType
	 */
	private void updateTalkType(String userID, long action ,long talkType) {
		// Nothing happens without a client, and users not in joinedUsers are ignored. The type
		// codes, as the branch comments show, are 0 audio only, 1 video and audio, 2 video only, 3
		// neither. For example, closing video turns 1 into 0, and opening audio then turns 0 back
		// into 1.
		if(audioVideoClient != null && audioVideoClient.joinedUsers.containsKey(userID)) {
			// A new UserState replaces the map entry and keeps the name and screen-sharing status.
			// Transitions not listed leave the type unchanged: opening video at 1 keeps 1, and a
			// talkType other than 1 or 2 changes nothing. Any action other than 1 counts as a
			// close, so closing audio on 1 gives 2, and then closing video gives 3.
			UserState stream = audioVideoClient.joinedUsers.get(userID);
			long type = stream.getTalkType();
			String	userName = stream.getUserName();
			if(action==1) {
				/* 开启 */
				
				if(talkType==1) {
					/* 打开视频, 仅音频==>视频+音频 */
					if(type==0) {
						type=1;
					}
					
					if(type==3) {
						type=2;
					}
					
				}else if(talkType==2) {
					/* 打开音频, 
					 * 仅视频==>视频+音频
					 */
					if(type==2) {
						type=1;
					}
					
					if(type==3) {
						type=0;
					}
				}
				
			}else {
				
				if(talkType==1) {
					/* 关闭视频, 
					 * (视频+音频==>仅音频)
					 * */
					if(type==1) {
						type=0;
					}
					
					if(type==2) {
						type=3;
					}
					
				}else if(talkType==2) {
					/* 关闭音频, 
					 * (视频+音频==>仅视频)
					 */
					if(type==1) {
						type=2;
					}
					
					if(type==0) {
						type=3;
					}
				}
			}
			/* 重新设置流媒体 */
			stream = new UserState(userID, userName, type, stream.getScreenSharingStatus());
			
			/* 重新设置Map*/
			audioVideoClient.joinedUsers.put(userID, stream);
			
			FinLog.d("update talkType for user:" + userID + "  to type:" + type + ",userName=" + userName);
		}
	}

	/**
	 * Handles what the connections produce locally. SDP and ICE for a user are handed to the
	 * signal manager under that user's id, and are dropped while the manager is null.
	 */
	private BlinkConnectionEvents blinkConnectionEvents = new BlinkConnectionEvents() {

		@Override
		public void onLocalDescription(String userID,
				SessionDescription sessionDescription) {
			if (null != getSignalManager()) {
				getSignalManager().sendSdpSignal(userID, sessionDescription);
			}
		}

		@Override
		public void onIceCandidate(String userID, IceCandidate candidate) {
			if (null != getSignalManager()) {
				getSignalManager().sendLocalIceCandidate(userID, candidate);
			}
		}

		@Override
		public void onIceCandidatesRemoved(String userID,
				IceCandidate[] candidates) {
			if (null != getSignalManager()) {
				getSignalManager().sendLocalIceCandidateRemovals(userID, candidates);
			}
		}

		// Runs only when the engine handler is set. Talk type, screen-sharing status and name come
		// from joinedUsers, falling back to 1, 0 and an empty name when the client or the entry is
		// missing. They are passed on through signalEvents, which posts the notice to the main
		// thread.
		@Override
		public void onIceConnected(String userID) {

			if (BlinkEngine.getInstance().getBlinkEngineEventHandler() != null) {
		
				long talkType = 1;
		
				int screenSharingStatus = 0;
				String userName = "";
				if(null != audioVideoClient) {
					if(null != audioVideoClient.joinedUsers.get(userID)) {
						UserState state = audioVideoClient.joinedUsers.get(userID);
						talkType = state.getTalkType();
						screenSharingStatus = state.getScreenSharingStatus();
						userName = state.getUserName();
					}
				}
				UserType userType =  BlinkEngine.UserType.Blink_User_Normal;
				if( talkType ==  BlinkEngine.UserType.Blink_User_Normal.getValue()){
					userType = BlinkEngine.UserType.Blink_User_Normal;
				}else  if( talkType ==  BlinkEngine.UserType.Blink_User_Observer.getValue()){
					userType = BlinkEngine.UserType.Blink_User_Observer;
				}else  if( talkType ==  BlinkEngine.UserType.Blink_User_Host.getValue()){
					userType = BlinkEngine.UserType.Blink_User_Host;
				}

				FinLog.i("ContentValues", "receive media stream : onIceConnected:--->user:" + userID + "  talkType:" + talkType + "   screenSharingStatus:" + screenSharingStatus + ",userName=" + userName);

				if (null != signalEvents) {
					signalEvents.onNotifyUserVideoCreated(userID, userName, userType, talkType, screenSharingStatus);
				}
			}
		}

		// Disconnect, close, stats and error reports from connections are accepted and ignored
		// here.
		@Override
		public void onIceDisconnected(String userID) {
		}

		@Override
		public void onBlinkConnectionClosed(String userID) {
		}

		@Override
		public void onBlinkConnectionStatsReady(String userID,
				StatsReport[] reports) {
		}

		@Override
		public void onBlinkConnectionError(String userID, String description) {
		}

	};

}
