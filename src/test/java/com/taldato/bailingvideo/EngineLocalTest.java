/*
 * Checks the engine's local features, several of them without joining a channel. It drives
 * BlinkEngine and then reads the resulting static ConfigParameter values, or private fields of the
 * audio and video client by reflection. Because so much engine state is static, restoreSettings
 * puts the video, rate, codec, report, encryption, debug-callback and log settings back after each
 * test. Asynchronous effects are checked through waitFor, and two tests build a call by having bob
 * offer the same SDP ChannelTest uses.
 */
package com.taldato.bailingvideo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.blink.AudioTrack;
import com.blink.CameraVideoCapturer;
import com.blink.StatsReport;
import com.blink.VideoTrack;
import com.sun.net.httpserver.HttpServer;
import com.taldato.bailingvideo.BlinkEngine.BlinkConnectionMode;
import com.taldato.bailingvideo.BlinkEngine.BlinkVideoProfile;
import com.taldato.bailingvideo.BlinkEngine.ParameterKey;
import com.taldato.bailingvideo.engine.binstack.http.BlinkHttpClient;
import com.taldato.bailingvideo.engine.binstack.json.module.StatusReport;
import com.taldato.bailingvideo.engine.binstack.json.module.StatusReportParser;
import com.taldato.bailingvideo.engine.binstack.util.BlinkUtils;
import com.taldato.bailingvideo.engine.binstack.util.TrafficInfo;
import com.taldato.bailingvideo.engine.connection.AudioVideoClient;
import com.taldato.bailingvideo.engine.context.BlinkContext;
import com.taldato.bailingvideo.engine.context.BlinkContext.ConfigParameter;
import com.taldato.bailingvideo.engine.signal.SignalSnifferManager;
import com.taldato.bailingvideo.engine.signal.SignalTransferManager;
import com.taldato.bailingvideo.engine.view.BlinkVideoView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The engine's local features as an app drives them: start, video settings, local media, views, file
 * log, encryption settings, traffic speeds, the HTTP client, the channel broadcasts and the call
 * statistics.
 */
public class EngineLocalTest extends EngineTestBase {
    private static final String BOB_SDP = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=ssrc:11 msid:bob boba1\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\na=rtpmap:96 VP8/90000\r\na=ssrc:12 msid:bob bobv1\r\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final BlinkEngine engine = BlinkEngine.getInstance();

    @After
    public void restoreSettings() {
        // These values are the starting point the tests assume. For example, minRate 50 must
        // survive an unreadable min-rate value.
        BlinkVideoProfile profile = BlinkVideoProfile.BLINK_VIDEO_PROFILE_480P_15f_1;
        ConfigParameter.videoWidth = BlinkUtils.ProfileVideoWidth = profile.getVideoWidth();
        ConfigParameter.videoHeight = BlinkUtils.ProfileVideoHeight = profile.getVideoHeight();
        ConfigParameter.videoFps = profile.getVideoFps();
        ConfigParameter.minRate = 50;
        ConfigParameter.maxRate = 600;
        ConfigParameter.connectionCodecs = ConfigParameter.CONNECTION_VIDEO_CODECS_H264;
        ConfigParameter.enableSendLostReport = false;
        ConfigParameter.encryptFilePath = "";
        ConfigParameter.enableExternalEncrypt = false;
        StatusReportParser.debugCallbacks = null;
        engine.setBlinkLog("");
    }

