/*
 * Checks the role-management exchanges between the engine user alice and a raw member bob over the
 * test server. Each test joins alice, lets bob join through RawMember, and then drives one side.
 * It checks both the engine callbacks recorded in events and the MANAGE requests that bob
 * receives, picked out by event number. Server state is confirmed through describeMember, and the
 * engine's local role through ConfigParameter.userType. Header numbers are used exactly as the
 * exchanges require; for example, header 1 always names the sender alice, and header 2 names the
 * member a message is about.
 */
package com.taldato.bailingvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taldato.bailingvideo.BlinkEngine.BlinkDeviceType;
import com.taldato.bailingvideo.BlinkEngine.UserType;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinMessage;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponseCode;
import com.taldato.bailingvideo.engine.context.BlinkContext.ConfigParameter;

import org.junit.Test;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The role flows of BlinkEngine (alice) with bob as a raw member: requests, the host's role
 * changes and device control, the answers both ways, and the server's refusals.
 */
public class RolesTest extends EngineTestBase {
    /**
     * Method byte used for every role request and notice in these tests.
     */
    static final byte MANAGE = 17;
    static final String ROOM = "1room";
    /**
     * The engine reports server refusals in callbacks with this converted code, so expected
     * callback strings are built from it.
     */
    static final int FORBIDDEN = BlinkResponseCode.getResponseCode(BinResponseCode.FORBIDDEN);

    private BlinkEngine engine() {
        return BlinkEngine.getInstance();
    }

    /** Bob joins and, when asked, takes the host authority. */
    private RawMember bob(boolean host) throws Exception {
        // Connects to the same port the engine joined.
        RawMember bob = new RawMember("bob", server.getPort());
        assertEquals(BinResponseCode.OK, bob.join(ROOM, 1).getStatusCode());
        // Waiting until alice's engine has seen bob prevents later role requests from racing the
        // join.
        await("onUserJoined[bob");
        if (host) {
            // With the host flag, bob must hold host authority before the test starts.
            assertEquals(BinResponseCode.OK, bob.send(MANAGE, 2, 18, ROOM, 22, 2).getStatusCode());
        }
        return bob;
    }

    private static String header(BinMessage message, int type) {
        // Throws a NullPointerException if the header is missing, which fails the test.
        return message.getHeader((byte) type).getString();
    }

    private static long number(BinMessage message, int type) {
        return message.getHeader((byte) type).getInt64();
    }

    private void until(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 500 × 10 ms while draining the main looper. The final assert checks
        // again, so a condition met on the last pass still succeeds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void observerAsksToBecomeNormal() throws Exception {
        // Sets alice's user type before she joins.
        engine().setVideoParameters(Collections.<String, Object>singletonMap(
                BlinkEngine.ParameterKey.KEY_USER_TYPE, UserType.Blink_User_Observer));
        join("alice", "room");
        RawMember bob = bob(true);

        // A return of 0 means the engine sent the request. The callback below reports the server's
        // result.
        assertEquals(0, engine().observerRequestBecomeNormalUser());
        await("onObserverRequestBecomeNormalUser[0]");
        BinMessage ask = bob.next(MANAGE, 2);
        assertNotNull(ask);
        assertEquals("alice", header(ask, 1));
        // In this request header 22 is 1, the value alice sends as an observer asking to become
        // normal.
        assertEquals(1, number(ask, 22));

        // Bob answers with event 4, naming alice in header 2 and giving 19 = 1. The engine then
        // reports the answer and switches alice's local role.
        bob.send(MANAGE, 4, 18, ROOM, 2, "alice", 22, 2, 19, 1);
        await("onNotifyAnswerObserverRequestBecomeNormalUser[alice, 1]");
        until("alice normal", () -> ConfigParameter.userType == UserType.Blink_User_Normal);
        assertTrue(server.describeMember(ROOM, "alice").contains("\"type\":1"));
        // a normal user may not ask
        assertEquals(2, engine().observerRequestBecomeNormalUser());
    }

