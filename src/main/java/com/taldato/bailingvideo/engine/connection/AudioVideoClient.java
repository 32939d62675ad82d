/*
 * Sets up and tears down the local media side of a call on Android. It loads the native library,
 * builds one connection factory, and creates a local audio track, a camera video track and a
 * smaller second video track fed from the same camera. The constructor starts the executor and
 * tries to build all of this at once, in the order factory, audio constraints, audio track,
 * capturer, main video track, tiny track, because each step reads what the step before it set.
 * Mute, camera switch, format change, hangup and observer switching are queued on the executor.
 * The tiny-size update and start/stop capture run on the caller's thread. It also keeps connected
 * user ids and joined-user states for subclasses, which own the actual peer connection through
 * closeBlinkConnection and getBlinkConnection.
 */
package com.taldato.bailingvideo.engine.connection;

import android.content.Context;
import android.os.Build;

import com.taldato.bailingvideo.BlinkEngine;
import com.taldato.bailingvideo.engine.binstack.util.BlinkSessionManager;
import com.taldato.bailingvideo.engine.binstack.util.BlinkUtils;
import com.taldato.bailingvideo.engine.binstack.util.FinLog;
import com.taldato.bailingvideo.engine.binstack.util.LooperExecutor;
import com.taldato.bailingvideo.engine.binstack.util.UserState;
import com.taldato.bailingvideo.engine.context.BlinkContext;
import com.taldato.bailingvideo.engine.context.BlinkContext.ConfigParameter;
import com.taldato.bailingvideo.engine.view.BlinkVideoViewManager;
import com.blink.AudioSource;
import com.blink.AudioTrack;
import com.blink.BlinkConnectionFactory;
import com.blink.BlinkConnectionFactory.Options;
import com.blink.Camera1Enumerator;
import com.blink.CameraEnumerationAndroid.CaptureFormat;
import com.blink.CameraEnumerator;
import com.blink.CameraVideoCapturer;
import com.blink.CameraVideoCapturer.CameraSwitchHandler;
import com.blink.EglBase14;
import com.blink.ManualVideoCapture;
import com.blink.MediaCodecVideoEncoder;
import com.blink.MediaConstraints;
import com.blink.MediaConstraints.KeyValuePair;
import com.blink.MediaStream;
import com.blink.VideoSource;
import com.blink.VideoTrack;
import com.blink.voiceengine.BlinkAudioManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must supply closeBlinkConnection, which closeInternal calls between stopping capture
 * and disposing sources, and isInCall.
 */
public abstract class AudioVideoClient implements AudioVideoClientOperator {

    private final static String TAG = "AudioVideoClient";

    /**
     * ***************** Java AGC设置begin ******************
     */
    private int agcDefaultConfig = 12;
    /**
     * Keyed by Build.MODEL. Its only entry maps to 12, the same as the default, so every device
     * currently ends up with 12.
     */
    private final static Map<String, Integer> AGC_CONFIG_MAP = new HashMap<String, Integer>();

    static {
        AGC_CONFIG_MAP.put("Nexus 5", 12);
    }

    // Mediastream
    MediaStream mediaStream;
    /**
     * Only created when BlinkUtils.isMediaStreamTiny is true at the time createLocalMediaStream
     * runs; otherwise it stays null.
     */
    MediaStream mediaStreamTiny;

    // 音频回音消除
    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "echoCancellation";
    private static final String AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT = "googEchoCancellation2";
    private static final String AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT = "googDAEchoCancellation";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";// 自动增益
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";

    // 视频参数
    private static final String MAX_VIDEO_WIDTH_CONSTRAINT = "maxWidth";
    private static final String MIN_VIDEO_WIDTH_CONSTRAINT = "minWidth";
    private static final String MAX_VIDEO_HEIGHT_CONSTRAINT = "maxHeight";
    private static final String MIN_VIDEO_HEIGHT_CONSTRAINT = "minHeight";
    private static final String MAX_VIDEO_FPS_CONSTRAINT = "maxFrameRate";
    private static final String MIN_VIDEO_FPS_CONSTRAINT = "minFrameRate";
    private static final int MAX_VIDEO_WIDTH = 640;
    private static final int MAX_VIDEO_HEIGHT = 640;
    private static final int MIN_VIDEO_FPS = 15;