    @Test
    public void serverAddressSetsTransportAndAddress() {
        BlinkEngine.setVOIPServerAddress("quic://127.0.0.1:7001");
        assertEquals("127.0.0.1:7001", SignalTransferManager.cmpServerUrl);
        assertEquals("127.0.0.1:7001", SignalSnifferManager.snifferServerUrl);
        assertEquals(BlinkConnectionMode.QUIC, ConfigParameter.blinkConnectionMode);
        BlinkEngine.init(app, "tcp://127.0.0.1:7002");
        assertEquals("127.0.0.1:7002", SignalTransferManager.cmpServerUrl);
        assertEquals("127.0.0.1:7002", SignalSnifferManager.snifferServerUrl);
        assertEquals(BlinkConnectionMode.TCP, ConfigParameter.blinkConnectionMode);
        BlinkEngine.setVOIPServerAddress("quic://127.0.0.1:7003");
        // An address with no scheme falls back to TCP, even right after a QUIC one.
        BlinkEngine.setVOIPServerAddress("127.0.0.1:7004");
        assertEquals("127.0.0.1:7004", SignalTransferManager.cmpServerUrl);
        assertEquals(BlinkConnectionMode.TCP, ConfigParameter.blinkConnectionMode);
    }

    @Test
    public void videoParametersAndChangeVideoSize() throws Exception {
        Map<String, Object> config = new HashMap<String, Object>();
        config.put(ParameterKey.KEY_VIDEO_PROFILE, BlinkVideoProfile.BLINK_VIDEO_PROFILE_720P_15f);
        config.put(ParameterKey.KEY_VIDEO_MAX_RATE, 1000);
        // A min rate that is not a number is ignored, leaving the 50 that restoreSettings put
        // there.
        config.put(ParameterKey.KEY_VIDEO_MIN_RATE, "fast");
        config.put(ParameterKey.KEY_VIDEO_CODECS, BlinkEngine.BlinkVideoCodecs.VP8);
        config.put(ParameterKey.KEY_USER_TYPE, BlinkEngine.UserType.Blink_User_Host);
        engine.setVideoParameters(config);
        assertEquals(1000, ConfigParameter.maxRate);
        assertEquals(50, ConfigParameter.minRate);
        assertEquals("VP8", ConfigParameter.connectionCodecs);
        assertEquals(BlinkEngine.UserType.Blink_User_Host, ConfigParameter.userType);

        // Creating the client builds the video source from the stored profile: 1280x720 at 15
        // frames for 720P_15f.
        engine.initialAudioVideoClient();
        Object source = field(BlinkContext.getInstance().getAudioVideoClient(), "videoSource");
        assertEquals("VideoSource 1280x720@15", source.toString());
        engine.changeVideoSize(BlinkVideoProfile.BLINK_VIDEO_PROFILE_480P_30f_1);
        // The source changes asynchronously, so its text is polled until the new frame rate shows.
        waitFor(() -> source.toString().endsWith("@30"));
        assertEquals("VideoSource 640x480@30", source.toString());
        // The 1080P change leaves the stored values at those of the 480P 30-frame profile, kept as
        // width 480 and height 640.
        engine.changeVideoSize(BlinkVideoProfile.BLINK_VIDEO_PROFILE_1080P_15f);
        assertEquals(480, ConfigParameter.videoWidth);
        assertEquals(640, ConfigParameter.videoHeight);
        assertEquals(30, ConfigParameter.videoFps);
        // The 720P change is taken, and the stored height becomes 1280, the longer side, just as
        // 640 was above.
        engine.changeVideoSize(BlinkVideoProfile.BLINK_VIDEO_PROFILE_720P_30f);
        assertEquals(1280, ConfigParameter.videoHeight);

        // A map with this single key changes only audio-only mode.
        engine.setVideoParameters(Collections.<String, Object>singletonMap(ParameterKey.KEY_IS_AUDIO_ONLY, true));
        assertTrue(ConfigParameter.isAudioOnly);
    }

