/*
 * Acts as the public entry point of a real-time audio/video calling engine, forwarding calls to
 * the shared BlinkContext, its signal manager and its audio/video client. init (or getInstance)
 * must run first: it starts the shared looper executor, initialises the context with the app
 * Context and stores the server address that both signal managers read. Configuration is written
 * into static ConfigParameter fields through setters and setVideoParameters, and later calls read
 * those fields. joinChannel builds the local media stream on the caller's thread and then queues
 * the signalling join on the looper executor, while leaveChannel tears everything down in reverse.
 * Most channel-management methods send one signalling message built from the enum codes declared
 * here and return 0.
 */
package com.taldato.bailingvideo;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.taldato.bailingvideo.engine.binstack.util.BlinkUtils;
import com.taldato.bailingvideo.engine.binstack.util.FileLogUtil;
import com.taldato.bailingvideo.engine.binstack.util.FinLog;
import com.taldato.bailingvideo.engine.binstack.util.LooperExecutor;
import com.taldato.bailingvideo.engine.context.BlinkContext;
import com.taldato.bailingvideo.engine.context.BlinkContext.ConfigParameter;
import com.taldato.bailingvideo.engine.context.BlinkContext.MediaStreamTypeMode;
import com.taldato.bailingvideo.engine.signal.SignalSnifferManager;
import com.taldato.bailingvideo.engine.signal.SignalTransferManager;
import com.taldato.bailingvideo.engine.view.BlinkVideoView;
import com.taldato.bailingvideo.engine.view.BlinkVideoViewManager;
import com.blink.voiceengine.BuildInfo;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class BlinkEngine {
    /**
     * Stored and handed back through the getters only; no method in this class invokes it.
     */
    private BlinkEngineEventHandler handler = null;
    private BlinkEngineChannelManageEventHandler channelManageEventHandler = null;

    private static String TAG = "BlinkEngine";
    /**
     * Lazily created by getInstance and shared by every caller; the constructor is private.
     */
    private static BlinkEngine instance = null;

    /**
     * One executor shared by all instances; getInstance and init call requestStart on it, and
     * joinChannel and the view setters post their work to it.
     */
    private static LooperExecutor looperExecutor = new LooperExecutor();

    // 配置值的字段信息Key（用于setVideoParameters方法）
    public static class ParameterKey {
        // 是否纯音频模式
        public static final String KEY_IS_AUDIO_ONLY = "IS_AUDIO_ONLY";
        // 视频Profile
        public static final String KEY_VIDEO_PROFILE = "VIDEO_PROFILE";
        // VOIP视频最大码率
        public static final String KEY_VIDEO_MAX_RATE = "VIDEO_MAX_RATE";
        // VOIP视频最小码率
        public static final String KEY_VIDEO_MIN_RATE = "VIDEO_MIN_RAT";
        // 进入频道的用户类型
        public static final String KEY_USER_TYPE = "KEY_USER_TYPE";
        // 视频编码设置
        public static final String KEY_VIDEO_CODECS = "KEY_VIDEO_CODECS";
        // 是否mediaID模式
        public static final String KEY_MEDIA_ID = "KEY_MEDIA_ID";
        // 是否使用美颜Filter
        public static final String KEY_IS_BEAUTY_FILETER_USED = "KEY_IS_BEAUTY_FILETER_USED";

        /**
         * Read by setVideoParameters as a boolean and copied into ConfigParameter.isSRTP.
         */
        public static final String KEY_IS_SRTP_USED = "KEY_IS_SRTP_USED";

    }

    /**
     * 视频Profile
     */
    public enum BlinkVideoProfile {

        /**
         * All three numbers are zero, so changeVideoSize always accepts this profile and applies a
         * 0x0 capture at 0 fps.
         */
        BLINK_VIDEO_PROFILE_INVALID(0, 0, 0),

        BLINK_VIDEO_PROFILE_144P_15f(144, 256, 15), // 144p,256*144--15fps
        BLINK_VIDEO_PROFILE_144P_24f(144, 256, 24), // 144p,256*144--24fps
        BLINK_VIDEO_PROFILE_144P_30f(144, 256, 30), // 144p,256*144--30fps

        BLINK_VIDEO_PROFILE_240P_15f(240, 320, 15), // 240p,320*240--15fps
        BLINK_VIDEO_PROFILE_240P_24f(240, 320, 24), // 240p,320*240--24fps
        BLINK_VIDEO_PROFILE_240P_30f(240, 320, 30), // 240p,320*240--30fps

        BLINK_VIDEO_PROFILE_360P_15f_1(368, 480, 15), // 360p,368*480--15fps
        BLINK_VIDEO_PROFILE_360P_24f_1(368, 480, 24), // 360p,368*480--24fps
        BLINK_VIDEO_PROFILE_360P_30f_1(368, 480, 30), // 360p,368*480--30fps

        BLINK_VIDEO_PROFILE_360P_15f_2(368, 640, 15), // 360p,368*640--15fps
        BLINK_VIDEO_PROFILE_360P_24f_2(368, 640, 24), // 360p,368*640--24fps
        BLINK_VIDEO_PROFILE_360P_30f_2(368, 640, 30), // 360p,368*640--30fps

        BLINK_VIDEO_PROFILE_480P_15f_1(480, 640, 15), // 480p,480*640--15fps
        BLINK_VIDEO_PROFILE_480P_24f_1(480, 640, 24), // 480p,480*640--24fps
        BLINK_VIDEO_PROFILE_480P_30f_1(480, 640, 30), // 480p,480*640--30fps

        BLINK_VIDEO_PROFILE_480P_15f_2(480, 720, 15), // 480p,480*720--15fps
        BLINK_VIDEO_PROFILE_480P_24f_2(480, 720, 24), // 480p,480*720--24fps
        BLINK_VIDEO_PROFILE_480P_30f_2(480, 720, 30), // 480p,480*720--30fps

        BLINK_VIDEO_PROFILE_720P_15f(720, 1280, 15), // 720p,720*1280--15fps
        BLINK_VIDEO_PROFILE_720P_24f(720, 1280, 24), // 720p,720*1280--24fps
        BLINK_VIDEO_PROFILE_720P_30f(720, 1280, 30), // 720p,720*1280--30fps

        BLINK_VIDEO_PROFILE_1080P_15f(1088, 1920, 15), // 1080p,1088*1920--15fps
        BLINK_VIDEO_PROFILE_1080P_24f(1088, 1920, 24), // 1080p,1088*1920--24fps
        BLINK_VIDEO_PROFILE_1080P_30f(1088, 1920, 30); // 1080p,1088*1920--30fps

        /**
         * The first constructor argument lands in videoWidth, so for 720P_15f getVideoWidth
         * returns 720 and getVideoHeight returns 1280; the stored "width" is the shorter side in
         * every entry.
         */
        private int videoWidth;
        private int videoHeight;
        private int videoFps;

        /**
         * Arguments are taken in the order width, height, fps exactly as each constant lists them.
         */
        BlinkVideoProfile(int videoWidth, int videoHeight, int videoFps) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public int getVideoFps() {
            return videoFps;
        }

        public int getVideoWidth() {
            return videoWidth;
        }
    }

    /**
     * 用户类型：观察者、普通用户、主持人用户
     */
    public enum UserType {
        Blink_User_Normal(1),
        Blink_User_Observer(2),
        Blink_User_Host(3);

        /**
         * Held as a long with codes 1, 2 and 3; setVideoParameters stores the enum constant
         * itself, not this number.
         */
        long value = 0;

        UserType(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    /**
     * 用户对各种接受的处理
     */
    public enum BlinkAnswerActionType {
        Accept(1),
        Deny(2),
        Busy(4);

        int value = 0;

        BlinkAnswerActionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * setVideoParameters maps VP8 to the VP8 connection codec and every other value, including
     * null, to the H264 one.
     */
    public enum BlinkVideoCodecs {
        VP8,
        H264
    }

    /**
     * Chosen through setBlinkConnectionMode, where true selects QUIC and false selects TCP.
     */
    public enum BlinkConnectionMode {
        TCP,
        QUIC
    }

    /**
     * Codes are reused across groups (role change 1 to 3, requests 1 to 3, device control 1 and 2,
     * answers 1 and 2), so a number means something only together with the signalling call it is
     * passed to.
     */
    public enum BlinkActionType {
        // 用户降级
        DegradeToObserver(1),
        // 升级
        UpgradeToNormal(2),
        // 移除
        RemoveUser(3),
        // 申请升级
        RequestUpgradeToNormal(1),
        // 获取主持人权限
        GetHostAuthority(2),
        // 申请获取邀请url
        GetInviteUrl(3),
        //邀请开启摄像头麦克风
        InviteToOpen(1),
        //关闭
        Close(2),
        //接受
        Accept(1),
        //拒绝
        Deny(2),
        //none
        None(-1);
        /**
         * Sent as the action argument of apply, changeRole, manageAction and channelAnswer.
         */
        int value = 0;

        BlinkActionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Passed as the second argument of channelAnswer to say which request is being answered.
     */
    public enum BlinkAnswerType {
        // 升级为普通用户
        UpgradeToNormal(1),
        // 申请升级
        RequestUpgradeToNormal(2),
        // 邀请开启摄像头麦克风
        InviteToOpen(3),
        // 降级为观察者
        DegradeToObserver(4),
        //关闭
        InviteToClose(5);

        int value = 0;

        BlinkAnswerType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Camera 1, Microphone 2, both 3; None (-1) is sent for role answers that involve no device.
     */
    public enum BlinkDeviceType {
        // 摄像头
        Camera(1),
        // 麦克风
        Microphone(2),
        // 摄像头+麦克风
        CameraAndMicrophone(3),
        //none
        None(-1);
        int value = 0;

        BlinkDeviceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private BlinkEngine() {

    }

    /**
     * Every call asks the executor to start, even when the instance already exists; the instance
     * is created on the first call.
     */
    public static BlinkEngine getInstance() {
        looperExecutor.requestStart();
        if (null == instance) {
            instance = new BlinkEngine();
        }

        return instance;
    }

    /**
     * Synchronized so that concurrent first calls initialise the context one at a time; the
     * context is initialised only when it has no appContext yet, so a second init keeps the first
     * Context but still replaces the server address.
     */
    public static synchronized BlinkEngine init(Context ctx, String cmpServer) {
        looperExecutor.requestStart();
        if (null != BlinkContext.getInstance()) {
            if (null == BlinkContext.appContext)
                BlinkContext.getInstance().initial(ctx);
        } else {
            BlinkContext.getInstance().initial(ctx);
        }
        // The address is stored before the singleton is returned, so callers can join right after
        // init.
        setVOIPServerAddress(cmpServer);
        return getInstance();
    }


    public static void setVOIPServerAddress(String serverIP) {

        // The raw address is normalised by BlinkUtils.VOIPServerAddressConfig, and that one result
        // is written to both the transfer and the sniffer manager.
        serverIP = BlinkUtils.VOIPServerAddressConfig(serverIP);
        SignalTransferManager.cmpServerUrl = serverIP;
        SignalSnifferManager.snifferServerUrl = serverIP;
    }


    public static void setCertificate(InputStream transferCertificates, InputStream snifferCertificates) {

        // The streams are only stored in static fields here; reading them is left to the two
        // managers.
        SignalTransferManager.certificate = transferCertificates;
        SignalSnifferManager.certificate = snifferCertificates;
    }


    /**
     * 设置事件回调处理类
     *
     * @param handler
     */
    public void setBlinkEngineEventHandler(BlinkEngineEventHandler handler) {
        this.handler = handler;
    }

    public void setChannelManageEventHandler(BlinkEngineChannelManageEventHandler handler) {
        this.channelManageEventHandler = handler;
    }

    public BlinkEngineEventHandler getBlinkEngineEventHandler() {
        return handler;
    }

    public BlinkEngineChannelManageEventHandler getChannelManageEventHandler() {
        return channelManageEventHandler;
    }

    /**
     * Unknown keys are skipped. Each entry is cast to the type its key expects, and a wrong type
     * or a null boolean throws inside the try, so that entry is printed and dropped while the
     * remaining entries are still applied.
     */
    public void setVideoParameters(Map<String, Object> config) {

        Iterator<Entry<String, Object>> it = config.entrySet().iterator();
        while (it.hasNext()) {
            try {
                Entry<String, Object> pairs = it.next();

                if (ParameterKey.KEY_IS_AUDIO_ONLY.equals(pairs.getKey())) {
                    ConfigParameter.isAudioOnly = (boolean) pairs.getValue();
                } else if (ParameterKey.KEY_VIDEO_PROFILE.equals(pairs.getKey())) {
                    // Besides the active capture size, the profile size is copied into BlinkUtils
                    // as the upper bound that changeVideoSize checks; for example, after 720P_30f
                    // the bound is 720 by 1280.
                    BlinkVideoProfile value = (BlinkVideoProfile) pairs.getValue();
                    ConfigParameter.videoWidth = value.getVideoWidth();
                    ConfigParameter.videoHeight = value.getVideoHeight();
                    ConfigParameter.videoFps = value.getVideoFps();

                    BlinkUtils.ProfileVideoHeight = ConfigParameter.videoHeight;
                    BlinkUtils.ProfileVideoWidth = ConfigParameter.videoWidth;
                } else if (ParameterKey.KEY_VIDEO_MAX_RATE.equals(pairs.getKey())) {
                    // The rates are unboxed from Integer, so a null or non-Integer value lands in
                    // the catch and leaves the previous rate unchanged.
                    ConfigParameter.maxRate = (Integer) pairs.getValue();
                } else if (ParameterKey.KEY_VIDEO_MIN_RATE.equals(pairs.getKey())) {
                    ConfigParameter.minRate = (Integer) pairs.getValue();
                } else if (ParameterKey.KEY_USER_TYPE.equals(pairs.getKey())) {
                    ConfigParameter.userType = (UserType) pairs.getValue();
                } else if (ParameterKey.KEY_VIDEO_CODECS.equals(pairs.getKey())) {
                    BlinkVideoCodecs value = (BlinkVideoCodecs) pairs.getValue();
                    // A null codec compares unequal to VP8 and therefore selects H264.
                    if (value == BlinkVideoCodecs.VP8) {
                        ConfigParameter.connectionCodecs = ConfigParameter.CONNECTION_VIDEO_CODECS_VP8;
                    } else {
                        ConfigParameter.connectionCodecs = ConfigParameter.CONNECTION_VIDEO_CODECS_H264;
                    }
                } else if (ParameterKey.KEY_MEDIA_ID.equals(pairs.getKey())) {
                    ConfigParameter.hasMediaId = (boolean) pairs.getValue();
                } else if (ParameterKey.KEY_IS_BEAUTY_FILETER_USED.equals(pairs.getKey())) {
                    ConfigParameter.isBeautyFilterUsed = (boolean) pairs.getValue();
                } else if (ParameterKey.KEY_IS_SRTP_USED.equals(pairs.getKey())) {
                    ConfigParameter.isSRTP = (boolean) pairs.getValue();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * A profile is accepted only when both dimensions are within the bound set by the last
     * KEY_VIDEO_PROFILE. With a 720P bound (720, 1280), 480P_15f_1 (480, 640) passes and 1080P_15f
     * (1088, 1920) goes to the else branch, which also handles null.
     */
    public void changeVideoSize(BlinkVideoProfile videoProfile) {
        if (videoProfile != null && (videoProfile.getVideoWidth() <= BlinkUtils.ProfileVideoWidth)
                && (videoProfile.getVideoHeight() <= BlinkUtils.ProfileVideoHeight)) {
            ConfigParameter.videoWidth = videoProfile.getVideoWidth();
            ConfigParameter.videoHeight = videoProfile.getVideoHeight();
            ConfigParameter.videoFps = videoProfile.getVideoFps();

            // Without a client only the ConfigParameter fields change, and they take effect when a
            // client is created later.
            if (BlinkContext.getInstance().getAudioVideoClient() != null) {
                BlinkContext.getInstance().getAudioVideoClient().changeCaptureFormat(
                        ConfigParameter.videoWidth,
                        ConfigParameter.videoHeight,
                        ConfigParameter.videoFps
                );
                // Run after changeCaptureFormat, so the small track is rebuilt from the new
                // capture format.
                BlinkContext.getInstance().getAudioVideoClient().changeTinyVideoTrack();
            }
        } else {
            FinLog.e("videoProfile is null or is the same with previous settings");
        }
    }

    /**
     * 获取SDK的版本号
     *
     * @return SDK版本号
     */
    public String getSDKVersion() {
        return "2.0.1";
    }


    /**
     * 加入某个频道
     *
     * @param userID    用户ID
     * @param userAlias 用户昵称
     * @param extra     自定义信息
     * @param channelID 频道ID
     */
    public void joinChannel(final String userID,
                            final String userAlias,
                            final String extra,
                            String channelID) {
        ConfigParameter.userID = userID;
        // The channel id sent to the server is the connection mode's string form followed by
        // channelID; the userID is stored even when the permission check then stops the join.
        final String newChannelId = ConfigParameter.connectionMode + channelID;
        if (!BuildInfo.checkSelfPermission()) {
            return;
        }
        // An empty userID skips the local stream, but the signalling join is still queued with
        // that empty id.
        if (!TextUtils.isEmpty(userID)) {
            if (BlinkContext.getInstance().getAudioVideoClient() == null) {
                BlinkContext.getInstance().initialAudioVideoClient();
            }
            // Created synchronously before the join task is queued, so the local stream exists by
            // the time the executor runs the join.
            BlinkContext.getInstance().getAudioVideoClient().createLocalMediaStream(userID);
        }

        looperExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // Checked again inside the task because the signal manager is looked up only when
                // the queued task runs.
                if (null != BlinkContext.getInstance().getSignalManager()) {
                    BlinkContext.getInstance().getSignalManager().joinChannel(userID, userAlias, extra, newChannelId);
                }
            }
        });

    }

    /**
     * 主动初始化AudioVideoClient接口
     */
    public void initialAudioVideoClient() {
        BlinkContext.getInstance().initialAudioVideoClient();
    }

    /**
     * 离开频道
     */
    public void leaveChannel() {
        // Cleared first, so isWhiteBoardExist reports false after leaving whatever the server
        // sends later.
        ConfigParameter.isWhiteBoardExist = false;

        // The server is told first, then renderers are released, then peers are cleared and the
        // call hung up, and the client itself is released last.
        if (null != BlinkContext.getInstance().getSignalManager()) {
            BlinkContext.getInstance().getSignalManager().leaveChannel();
        }

        if (null != BlinkVideoViewManager.getInstance()) {
            BlinkVideoViewManager.getInstance().releaseAllRenders();
        }
        if (BlinkContext.getInstance().getAudioVideoClient() != null) {
            BlinkContext.getInstance().getAudioVideoClient().clearConnectedUserList();
            BlinkContext.getInstance().getAudioVideoClient().hangup();
        }
        // Called even when no client exists.
        BlinkContext.getInstance().releaseAudioVideoClient();
    }

    /**
     * 切换前置/后置摄像头
     */
    public void switchCamera() {
        if (BlinkContext.getInstance().getAudioVideoClient() != null) {
            BlinkContext.getInstance().getAudioVideoClient().switchCamera();
        }
    }

    /**
     * 关闭或者打开本地视频
     *
     * @param isOnly
     */
    public void closeLocalVideo(boolean isOnly) {
        // The flag is stored even without a client; the camera-close signal (open is the inverse
        // of isOnly) is sent only when a client exists.
        ConfigParameter.isAudioOnly = isOnly;
        if (BlinkContext.getInstance().getAudioVideoClient() != null) {
            BlinkContext.getInstance().getAudioVideoClient().muteVideo(isOnly);
            controlAudioVideoDevice(BlinkDeviceType.Camera, !isOnly);
        }
    }

    /**
     * 测试接口
     *
     * @param params
     */
    public void Test(String params) {
        // Passes the string straight to the signal manager, with no null check on the manager.
        BlinkContext.getInstance().getSignalManager().test(params);
    }

    /**
     * 设置本地麦克风是禁音还是开启
     *
     * @param isMute
     */
    public void muteMicrophone(boolean isMute) {
        if (BlinkContext.getInstance().getAudioVideoClient() != null) {
            BlinkContext.getInstance().getAudioVideoClient().muteAudio(isMute);
            // Muting sends turnTalkType with 2 (close) for Microphone and unmuting sends 1 (open).
            controlAudioVideoDevice(BlinkDeviceType.Microphone, !isMute);
        }
    }

    /**
     * 设置本地视频的渲染Surface视图
     *
     * @param localVideo
     */
    public void setLocalVideoView(final SurfaceView localVideo) {
        // Only the local view is gated by the permission check, and a SurfaceView that is not a
        // BlinkVideoView is ignored without an error.
        if (!BuildInfo.checkSelfPermission()) {
            return;
        }
        if (localVideo instanceof BlinkVideoView) {
            // Registration is posted to the main thread, so the render is set after this method
            // returns.
            looperExecutor.executeInMainThread(new Runnable() {
                @Override
                public void run() {
                    BlinkVideoViewManager.getInstance().setLocalRender((BlinkVideoView) localVideo);
                }
            });
        }
    }

    /**
     * 设置远程视频的渲染Surface视图
     *
     * @param remoteVideo
     * @param strUID
     */
    public void setRemoteVideoView(final SurfaceView remoteVideo, final String strUID) {
        // Same rule as the local view but without the permission check; the render is bound to
        // strUID on the main thread.
        if (remoteVideo instanceof BlinkVideoView) {
            looperExecutor.executeInMainThread(new Runnable() {
                @Override
                public void run() {
                    BlinkVideoViewManager.getInstance().setRemoteRender((BlinkVideoView) remoteVideo, strUID);
                }
            });
        }
    }

    /**
     * 电子白板的URL地址申请
     */
    public void requestWhiteBoardURL() {
        if (null != BlinkContext.getInstance().getSignalManager()) {
            BlinkContext.getInstance().getSignalManager().requestWhiteBoardURL();
        }
    }

    /**
     * 创建视频渲染View对象
     *
     * @param context 当前页面的环境上下文
     * @return 返回视频渲染View对象实例
     */
    public static BlinkVideoView createVideoView(Context context) {

        return new BlinkVideoView(context);
    }

    /**
     * 开始视频采集和声音采集
     */
    public void startCapture() {
        if (BlinkContext.getInstance().getAudioVideoClient() != null) {
            BlinkContext.getInstance().getAudioVideoClient().startCapture();
        }
    }

    /**
     * 停止视频采集和声音采集
     */
    public void stopCapture() {
        if (BlinkContext.getInstance().getAudioVideoClient() != null) {
            BlinkContext.getInstance().getAudioVideoClient().stopCapture();
        }
    }

    /**
     * Returns null until BlinkContext.appContext has been set, which makes setEnableSpeakerphone a
     * no-op before init.
     */
    private AudioManager getAudioManager() {
        if (null != BlinkContext.appContext) {
            return (AudioManager) BlinkContext.appContext.getSystemService(Context.AUDIO_SERVICE);
        } else {
            return null;
        }
    }

    /**
     * 是否从扬声器输出
     *
     * @param value true：开启扬声器，false：关闭扬声器
     */
    public void setEnableSpeakerphone(boolean value) {
        AudioManager audioMgr = getAudioManager();
        if (null != audioMgr) {
            audioMgr.setSpeakerphoneOn(value);
        }
    }

    /**
     * 是否发送丢包报告
     *
     * @param enable true：发送，false：不发送
     */
    public void enableSendLostReport(boolean enable) {

        if (enable) {
            ConfigParameter.enableSendLostReport = true;
        } else {
            ConfigParameter.enableSendLostReport = false;
        }
    }

    /**
     * 设置连接模式，是TCP还是QUIC
     *
     * @param connectType true表示QUIC, false表示TCP
     */
    public void setBlinkConnectionMode(boolean connectType) {

        if (connectType) {
            ConfigParameter.blinkConnectionMode = BlinkConnectionMode.QUIC;
        } else {
            ConfigParameter.blinkConnectionMode = BlinkConnectionMode.TCP;
        }

    }

    /**
     * 打开日志,设置记录日志的路径
     *
     * @param path 日志路径
     */
    public void setBlinkLog(String path) {

        FileLogUtil.setFileLog(path);

    }


  /**
   *  关闭/打开说话的权限/设备
   * @param type 设备类型{@link BlinkDeviceType}当前用户设备类型：摄像头或麦克风或两者都有
   * @param open true为开启，false为关闭
   * @return 返回错误值，0表示无错误
   */
    public int controlAudioVideoDevice( BlinkDeviceType type, boolean open) {
        // Sends 1 to open and 2 to close together with the device code, for example 2 and 2 to
        // close the microphone, and always returns 0.
        BlinkContext.getInstance().getSignalManager().turnTalkType(open ? 1 : 2,type.value);
        return 0;
    }


    /**
     * 共享屏幕
     * @param open true为开启，false为关闭
     * @return 返回错误值，0表示无错误
     */
    public int shareScreen(boolean open) {
        // Same 1-open and 2-close code as device control, and the result is always 0.
        BlinkContext.getInstance().getSignalManager().screenSharing(open?1:2);
       return 0;
    }


    /**
     * 电子白板是否已经存在
     */
    public boolean isWhiteBoardExist() {
        return ConfigParameter.isWhiteBoardExist;
    }

    /**
     * 判断当前是否有连接的用户
     */
    public boolean hasConnectedUser() {
        // Returns false rather than throwing when the context or the client does not exist.
        if (null == BlinkContext.getInstance() || null == BlinkContext.getInstance().getAudioVideoClient()) {
            return false;
        }

        return BlinkContext.getInstance().getAudioVideoClient().hasConnectedUser();
    }




    public void setExternalEncryptFilePath(String path) {

        // An empty path or a file that does not exist clears the stored path to an empty string
        // and logs the rejected path; otherwise the path is stored as given.
        if (TextUtils.isEmpty(path) || !(new File(path)).exists()) {
            ConfigParameter.encryptFilePath = "";
            FinLog.e(TAG, "Encrypt File 不存在： " + path);
        } else {
            ConfigParameter.encryptFilePath = path;
        }
    }

    public void setExternalEncrypt(boolean enable) {
        ConfigParameter.enableExternalEncrypt = enable;

    }


    /**
     * 本地从观察者切换为普通用户
     */
    private void upgradeToNormalUser() {
        // Switches the local client using false, the same argument that
        // answerUpgradeObserverToNormalUser passes when it accepts.
        if (BlinkContext.getInstance().getAudioVideoClient() != null) {
            BlinkContext.getInstance().getAudioVideoClient().changeToObserverOrNormal(false);
        }
    }


    /**
     * 观察者申请成为普通用户
     *
     * @return 返回错误值，0为向服务器发送申请任务成功，2为普通用户调用错误
     */
    public int observerRequestBecomeNormalUser() {
        // Only a Normal user gets 2; both Observer and Host send request code 1 through apply.
        if (BlinkContext.ConfigParameter.userType == UserType.Blink_User_Normal) {
            return 2;
        }
        BlinkContext.getInstance().getSignalManager().apply(BlinkActionType.RequestUpgradeToNormal.getValue());
        return 0;
    }


    /**
     * 获取邀请URL
     *
     * @return 返回错误值，0表示无错误
     */
    public int getInviteURL() {
        // Sends apply code 3 and returns 0 without waiting for the URL.
        BlinkContext.getInstance().getSignalManager().apply(BlinkActionType.GetInviteUrl.getValue());
        return 0;
    }

    /**
     * 普通用户申请成为主持人
     *
     * @return 返回错误值，0表示无错误
     */
    public int normalUserRequestHostAuthority() {
        // Sends apply code 2; the outcome arrives later through the event handlers.
        BlinkContext.getInstance().getSignalManager().apply(BlinkActionType.GetHostAuthority.getValue());

        return 0;
    }


    /**
     * 主持人权限管理：将普通用户降级为观察者
     *
     * @param userID 目标用户的userID
     * @return 返回错误值，0表示无错误
     */
    public int degradeNormalUserToObserver(String userID) {
        // changeRole codes: 1 demotes, 2 promotes and 3 removes the target user.
        BlinkContext.getInstance().getSignalManager().changeRole(userID, BlinkActionType.DegradeToObserver.getValue());
        return 0;
    }

    /**
     * 主持人权限管理：将观察者升级为普通用户
     *
     * @param userID 目标用户的userID
     * @return 返回错误值，0表示无错误
     */
    public int upgradeObserverToNormalUser(String userID) {
        BlinkContext.getInstance().getSignalManager().changeRole(userID, BlinkActionType.UpgradeToNormal.getValue());
        return 0;
    }

    /**
     * 主持人权限管理：主持人移除成员
     *
     * @param userID 目标用户的userID
     * @return 返回错误值，0表示无错误
     */
    public int removeUser(String userID) {
        BlinkContext.getInstance().getSignalManager().changeRole(userID, BlinkActionType.RemoveUser.getValue());
        return 0;
    }

    /**
     * 主持人对于用户音频、视频的管理
     *
     * @param userID 用户的userID
     * @param type   设备类型{@link BlinkDeviceType}当前用户设备类型：摄像头或麦克风或两者都有
     * @param open   true为开启，false为关闭
     * @return 返回错误值，0表示无错误
     */
    public int hostControlUserDevice(String userID, BlinkDeviceType type, boolean open) {
        // Sends manageAction with 1 to open or 2 to close, followed by the device code; for
        // example, opening both devices sends 1 and 3.
        BlinkContext.getInstance().getSignalManager().manageAction(userID, open? BlinkActionType.InviteToOpen.getValue():BlinkActionType.Close.getValue(),type.getValue());
        return 0;
    }

    /**
     * 是否同意升级观察者为普通用户
     *
     * @param userID   观察者ID
     * @param isAccept true为同意，false为拒绝申请
     * @return 返回错误值，0表示无错误
     */
    public int answerUpgradeObserverToNormalUser(String userID, boolean isAccept) {
        // On accept, the local client is switched before the answer is sent, so media changes
        // before the server hears the result.
        if (isAccept)upgradeToNormalUser();
        // channelAnswer takes the answer type, the device code (-1 here) and 1 to accept or 2 to
        // deny.
        BlinkContext.getInstance().getSignalManager().channelAnswer(userID, BlinkAnswerType.UpgradeToNormal.getValue(), BlinkDeviceType.None.getValue(),isAccept? BlinkActionType.Accept.getValue():BlinkActionType.Deny.getValue());
        return 0;
    }

    /**
     * 是否同意主持人对普通用户降级
     *
     * @param userID   操作人的userID
     * @param isAccept true为同意，false为拒绝
     * @return 返回错误值，0表示无错误
     */
    public int answerDegradeNormalUserToObserver(String userID, boolean isAccept) {
        // Only the answer is sent; the local client's role is not changed here, unlike the
        // accepting upgrade.
        BlinkContext.getInstance().getSignalManager().channelAnswer(userID, BlinkAnswerType.DegradeToObserver.getValue(), BlinkDeviceType.None.getValue(),isAccept? BlinkActionType.Accept.getValue():BlinkActionType.Deny.getValue());
        return 0;
    }

    /**
     * 是否同意观察者成为普通用户的申请
     *
     * @param userID   操作人的userID
     * @param isAccept true为同意，false为拒绝
     * @return 返回错误值，0表示无错误
     */
    public int answerObserverRequestBecomeNormalUser(String userID, boolean isAccept) {
        // Answer type 2 with device -1; accepted or denied as 1 or 2.
        BlinkContext.getInstance().getSignalManager().channelAnswer(userID, BlinkAnswerType.RequestUpgradeToNormal.getValue(), BlinkDeviceType.None.getValue(), isAccept ? BlinkActionType.Accept.getValue() : BlinkActionType.Deny.getValue());
        return 0;
    }

    /**
     * 是否同意主持人对用户音频、视频的操作
     *
     * @param userID    操作人的userID
     * @param dType     控制的设备类型 麦克风 摄像头 麦克风+摄像头
     * @param isInvited true为开启，false为关闭设备
     * @param isAccept  true为同意，false为拒绝
     * @return 返回错误值，0表示无错误
     */
    public int answerHostControlUserDevice(String userID, BlinkDeviceType dType, boolean isInvited, boolean isAccept) {
        // isInvited picks answer type 3 (open) or 5 (close), and dType carries the device code,
        // for example 3, 2, 1 to accept opening the microphone.
        BlinkContext.getInstance().getSignalManager().channelAnswer(userID, isInvited ? BlinkAnswerType.InviteToOpen.getValue() : BlinkAnswerType.InviteToClose.getValue(), dType.getValue(), isAccept ? BlinkActionType.Accept.getValue() : BlinkActionType.Deny.getValue());

        return 0;
    }

    /**
     * 设置接收的音/视频流流数据类型
     *
     * @param streamTypeModeList
     */
    public void subscribeStream(ArrayList<MediaStreamTypeMode> streamTypeModeList) {
        // The list is passed to the signal manager unchanged.
        BlinkContext.getInstance().getSignalManager().updateMediaStreamType(streamTypeModeList);
    }


}