    @Test
    public void hostAuthorityAndRefusals() throws Exception {
        join("alice", "room");
        RawMember bob = bob(true);
        engine().normalUserRequestHostAuthority();
        // Bob already holds host authority, so the server refuses alice's request.
        await("onNormalUserRequestHostAuthority[" + FORBIDDEN + "]");
        // only the host changes roles or controls devices
        engine().degradeNormalUserToObserver("bob");
        await("onDegradeNormalUserToObserver[" + FORBIDDEN + "]");
        engine().hostControlUserDevice("bob", BlinkDeviceType.Camera, true);
        await("onHostControlUserDevice[bob, Camera, " + FORBIDDEN + "]");

        // Method 3 with event 2 makes bob leave, which frees host authority for alice's second
        // request.
        bob.send((byte) 3, 2, 18, ROOM);
        await("onUserLeft[bob]");
        engine().normalUserRequestHostAuthority();
        await("onNormalUserRequestHostAuthority[0]");
        assertTrue(server.describeMember(ROOM, "alice").contains("\"type\":3"));
    }

    @Test
    public void hostChangesRoles() throws Exception {
        join("alice", "room");
        engine().normalUserRequestHostAuthority();
        await("onNormalUserRequestHostAuthority[0]");
        RawMember bob = bob(false);
        // Alice is host here, so bob's request is refused. The server notifies alice instead, as
        // the next await shows.
        assertEquals(BinResponseCode.FORBIDDEN, bob.send(MANAGE, 2, 18, ROOM, 22, 2).getStatusCode());
        await("onNotifyNormalUserRequestHostAuthority[bob]");

        engine().degradeNormalUserToObserver("bob");
        await("onDegradeNormalUserToObserver[0]");
        // A degrade from the host reaches bob as event 1 with header 22 = 1.
        BinMessage change = bob.next(MANAGE, 1);
        assertEquals("alice", header(change, 1));
        assertEquals(1, number(change, 22));
        // Bob accepts with event 4, with 22 = 4 and 19 = 1, and the engine reports true.
        bob.send(MANAGE, 4, 18, ROOM, 2, "alice", 22, 4, 19, 1);
        await("onNotifyAnswerDegradeNormalUserToObserver[bob, true]");
        assertTrue(server.describeMember(ROOM, "bob").contains("\"type\":2"));

        engine().upgradeObserverToNormalUser("bob");
        await("onUpgradeObserverToNormalUser[0]");
        // Upgrade and removal reach bob with the same event 1, distinguished only by header 22,
        // which is 2 and then 3.
        assertEquals(2, number(bob.next(MANAGE, 1), 22));
        engine().removeUser("bob");
        await("onRemoveUser[0]");
        assertEquals(3, number(bob.next(MANAGE, 1), 22));
    }

    @Test
    public void noticesFromTheHost() throws Exception {
        join("alice", "room");
        RawMember bob = bob(true);

        // Bob, as host, controls alice's camera with event 3 and header 10 = 1.
        bob.send(MANAGE, 3, 18, ROOM, 2, "alice", 22, 1, 10, 1);
        await("onNotifyHostControlUserDevice[alice, bob, Camera, true]");

        bob.send(MANAGE, 1, 18, ROOM, 2, "alice", 22, 1);
        await("onNotifyDegradeNormalUserToObserver[bob, alice]");
        engine().answerDegradeNormalUserToObserver("bob", true);
        BinMessage answer = bob.next(MANAGE, 4);
        assertEquals("alice", header(answer, 1));
        // The answer names the host bob in header -5 alongside alice in header 1.
        assertEquals("bob", header(answer, -5));
        assertEquals(4, number(answer, 22));
        assertEquals(1, number(answer, 19));
        // The server's record and alice's local config are updated separately, so both are polled
        // until they agree.
        until("alice observer", () -> server.describeMember(ROOM, "alice").contains("\"type\":2")
                && ConfigParameter.userType == UserType.Blink_User_Observer);
    }

    @Test
    public void hostControlsDevice() throws Exception {
        join("alice", "room");
        engine().normalUserRequestHostAuthority();
        await("onNormalUserRequestHostAuthority[0]");
        RawMember bob = bob(false);

        engine().hostControlUserDevice("bob", BlinkDeviceType.Camera, true);
        await("onHostControlUserDevice[bob, Camera, 0]");
        // The control reaches bob as event 3, with header 10 = 1 for turning the device on.
        BinMessage control = bob.next(MANAGE, 3);
        assertEquals("alice", header(control, 1));
        assertEquals(1, number(control, 22));
        assertEquals(1, number(control, 10));

        // Bob's answer repeats 22 = 3 and 10 = 1 and adds 19 = 1, which the engine reports as
        // accepted, with the camera on.
        bob.send(MANAGE, 4, 18, ROOM, 2, "alice", 22, 3, 10, 1, 19, 1);
        await("onNotifyAnswerHostControlUserDevice[bob, true, Camera, true]");
    }
}