    /**
     * Set from the enumerator's device count in createCapturer; switchCameraInternal refuses to
     * switch unless it is at least 2.
     */
    private int numberOfCameras;

    private CameraVideoCapturer videoCapturer;
    /**
     * Receives frames forwarded from videoCapturer through setManualCaptureDataObserver and feeds
     * them to tinyVideoSource.
     */
    private ManualVideoCapture manualVideoCapturer;

    BlinkConnectionFactory factory;

    private VideoTrack tinyVideoTrack;
    private VideoTrack localVideoTrack;
    private AudioTrack localAudioTrack;
    private VideoSource videoSource;
    private VideoSource tinyVideoSource;
    private AudioSource audioSource;

    private MediaConstraints videoConstraints;
    private MediaConstraints audioConstraints;

    /**
     * Single queue that serializes the public operations so they never overlap with hangup's
     * teardown.
     */
    LooperExecutor executor;

    private Context context;
    BlinkConnectionEvents blinkConnectionEvents;

    /**
     * Set true only after the factory, constraints, AGC setting and track creation steps have run;
     * any exception in createBlinkConnectionFactory resets it to false.
     */
    boolean isBlinkconnectionFactoryInited = false;

    /**
     * Maps user id to its latest UserState; onUserJoined and normalUserToObserver replace entries
     * rather than merging them.
     */
    public HashMap<String, UserState> joinedUsers = new HashMap<String, UserState>();

    /**
     * Set during factory creation when EGL 1.4 and a shared base context are present, and passed
     * to Camera1Enumerator. It must be settled before createAudioVideoTrack runs.
     */
    boolean isCaptureToTextureAvailable = false;

    private AudioVideoClient() {
    }

    public AudioVideoClient(
            Context context, LooperExecutor executor,
            BlinkConnectionEvents blinkConnectionEvents) {
        // Setup happens synchronously on the constructing thread, so the executor is started first
        // so that queued failure notices and later tasks have a running loop.
        this.context = context;
        this.blinkConnectionEvents = blinkConnectionEvents;
        this.executor = executor;

        executor.requestStart();

        createBlinkConnectionFactory(context);
    }

    /**
     * Holds each user id at most once; addConnectedUserId skips ids already present.
     */
    public ArrayList<String> connectedUserList = new ArrayList<String>();

    public void addConnectedUserId(String userId) {
        if (null == connectedUserList) {
            return;
        }
        // contains() uses equals, so the same id string added twice is kept only once.
        if (!connectedUserList.contains(userId)) {
            connectedUserList.add(userId);
        }
    }

    public void removeConnectedUserId(String userId) {
        if (null == connectedUserList) {
            return;
        }
        // Removes the first matching id; unknown ids are ignored.
        connectedUserList.remove(userId);
    }

    public void clearConnectedUserList() {
        if(null == connectedUserList){
            return;
        }
        connectedUserList.clear();
    }

    public boolean hasConnectedUser() {
        if(null == connectedUserList){
            return false;
        }
        if (connectedUserList.size() > 0) {
            return true;
        }
        return false;
    }

    public int getConnectedUserListSize() {
        return connectedUserList.size();
    }

    /**
     * Written once by the static block below when the class loads. createBlinkConnectionFactory
     * checks it before touching any native API.
     */
    static boolean isSoLoaded;

    static {
        // On a caught exception the block rethrows as RuntimeException, so class loading fails
        // instead of leaving isSoLoaded false.
        try {
            System.loadLibrary("_blink_so");
            isSoLoaded = true;
            FinLog.d(TAG, "'lib_blink_so.so' loaded!");
        } catch (Exception e) {
            e.printStackTrace();
            isSoLoaded = false;
            throw new RuntimeException("load 'lib_blink_so.so' failed!!");
        }
    }