    @Test
    public void localMediaReachesTracksCapturerAndSpeaker() throws Exception {
        // The local view is set before joining, so the view manager binds the local track to it
        // when that track arrives.
        BlinkVideoView local = BlinkEngine.createVideoView(app);
        engine.setLocalVideoView(local);
        join("alice", "room");
        VideoTrack video = local.getVideoTrack();
        AudioVideoClient client = BlinkContext.getInstance().getAudioVideoClient();
        AudioTrack audio = (AudioTrack) field(client, "localAudioTrack");
        CameraVideoCapturer capturer = (CameraVideoCapturer) field(client, "videoCapturer");
        // After joining, local video and audio are on, the local view is mirrored by
        // setLocalRender, and the camera is capturing.
        assertTrue(video.enabled() && audio.enabled() && local.isMirror() && capturer.isCapturing());

        engine.closeLocalVideo(true);
        engine.muteMicrophone(true);
        waitFor(() -> !video.enabled() && !audio.enabled());
        assertFalse(video.enabled() || audio.enabled());
        // Switching the camera turns mirroring off, again asynchronously.
        engine.switchCamera();
        waitFor(() -> !local.isMirror());
        assertFalse(local.isMirror());
        engine.stopCapture();
        assertFalse(capturer.isCapturing());
        engine.startCapture();
        assertTrue(capturer.isCapturing());
        engine.setEnableSpeakerphone(true);
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
    }

    @Test
    public void withoutACameraTheAudioStillGoesOut() throws Exception {
        // With no camera info, alice's member description must list one audio ssrc line with her
        // msid and no video line.
        ShadowCamera.clearCameraInfo();
        join("alice", "room");
        // Polls for up to 10 s. String.valueOf keeps a member that is not yet listed from
        // throwing.
        for (int i = 0; i < 1000 && !String.valueOf(server.describeMember("1room", "alice")).contains("msid:alice"); i++) {
            Thread.sleep(10);
        }
        String alice = server.describeMember("1room", "alice");
        assertTrue(alice, alice.matches(".*\"audio\":\\[\"a=ssrc:\\d+ msid:alice \\w+a1\"].*"));
        assertFalse(alice, alice.contains("\"video\":[\""));
    }

    @Test
    public void viewsBindTracksAndLeaveReleasesThem() throws Exception {
        BlinkVideoView bobView = BlinkEngine.createVideoView(app);
        // Bob's view is set before any of his tracks exist, and the local view after the join, so
        // both orders of view and track arrival in the view manager are covered.
        engine.setRemoteVideoView(bobView, "bob");
        join("alice", "room");
        BlinkVideoView local = BlinkEngine.createVideoView(app);
        engine.setLocalVideoView(local);
        callWithBob();
        VideoTrack localTrack = local.getVideoTrack();
        VideoTrack bobTrack = bobView.getVideoTrack();
        assertTrue(localTrack.id().endsWith("v1"));
        assertEquals("bobv1", bobTrack.id());
        // Bob's track must have exactly one renderer, his view.
        assertEquals(Collections.singletonList(bobView), bobTrack.renderers);
        assertTrue(localTrack.renderers.contains(local));
        AudioVideoClient client = BlinkContext.getInstance().getAudioVideoClient();

        // Leaving releases every view: both views lose their tracks, and both tracks lose their
        // renderers.
        engine.leaveChannel();
        assertNull(local.getVideoTrack());
        assertNull(bobView.getVideoTrack());
        assertTrue(localTrack.renderers.isEmpty() && bobTrack.renderers.isEmpty());
        // the hung-up client holds no call and no tiny video source
        waitFor(() -> !client.isInCall());
        assertFalse(client.isInCall());
        assertNull(field(client, "tinyVideoSource"));
    }

