/*
 * Drives a channel from alice's side. The engine joins through join, and a RawMember plays bob by
 * sending raw messages with send and reading replies with next. await blocks until a recorded
 * handler event starts with the given prefix and returns that event's text. The header and number
 * helpers read string and 64-bit headers from bob's replies, and sdpJson wraps bob's SDP as an
 * offer or answer body.
 */
package com.taldato.bailingvideo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taldato.bailingvideo.BlinkEngine.BlinkDeviceType;
import com.blink.AudioTrack;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinMessage;
import com.taldato.bailingvideo.engine.connection.AudioVideoClient;
import com.taldato.bailingvideo.engine.context.BlinkContext;
import com.taldato.bailingvideo.engine.context.BlinkContext.ConfigParameter;
import com.taldato.bailingvideo.engine.context.BlinkContext.MediaStreamTypeMode;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The channel features as an app calls them through BlinkEngine, against the call server stand-in,
 * with bob played by a RawMember: members, relay and P2P calls, leave, device state, screen
 * sharing, whiteboard, invite URL, stream subscription and Test(params).
 */
public class ChannelTest extends EngineTestBase {
    /**
     * Bob's SDP offers one audio stream and one VP8 video stream. Their ssrc lines carry the msid
     * track ids boba1 and bobv1, and the engine later reports bobv1 as the id of his video track.
     */
    static final String BOB_SDP = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=ssrc:11 msid:bob boba1\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\na=rtpmap:96 VP8/90000\r\na=ssrc:12 msid:bob bobv1\r\n";

    static String sdpJson(String type) {
        // Each CRLF pair is turned into the two-character JSON escapes, so the whole SDP fits in
        // one JSON string value.
        return "{\"type\":\"" + type + "\",\"sdp\":\"" + BOB_SDP.replace("\r\n", "\\r\\n") + "\"}";
    }

    /** Alice in "room" (relay), then bob. */
    private RawMember aliceThenBob() throws Exception {
        join("alice", "room");
        RawMember bob = new RawMember("bob", server.getPort());
        // The join reply's status must be -128, as in every join these tests expect to succeed.
        assertEquals(-128, bob.join("1room", 1).getStatusCode());
        // Waiting until alice's handler reports bob makes sure the engine has seen him before the
        // caller goes on.
        await("onUserJoined[bob");
        return bob;
    }

    private static String header(BinMessage message, int type) {
        return message.getHeader((byte) type).getString();
    }

    private static long number(BinMessage message, int type) {
        return message.getHeader((byte) type).getInt64();
    }