    // 创建rtc工厂
    private void createBlinkConnectionFactory(Context context) {

        try {
            if (!isSoLoaded) {
                FinLog.e(TAG, ".so library file has not been loaded!");
                return;
            }

            FinLog.i(TAG, "createBlinkConnectionFactory");

            // Makes the call idempotent: a second call keeps the existing factory and its tracks.
            if (factory != null) {
                FinLog.i(TAG, "factory is not null!");
                return;
            }

            BlinkAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
            boolean isSuccess =
                    BlinkConnectionFactory.initializeAndroidGlobals(context, true, true, true);

            // On failure the main thread is told via onConnectionStateChanged, but only when both
            // the executor and an event handler exist. Nothing else is created, and
            // isBlinkconnectionFactoryInited stays false.
            if (!isSuccess) {
                FinLog.e("init", "BlinkConnectionFactory init fail!");
                if (null != executor && null != BlinkEngine.getInstance().getBlinkEngineEventHandler()) {
                    executor.executeInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            BlinkEngine.getInstance().getBlinkEngineEventHandler().onConnectionStateChanged(5003);
                        }
                    });
                }
                return;
            }
            BlinkConnectionFactory.initializeFieldTrials(
                    "WebRTC-ImprovedBitrateEstimate/Enabled/WebRTC-FlexFEC-03/Enabled/");

            Options options = new Options();
            options.disableNetworkMonitor = true;
            // Encryption is disabled exactly when ConfigParameter.isSRTP is false, so that flag
            // must be set before construction.
            options.disableEncryption = !BlinkContext.ConfigParameter.isSRTP;
            factory = new BlinkConnectionFactory(options);

            boolean isH264Supported = MediaCodecVideoEncoder.isH264HwSupported();
            FinLog.e(TAG, "isH264Supported = " + isH264Supported);

            // Hardware acceleration uses the view manager's shared base context for both encoder
            // and decoder, so it is only enabled once that context has been created.
            if (EglBase14.isEGL14Supported() && BlinkVideoViewManager.baseContext != null) {

                FinLog.i(TAG, "setVideoHwAccelerationOptions");

                factory.setVideoHwAccelerationOptions(BlinkVideoViewManager.baseContext,
                        BlinkVideoViewManager.baseContext);

                isCaptureToTextureAvailable = true;
            }
            // Constraints must exist before createAudioVideoTrack, because createAudioTrack passes
            // audioConstraints to createAudioSource.
            createMediaConstraints();
            createAudioVideoTrack();

            // createAudioVideoTrack catches its own exceptions, so this flag can be true even when
            // some or all tracks were not created.
            isBlinkconnectionFactoryInited = true;

            // ----xxxxxxxxxxxx---- agc
            {
                FinLog.d("--xxxxxxx-- Build Model : " + Build.MODEL);
                // Looks up the device model; for example a "Nexus 5" gets the map value 12, and
                // any other model keeps agcDefaultConfig.
                if (AGC_CONFIG_MAP.get(Build.MODEL) != null) {
                    agcDefaultConfig = AGC_CONFIG_MAP.get(Build.MODEL);
                    FinLog.d("--xxxxxxx---x-x-x-- Build agcDefaultConfig : "
                            + AGC_CONFIG_MAP.get(Build.MODEL));
                }
                factory.setDefaultAgcConfig(agcDefaultConfig);
                FinLog.d(TAG, "--xxxxxxx Java AGC set: " + agcDefaultConfig);
            }
            // ----xxxxxxxxxxxx---- agc
        } catch (Exception e) {
            isBlinkconnectionFactoryInited = false;
            e.printStackTrace();
        }
    }

    // 创建音视频轨道
    private void createAudioVideoTrack() {

        try {
            // Whether frames are captured to a texture follows isCaptureToTextureAvailable, which
            // is why factory setup decides that flag first.
            CameraEnumerator cameraEnumerator =
                    new Camera1Enumerator(this.isCaptureToTextureAvailable);

            // The audio track comes first, so a device with no usable camera still sends sound.
            // createTinyVideoTrack must run after createVideoTrack because it hooks into
            // videoCapturer.
            createAudioTrack();
            createCapturer(cameraEnumerator);
            // Without a camera the audio track remains, but localVideoTrack, tinyVideoTrack and
            // the tiny source all stay null.
            if (videoCapturer == null) {
                FinLog.e(TAG, "videoCapture is null");
                return;
            }
            createVideoTrack(videoCapturer);
            createTinyVideoTrack();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 创建本地mediaStream
    public void createLocalMediaStream(String userID) {
        // Requires a factory, so it only works after successful construction and before hangup
        // disposes the factory. Calling it again replaces mediaStream with a new stream.
        mediaStream = factory.createLocalMediaStream(userID);

        if (BlinkUtils.isMediaStreamTiny) {
            // The tiny stream id is the user id plus "_tiny", for example "alice_tiny" for
            // "alice".
            mediaStreamTiny = factory.createLocalMediaStream(userID + "_tiny");
        }

        if (localVideoTrack != null) {
            mediaStream.addTrack(localVideoTrack);
        }

        if (localAudioTrack != null) {
            mediaStream.addTrack(localAudioTrack);
        }
        // tiny Track Stream
        if (tinyVideoTrack != null && BlinkUtils.isMediaStreamTiny) {
            mediaStreamTiny.addTrack(tinyVideoTrack);
        }

    }

    // 创建VideoCapturer
    private void createCapturer(CameraEnumerator enumerator) {
        // numberOfCameras counts every enumerated device, front or back.
        final String[] deviceNames = enumerator.getDeviceNames();

        numberOfCameras = deviceNames.length;

        FinLog.i(TAG, "Looking for front facing cameras.");

        for (String deviceName : deviceNames) {
            // First pass tries front-facing cameras only and stops at the first one whose capturer
            // is created. Its supported formats are only logged, not used to choose a size.
            if (enumerator.isFrontFacing(deviceName)) {

                List<CaptureFormat> captureFormats = enumerator.getSupportedFormats(deviceName);

                for (CaptureFormat cf : captureFormats) {
                    FinLog.i("capture format:  ",
                            "W: " + cf.width + "   H:" + cf.height + "   FPS:" + cf.framerate);
                }

                FinLog.i(TAG, "Creating front facing camera capturer. deviceName : " + deviceName);
                videoCapturer = enumerator.createCapturer(deviceName, null);

                // A null capturer falls through to the next front camera, then to the second pass.
                if (videoCapturer != null) {
                    return;
                }
            }

        }

        // No front facing camera, try the other cameras
        FinLog.i(TAG, "Looking for other cameras.");

        // Second pass is reached only if no front camera produced a capturer. It takes the first
        // other camera that works and turns off mirroring on the local render, if one exists.
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {

                FinLog.i(TAG, "Creating other camera capturer.");
                videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    if (BlinkVideoViewManager.getInstance().getLocalRender() != null) {
                        BlinkVideoViewManager.getInstance().getLocalRender().setMirror(false);
                    }

                    return;
                }
            }
        }
    }

    // 创建audiotrack
    private AudioTrack createAudioTrack() {
        audioSource = factory.createAudioSource(audioConstraints);

        // Track id is the session UUID plus "a1". The returned track is also kept in
        // localAudioTrack, which later mute calls use.
        localAudioTrack = factory.createAudioTrack(
                BlinkSessionManager.getInstance().getString(BlinkContext.BLINK_UUID) + "a1", audioSource);

        localAudioTrack.setEnabled(true);
        FinLog.i(TAG, "Create audio track");
        return localAudioTrack;
    }

    // 创建videotrack
    private VideoTrack createVideoTrack(CameraVideoCapturer capturer) {

        videoSource = factory.createVideoSource(capturer);

        // Height is passed before width here and in startCapture, and changeCaptureFormatInternal
        // keeps the same order.
        videoSource.adaptOutputFormat(ConfigParameter.videoHeight, ConfigParameter.videoWidth,
                ConfigParameter.videoFps);// fps

        // Capture starts right away at the configured size, even in audio-only mode; only the
        // track is disabled.
        capturer.startCapture(ConfigParameter.videoHeight, ConfigParameter.videoWidth,
                ConfigParameter.videoFps);

        localVideoTrack = factory.createVideoTrack(
                BlinkSessionManager.getInstance().getString(BlinkContext.BLINK_UUID) + "v1", videoSource);

        // In audio-only mode the track exists but is disabled, so muteVideo(false) can later turn
        // it on.
        localVideoTrack.setEnabled(!ConfigParameter.isAudioOnly);

        // Registers the track under the view manager's localUserId so the local preview can render
        // it.
        BlinkVideoViewManager.getInstance().setVideoTrack(
                BlinkVideoViewManager.getInstance().localUserId, localVideoTrack);

        FinLog.i(TAG, "Create video track: VIDEO_WIDTH=" + ConfigParameter.videoWidth
                + " VIDEO_HEIGHT=" + ConfigParameter.videoHeight + " VIDEO_FPS="
                + ConfigParameter.videoFps);
        return localVideoTrack;
    }

    // 创建manualVideoCapturer、tinyVideoSource、tinyVideoTrack
    private void createTinyVideoTrack() {
        manualVideoCapturer = new ManualVideoCapture();

        // Hooks the tiny capturer onto the main capturer's frames, so videoCapturer must already
        // be non-null.
        videoCapturer.setManualCaptureDataObserver(manualVideoCapturer);

        // Each instance has its own tinyVideoSource, which its closeInternal disposes.
        tinyVideoSource = factory.createVideoSource(manualVideoCapturer);
        int[] size = tinyVideoTrackConfig();
        // Adjust capture format w.r.t configurable framerate.
        tinyVideoSource.adaptOutputFormat(size[0], // 输出宽度
                size[1], // 输出高度
                ConfigParameter.videoFps);// fps

        // The tiny capturer is started with the full configured size; the reduction to the tiny
        // size happens in tinyVideoSource.adaptOutputFormat.
        manualVideoCapturer.startCapture(ConfigParameter.videoHeight, ConfigParameter.videoWidth,
                ConfigParameter.videoFps);
        // Track id is the session UUID plus "v1_tiny", separate from the main "v1" track.
        tinyVideoTrack = factory.createVideoTrack(
                BlinkSessionManager.getInstance().getString(BlinkContext.BLINK_UUID) + "v1_tiny", tinyVideoSource);
    }

    // 对tinyVideoSource进行切换
    public void changeTinyVideoTrack() {
            // Runs on the caller's thread and reads the current ConfigParameter size. It does
            // nothing if the tiny source was never created or tiny streams are turned off.
            if (tinyVideoSource != null && BlinkUtils.isMediaStreamTiny) {
                int[] size = tinyVideoTrackConfig();
                tinyVideoSource.adaptOutputFormat(size[0], // 输出宽度
                        size[1], // 输出高度
                        ConfigParameter.videoFps);// fps
            }
    }

    // 设置小流的参数
    private int[] tinyVideoTrackConfig() {
        // Worked example of the tiny-stream size: the targets are 144 wide and 176 high. For
        // videoHeight 640 and videoWidth 480, scale is max(640/176, 480/144) = 3.64, so the size
        // becomes 176 high by 132 wide. Each side is then cut to a multiple of 16 by
        // BlinkUtils.getInt, so 176 stays 176 and 132 becomes a nearby multiple of 16. If an
        // exception is thrown, whatever size holds at that point is returned.
        int[] size = new int[]{144, 176}; // 小流的目标高宽值，按原始分辨率缩放
        // size[0] is the width target 144 and size[1] the height target 176. Taking the larger
        // ratio makes both sides fit inside the target.
        try {
            int H264RESOLUTIONTIMES = 16;// 16对齐
            // 计算发送视频大小的代码开始 //
            double heightScale = BlinkUtils.div(ConfigParameter.videoHeight, size[1]);
            double widthScale = BlinkUtils.div(ConfigParameter.videoWidth, size[0]);
            double scale = Math.max(heightScale, widthScale);

            double tempHeight = BlinkUtils.div(ConfigParameter.videoHeight, scale);
            double tempWidth = BlinkUtils.div(ConfigParameter.videoWidth, scale);
            // 宽高对齐。
            size[1] =
                    BlinkUtils.getInt(BlinkUtils.div(tempHeight, H264RESOLUTIONTIMES))
                            * H264RESOLUTIONTIMES;
            size[0] =
                    BlinkUtils.getInt(BlinkUtils.div(tempWidth, H264RESOLUTIONTIMES))
                            * H264RESOLUTIONTIMES;
            // 计算发送视频大小的代码结束 //
            FinLog.i(TAG, "tinyVideoTrackConfig videoHeight=" + ConfigParameter.videoHeight
                    + ",videowidth=" + ConfigParameter.videoWidth + "\n" + "tinyVideoTrackWidth="
                    + size[0] + ",,tinyVideoTrackHeight=" + size[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    // 设置音频
    public void setAudioEnabled(final boolean enable) {
        // The enable flag is applied on the executor, and the null check runs when the task
        // executes, not when it is queued.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (localAudioTrack != null)
                    localAudioTrack.setEnabled(enable);
            }
        });
    }

    // 设置视频
    public void setVideoEnabled(final boolean enable) {
        // Same queued pattern as setAudioEnabled, applied to the main camera track only; the tiny
        // track is not touched.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (localVideoTrack != null)
                    localVideoTrack.setEnabled(enable);
            }
        });
    }

    // 创建MediaConstraints
    private void createMediaConstraints() {

        {
            // Every constraint is mandatory. The three standard echo-cancellation keys are off,
            // while DA echo cancellation, gain control, high-pass filter and noise suppression are
            // on.
            audioConstraints = new MediaConstraints();

            FinLog.i(TAG, "Disabling audio processing");

            audioConstraints.mandatory.add(new KeyValuePair(
                    AUDIO_ECHO_CANCELLATION_CONSTRAINT, "false"));

            audioConstraints.mandatory.add(new KeyValuePair(
                    AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT, "false"));

            audioConstraints.mandatory.add(new KeyValuePair(
                    AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT, "false"));

            audioConstraints.mandatory.add(new KeyValuePair(
                    AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT, "true"));

            audioConstraints.mandatory.add(new KeyValuePair(
                    AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "true"));

            audioConstraints.mandatory.add(new KeyValuePair(
                    AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "true"));

            audioConstraints.mandatory.add(new KeyValuePair(
                    AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
        }
    }

    // 切换相机
    private void switchCameraInternal() {
        // Needs at least two enumerated cameras and a live capturer; otherwise it only logs.
        if (numberOfCameras >= 2 && videoCapturer != null) {
            FinLog.i(TAG, "Switch camera");
            videoCapturer.switchCamera(new CameraSwitchHandler() {

                @Override
                public void onCameraSwitchError(String errorDescription) {

                }

                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    if (BlinkVideoViewManager.getInstance().getLocalRender() != null) {

                        if (isFrontCamera) {
                            BlinkVideoViewManager.getInstance().getLocalRender().setMirror(true);
                        } else {
                            BlinkVideoViewManager.getInstance().getLocalRender().setMirror(false);
                        }

                    }
                }

            });
        } else {
            FinLog.e(TAG, "Failed to switch camera. Video: " + ConfigParameter.isAudioOnly
                    + ". Error : " + ". Number of cameras: " + numberOfCameras);
        }
    }

    // 切换相机的参数
    public void changeCaptureFormat(final int width, final int height, final int framerate) {
        // Queued so the format change is ordered after any pending hangup or switch.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                changeCaptureFormatInternal(width, height, framerate);
            }
        });
    }

    // 切换相机的参数
    private void changeCaptureFormatInternal(int width, int height, int framerate) {
        // Refuses in audio-only mode or after teardown, since closeInternal nulls videoCapturer
        // and videoSource together.
        if (ConfigParameter.isAudioOnly || videoCapturer == null) {

            FinLog.e(TAG, "Failed to change capture format. Video: "
                    + ConfigParameter.isAudioOnly + ". Error : ");
            return;
        }
        FinLog.i(TAG, "changeCaptureFormat: " + width + "x" + height + "@" + framerate);
        // Only the source's output format changes; the camera keeps capturing at the size passed
        // to startCapture.
        videoSource.adaptOutputFormat(height, width, framerate);
    }

    // 挂断
    private void closeInternal() {
        // All steps share one try, so an exception stops the remaining disposals at that point.
        try {
            FinLog.i(TAG, "closing BlinkConnectionFactory");

            // Capturers are stopped first so no frames reach the sources while the connection and
            // sources are closed.
            if (videoCapturer != null) {
                videoCapturer.stopCapture();
                videoCapturer = null;

                FinLog.i(TAG, "stop videoCapture!");
            }

            if (manualVideoCapturer != null) {
                manualVideoCapturer.stopCapture();
                manualVideoCapturer = null;
            }

            // The subclass closes its connection before the sources and factory are disposed.
            closeBlinkConnection();

            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;

                FinLog.i(TAG, "close video source.");
            }

            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;

                FinLog.i(TAG, "close audio source.");
            }

            if (tinyVideoSource != null) {
                tinyVideoSource.dispose();
                tinyVideoSource = null;
            }

            // The factory is disposed last because every source and track was created from it.
            // Afterwards factory is null, so createLocalMediaStream can no longer be used.
            if (factory != null) {
                factory.dispose();
                factory = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract void closeBlinkConnection();

    abstract public boolean isInCall();

    @Override
    public void hangup() {
        // Teardown runs on the executor, after any operations already queued.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });
    }

    @Override
    public void switchCamera() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                switchCameraInternal();
            }
        });
    }

    @Override
    public void switchSpeaker(boolean isSpeakerOn) {
    }

    @Override
    public void muteAudio(boolean isMute) {
        setAudioEnabled(!isMute);
    }

    @Override
    public void muteVideo(boolean isMute) {
        setVideoEnabled(!isMute);
    }

    @Override
    public BlinkConnectionClient getBlinkConnection(String userID) {

        // Always null here, so changeToObserverOrNormal does nothing unless a subclass overrides
        // this.
        return null;
    }
    
    public void onUserJoined(String userID, String userName, long talkType, int screenSharingStatus) {
        // Also stores the state in the userState field; an existing entry for the same id is
        // overwritten.
        userState = new UserState(userID, userName, talkType,screenSharingStatus);
        joinedUsers.put(userID, userState);
    }

    public void removeBlinkConnection(String userID) {
        joinedUsers.remove(userID);
    }

    private UserState userState;
    /**
     * Unknown ids are ignored. A known user keeps its name but gets talk type 2 and screen-sharing
     * status 0.
     */
    public void normalUserToObserver(String userId) {
        if(null == joinedUsers){
            return;
        }
        if(joinedUsers.containsKey(userId)){
            UserState userState = new UserState(userId, joinedUsers.get(userId).getUserName(), 2,0);
            joinedUsers.put(userId, userState);
        }
    }

    /**
     * Runs on the caller's thread, not the executor. It restarts capture at the configured size
     * after stopCapture, with errors only printed.
     */
    public void startCapture() {
        try {
            if (videoCapturer != null) {
                videoCapturer.startCapture(ConfigParameter.videoHeight, ConfigParameter.videoWidth, ConfigParameter.videoFps);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopCapture() {
        try {
            // Pauses the camera without releasing anything, so startCapture can resume it; hangup
            // does the full release.
            if (videoCapturer != null ) {
                videoCapturer.stopCapture();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void changeToObserverOrNormal(final boolean isToObserver) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The empty user id is what the subclass receives. The switch needs both a
                // connection and a created local stream.
                BlinkConnectionClient connectionClient = getBlinkConnection("");
                if (connectionClient != null && mediaStream != null) {
                    connectionClient.changeToObserverOrNormal(isToObserver, mediaStream);
                }
            }
        });
    }
}