    @Test
    public void blinkLogWritesLaterLinesToFile() throws Exception {
        // Lines logged after setBlinkLog go to the file, and changeVideoSize(null) logs one such
        // line.
        File log = folder.newFile("blink.log");
        engine.setBlinkLog(log.getPath());
        engine.changeVideoSize(null);
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("videoProfile is null"));
    }

    @Test
    public void externalEncryptFileMustExist() throws Exception {
        String path = folder.newFile("key.bin").getPath();
        engine.setExternalEncryptFilePath(path);
        assertEquals(path, ConfigParameter.encryptFilePath);
        // A path to a missing file resets the stored path to empty instead of keeping the previous
        // one.
        engine.setExternalEncryptFilePath(path + ".missing");
        assertEquals("", ConfigParameter.encryptFilePath);
        engine.setExternalEncrypt(true);
        assertTrue(ConfigParameter.enableExternalEncrypt);
    }

    /** TrafficStats with this app's own counters, which Robolectric's shadow leaves unsupported. */
    @Implements(TrafficStats.class)
    public static class UidTrafficStats extends ShadowTrafficStats {
        /**
         * Static, so a test can set the app's counters before reading them. The uid argument is
         * ignored.
         */
        static long uidRxBytes;
        static long uidTxBytes;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return uidRxBytes;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return uidTxBytes;
        }
    }

    @Test
    @Config(shadows = UidTrafficStats.class)
    public void trafficSpeedsInKilobytes() throws Exception {
        List<Object> posted = new ArrayList<Object>();
        // Collects whatever the traffic monitor posts to the main looper.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                posted.add(msg.obj);
            }
        };
        ShadowTrafficStats.setTotalTxBytes(100000);
        TrafficInfo info = new TrafficInfo(app, handler);
        info.startCalculateNetSpeed();
        // The counter rises by 1280 bytes after monitoring starts. That is 1.25 KB, and the posted
        // speed must read 1.3, the value rounded to one decimal.
        ShadowTrafficStats.setTotalTxBytes(100000 + 1280);
        waitFor(() -> !posted.isEmpty());
        assertFalse(posted.isEmpty());
        info.stopCalculateNetSpeed();
        assertEquals(1.3, ((TrafficInfo.NetSpeed) posted.get(0)).sendSpeed, 0);

        // A counter that falls, here from 101280 to 50000, must give a speed of 0.
        ShadowTrafficStats.setTotalTxBytes(50000);
        assertEquals(0.0, info.getNetSendSpeed(), 0);
        // A rise of one byte more than 10000 KB must also give 0.
        ShadowTrafficStats.setTotalTxBytes(50000 + 10000 * 1024 + 1);
        assertEquals(0.0, info.getNetSendSpeed(), 0);

        // the total is this app's received plus this app's sent bytes
        UidTrafficStats.uidRxBytes = 1000;
        UidTrafficStats.uidTxBytes = 2000;
        // 1000 received bytes plus 2000 sent bytes give 3000.
        assertEquals(3000, info.getTrafficInfo());
    }

    @Test
    public void httpClientPlainAndQuic() throws Exception {
        // Builds a 20000-character body, so the QUIC path must return a long response whole.
        StringBuilder big = new StringBuilder();
        while (big.length() < 20000) {
            big.append("0123456789");
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the method and the request body, and appends the long body for the /big path
        // only.
        http.createContext("/", exchange -> {
            String in = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = (exchange.getRequestMethod() + ":" + in + (exchange.getRequestURI().getPath().equals("/big") ? big : ""))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            assertEquals("GET:", BlinkHttpClient.getInstance().doGet(url + "/"));
            assertEquals("POST:hi", BlinkHttpClient.getInstance().doPost(url + "/", "hi"));
            BlockingQueue<String> results = new LinkedBlockingQueue<String>();
            // one instance for every QUIC request, each parsed afresh
            BlinkHttpClient client = BlinkHttpClient.getInstance();
            client.doGetQuic(url + "/big", (body, e) -> results.add(body));
            String result = results.poll(10, TimeUnit.SECONDS);
            assertTrue(String.valueOf(result).substring(0, 40), ("GET:" + big).equals(result));
            client.doPostQuic(url + "/", "hi", (body, e) -> results.add(body));
            assertEquals("POST:hi", results.poll(10, TimeUnit.SECONDS));
            http.stop(0);
            // nothing listens now: the error comes back with an empty body
            client.doGetQuic(url + "/", (body, e) -> results.add(body + (e != null)));
            assertEquals("true", results.poll(10, TimeUnit.SECONDS));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void channelBroadcastsReachHandler() throws Exception {
        join("alice", "room");
        engine.requestWhiteBoardURL();
        String url = await("onWhiteBoardURL[");
        assertTrue(url, url.endsWith("&type=android]"));
        // For an observer, the URL must gain role=guest after the android type.
        ConfigParameter.userType = BlinkEngine.UserType.Blink_User_Observer;
        // Clearing the events makes the next await return the new URL instead of the first one.
        synchronized (events) {
            events.clear();
        }
        engine.requestWhiteBoardURL();
        url = await("onWhiteBoardURL[");
        assertTrue(url, url.endsWith("&type=android&role=guest]"));
        engine.leaveChannel();
        await("onLeaveComplete[true]");
    }

    @Test
    public void joinWithoutServerReports5008() throws Exception {
        // With nothing listening, joining must report state 5008.
        server.stop();
        engine.joinChannel("alice", "alice name", "", "room");
        await("onConnectionStateChanged[5008]");
    }

    @Test
    public void callStatisticsAndLossReports() throws Exception {
        List<StatusReport> stats = Collections.synchronizedList(new ArrayList<StatusReport>());
        // Every parsed StatusReport is also handed to this list, so the test can read what the
        // parser produced.
        StatusReportParser.debugCallbacks = stats::add;
        // Turns on loss reports, which the sent-loss and received-loss callbacks below expect.
        engine.enableSendLostReport(true);
        join("alice", "room");
        callWithBob();
        await("onNetworkSentLost[");
        await("onNetworkReceiveLost[");
        await("onAudioInputLevel[");
        waitFor(() -> !stats.isEmpty());
        // The first report must already hold an audio receive entry keyed by bob, mapped from his
        // track.
        assertTrue(stats.get(0).statusAudioRcvs.containsKey("bob"));
    }

    @Test
    public void bitRatesFromLargeByteCounters() {
        List<StatusReport> stats = new ArrayList<StatusReport>();
        StatusReportParser.debugCallbacks = stats::add;
        StatusReportParser parser = new StatusReportParser();
        HashMap<String, String> tracks = new HashMap<String, String>();
        // Maps bob's track id to his user id, as a call would.
        tracks.put("bobv1", "bob");
        // Three reports with growing received-byte totals. The last total is above the int range,
        // so the counters must be handled as longs.
        for (String bytes : new String[]{"268000000", "269000000", "3000000000"}) {
            parser.parse(new StatsReport[]{new StatsReport("ssrc", new StatsReport.Value[]{
                    new StatsReport.Value("googTrackId", "bobv1"), new StatsReport.Value("mediaType", "video"),
                    new StatsReport.Value("packetsReceived", "1"), new StatsReport.Value("bytesReceived", bytes)})}, tracks);
        }
        // From 268000000 to 269000000 bytes: 269000000*8/1024 is 2101562 and 268000000*8/1024 is
        // 2093750, giving 7812.
        assertEquals(7812, stats.get(1).bitRateRcv);
        // The jump to 3000000000 bytes is worked out the same way in long arithmetic: 23437500
        // minus 2101562 gives 21335938.
        assertEquals(3000000000L * 8 / 1024 - 269000000L * 8 / 1024, stats.get(2).bitRateRcv);
    }

    /**
     * Bob joins the channel and offers his audio and video stream to alice through the relay.
     */
    private void callWithBob() throws Exception {
        RawMember bob = new RawMember("bob", server.getPort());
        // The join must answer -128, as every successful join in these tests does.
        assertEquals(-128, bob.join("1room", 1).getStatusCode());
        await("onUserJoined[bob");
        // Bob offers through the relay with the SDP whose tracks are boba1 and bobv1.
        bob.send((byte) 2, 0, 10, 1L, 18, "1room", 1, "bob", 2, "relay",
                "{\"type\":\"offer\",\"sdp\":\"" + BOB_SDP.replace("\r\n", "\\r\\n") + "\"}");
        await("onNotifyUserVideoCreated[bob");
    }

    /**
     * Runs the main looper until the condition holds or 10 s have passed; the caller asserts.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks from the runtime class up to Object, since the field may be declared on a
        // superclass. The first class that declares the name wins.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