    /**
     * Reads a private field declared on AudioVideoClient itself. It does not search superclasses.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = AudioVideoClient.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void joinReportsTheMembersAlreadyThere() throws Exception {
        RawMember bob = new RawMember("bob", server.getPort());
        bob.join("1room", 1);
        bob.send((byte) 3, 16, 18, "1room", 22, 2L, 10, 1L); // bob closes his camera
        join("alice", "room");
        // Bob's camera state is set before alice arrives, so the join report must already carry
        // it. The trailing values read 0, 0 here, but 1, 1 below when the camera is open and the
        // screen is shared.
        assertEquals("onUserJoined[bob, bob name, Blink_User_Normal, 0, 0]", await("onUserJoined["));
        // Bob, in turn, gets a notice naming alice together with her display name.
        BinMessage joined = bob.next((byte) 4, 1);
        assertEquals("alice", header(joined, 1));
        assertEquals("alice name", header(joined, 29));
    }

    @Test
    public void relayCallShowsBobsVideoUntilHeLeaves() throws Exception {
        RawMember bob = aliceThenBob();
        // Bob reads alice's notice before sending his relay offer.
        assertNotNull(bob.next((byte) 4, 3));
        bob.send((byte) 2, 0, 10, 1L, 18, "1room", 1, "bob", 2, "relay", sdpJson("offer"));
        assertTrue(await("onNotifyUserVideoCreated[").startsWith("onNotifyUserVideoCreated[bob, bob name,"));
        // hasConnectedUser must turn true once bob's media is up.
        assertTrue(BlinkEngine.getInstance().hasConnectedUser());

        // carol stays, so the relay connection stays and the server's new answer drops bob's streams
        new RawMember("carol", server.getPort()).join("1room", 1);
        await("onUserJoined[carol");
        bob.send((byte) 3, 2, 18, "1room");
        await("onUserLeft[bob]");
        await("OnNotifyUserVideoDestroyed[bob]");
    }

    @Test
    public void videoCreatedReportsTheRemoteUsersState() throws Exception {
        ConfigParameter.userType = BlinkEngine.UserType.Blink_User_Host;
        RawMember bob = new RawMember("bob", server.getPort());
        bob.join("1room", 1);
        bob.send((byte) 3, 9, 18, "1room", 22, 1L); // bob shares his screen
        join("alice", "room");
        await("onUserJoined[bob, bob name, Blink_User_Normal, 1, 1]");
        bob.send((byte) 3, 16, 18, "1room", 22, 2L, 10, 1L); // and closes his camera
        await("onNotifyControlAudioVideoDevice[bob");
        bob.send((byte) 2, 0, 10, 1L, 18, "1room", 1, "bob", 2, "relay", sdpJson("offer"));
        // The video-created event must take the camera value from the later notice, 0, not the 1
        // reported at join. Screen sharing stays 1.
        assertEquals("onNotifyUserVideoCreated[bob, bob name, Blink_User_Normal, 0, 1]", await("onNotifyUserVideoCreated["));
    }

    @Test
    public void joinNoticeWithoutHandlerIsDropped() throws Exception {
        join("alice", "room");
        AudioVideoClient client = BlinkContext.getInstance().getAudioVideoClient();
        BlinkEngine.getInstance().setBlinkEngineEventHandler(null);
        new RawMember("bob", server.getPort()).join("1room", 1);
        // Polls up to 1000 times at 10 ms until the client records bob, since with no handler
        // there is no event to await.
        for (int i = 0; i < 1000 && !client.joinedUsers.containsKey("bob"); i++) {
            Thread.sleep(10);
        }
        // a task queued behind the notice: once it has run, the notice has been handled
        client.muteAudio(true);
        AudioTrack audio = (AudioTrack) field(client, "localAudioTrack");
        // muteAudio takes effect asynchronously, so the track is polled until it turns off.
        for (int i = 0; i < 1000 && audio.enabled(); i++) {
            Thread.sleep(10);
        }
        // Runs anything already posted to the main looper, so a callback posted for the notice
        // would be recorded before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.toString(), events.toString().contains("onUserJoined"));
    }

    @Test
    public void noticesAfterTheClientIsReleased() throws Exception {
        RawMember bob = aliceThenBob();
        // Releasing the audio and video client must not cut the signalling: bob's device notice
        // and his degrade answer still reach the handler.
        BlinkContext.getInstance().releaseAudioVideoClient();
        bob.send((byte) 3, 16, 18, "1room", 22, 2L, 10, 1L);
        await("onNotifyControlAudioVideoDevice[bob, Camera, false]");
        bob.send((byte) 17, 4, 18, "1room", 2, "alice", 22, 4L, 19, 1L); // bob's answer to a degrade
        await("onNotifyAnswerDegradeNormalUserToObserver[bob, true]");
    }

    @Test
    public void p2pCallForwardsOfferAndAnswer() throws Exception {
        // Under P2P, alice's join of room reaches the server as 0room, so bob joins there instead
        // of 1room.
        ConfigParameter.connectionMode = ConfigParameter.CONNECTION_MODE_P2P;
        RawMember bob = new RawMember("bob", server.getPort());
        bob.join("0room", 1);
        join("alice", "room");
        // Alice makes the offer herself. It reaches bob with her id, and bob replies with his own
        // id and the answer body.
        BinMessage offer = bob.next((byte) 2, -1);
        assertEquals(1, number(offer, 10));
        assertEquals("alice", header(offer, 1));
        bob.send((byte) 2, 0, 10, 2L, 18, "0room", 1, "bob", 2, "alice", sdpJson("answer"));
        assertTrue(await("onNotifyUserVideoCreated[").startsWith("onNotifyUserVideoCreated[bob, bob name,"));
        assertTrue(BlinkEngine.getInstance().hasConnectedUser());
    }

    @Test
    public void leaveCompletesAndTellsTheOthers() throws Exception {
        RawMember bob = aliceThenBob();
        // Leaving must both complete on alice's side and send bob a notice naming her.
        BlinkEngine.getInstance().leaveChannel();
        await("onLeaveComplete[true]");
        assertEquals("alice", header(bob.next((byte) 4, 2), 1));
    }

    @Test
    public void deviceStateGoesBothWays() throws Exception {
        RawMember bob = aliceThenBob();
        // The call returns 0 at once, and the callback reports the same code later.
        assertEquals(0, BlinkEngine.getInstance().controlAudioVideoDevice(BlinkDeviceType.Camera, false));
        await("onControlAudioVideoDevice[0]");
        // Bob's notice carries alice's id and the values the engine sends for a closed camera.
        BinMessage notice = bob.next((byte) 4, 7);
        assertEquals("alice", header(notice, 1));
        assertEquals(2, number(notice, 22));
        assertEquals(1, number(notice, 10));

        bob.send((byte) 3, 16, 18, "1room", 22, 2L, 10, 1L);
        await("onNotifyControlAudioVideoDevice[bob, Camera, false]");
    }

    @Test
    public void screenSharingGoesBothWays() throws Exception {
        RawMember bob = aliceThenBob();
        BlinkEngine.getInstance().shareScreen(true);
        BinMessage notice = bob.next((byte) 4, 6);
        assertEquals("alice", header(notice, 1));
        assertEquals(1, number(notice, 22));

        bob.send((byte) 3, 9, 18, "1room", 22, 1L);
        await("onNotifySharingScreen[bob, true]");
    }

    @Test
    public void whiteboardUrlIsMadeAndAnnounced() throws Exception {
        RawMember bob = aliceThenBob();
        BlinkEngine.getInstance().requestWhiteBoardURL();
        String url = await("onWhiteBoardURL[");
        // The URL must point at the local server and end with the android type. Making it also
        // marks the whiteboard as existing and notifies bob.
        assertTrue(url, url.matches("onWhiteBoardURL\\[http://127\\.0\\.0\\.1:\\d+/\\S*\\?\\S*&type=android]"));
        assertTrue(BlinkEngine.getInstance().isWhiteBoardExist());
        assertEquals("alice", header(bob.next((byte) 16, 2), 1));
    }

    @Test
    public void whiteboardMadeByAnotherIsNoticed() throws Exception {
        RawMember bob = aliceThenBob();
        assertFalse(BlinkEngine.getInstance().isWhiteBoardExist());
        // Bob creates the whiteboard himself, so alice learns of it only through the notice.
        assertEquals(-128, bob.send((byte) 16, 1, 18, "1room").getStatusCode());
        await("onNotifyCreateWhiteBoard[bob]");
        assertTrue(BlinkEngine.getInstance().isWhiteBoardExist());
    }

    @Test
    public void inviteUrl() throws Exception {
        join("alice", "room");
        // 0 means the request went out. The URL arrives through the callback together with a 0
        // code.
        assertEquals(0, BlinkEngine.getInstance().getInviteURL());
        String url = await("onGetInviteURL[");
        assertTrue(url, url.matches("onGetInviteURL\\[http://127\\.0\\.0\\.1:\\d+/\\S*invite\\S*, 0]"));
    }

    @Test
    public void subscribeStreamSendsTheModes() throws Exception {
        join("alice", "room");
        MediaStreamTypeMode mode = new MediaStreamTypeMode();
        mode.uid = "bob";
        mode.flowType = "2";
        ArrayList<MediaStreamTypeMode> modes = new ArrayList<MediaStreamTypeMode>();
        modes.add(mode);
        BlinkEngine.getInstance().subscribeStream(modes);
        String member = "";
        // Polls the server's description of alice for up to 5 s until the subscription is stored.
        for (int i = 0; i < 500 && !member.contains("mediaStreamType"); i++) {
            Thread.sleep(10);
            member = server.describeMember("1room", "alice");
        }
        // Backslashes are stripped because the mode list is stored as a JSON string inside the
        // member's JSON, with its quotes escaped.
        assertTrue(member, member.replace("\\", "").contains("\"mediaStreamType\":\"[{\"uid\":\"bob\",\"flowType\":\"2\"}]\""));
    }

    @Test
    public void testParamsSendChannelNotices() throws Exception {
        join("alice", "room");
        // These three names make the engine send channel notices with events 1, 2 and 3 from
        // alice, and the server logs each one.
        BlinkEngine.getInstance().Test("joined");
        BlinkEngine.getInstance().Test("left");
        BlinkEngine.getInstance().Test("OfferRequest");
        // Waits up to 5 s for the last notice sent, then checks that all three were logged.
        for (int i = 0; i < 500 && !server.getReceived().contains("ChannelNotify event=3 from=alice"); i++) {
            Thread.sleep(10);
        }
        assertTrue(server.getReceived().toString(), server.getReceived().containsAll(Arrays.asList(
                "ChannelNotify event=1 from=alice", "ChannelNotify event=2 from=alice", "ChannelNotify event=3 from=alice")));
    }
}
