/*
 * Exercises the signalling connection's own upkeep against a local server: keep-alive failures
 * after the server stops, a rejoin after the server drops alice, one sniffer round, storing the
 * server's config values, and joining over TLS with a certificate generated on the spot. until
 * idles the main looper between polls, so callbacks posted there run while the test waits. field
 * reads private state of the signalling classes by reflection.
 */
package com.taldato.bailingvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taldato.bailingvideo.engine.binstack.binclient.brokers.ChannelBroker;
import com.taldato.bailingvideo.engine.binstack.util.BlinkSessionManager;
import com.taldato.bailingvideo.engine.context.BlinkContext;
import com.taldato.bailingvideo.engine.context.receiver.NetworkReceiver;
import com.taldato.bailingvideo.engine.signal.SignalTransferManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import callserver.CallServer;

/**
 * The connection's own features: keep-alive failure, rejoin after a drop, the sniffer round, the
 * config check and TLS with a certificate.
 */
public class ConnectionTest extends EngineTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Tries up to 1000 times with 10 ms sleeps, about 10 s in all, then asserts with the given
     * description, so a timeout names what never happened.
     */
    private void until(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private long offersFromAlice() {
        // Counts every offer the server has logged from alice. The count only grows, so callers
        // compare it against totals.
        return server.getReceived().stream().filter(line -> line.startsWith("Exchange event=0 type=1 from=alice")).count();
    }

    @Test
    public void keepAliveFailsFiveTimes() throws Exception {
        join("alice", "room");
        ChannelBroker broker = (ChannelBroker) field(BlinkContext.getInstance().getSignalManager(),
                SignalTransferManager.class, "channelBroker");
        // Stopping the server drops the connection, and the keep-alives below are then called
        // directly instead of waiting for their timer.
        server.stop();
        until("dropped", () -> !BlinkContext.getInstance().getSignalManager().binClient.isConnected());
        // Four failed keep-alives must report nothing, and the fifth must raise state 5007.
        for (int i = 0; i < 4; i++) {
            broker.keepAlive();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.toString().contains("5007"));
        broker.keepAlive();
        await("onConnectionStateChanged[5007]");
    }

    @Test
    public void rejoinsAfterADrop() throws Exception {
        join("alice", "room");
        // Waits for the first offer, so the call is up before the drop.
        until("first offer", () -> offersFromAlice() == 1);
        assertTrue(BlinkContext.getInstance().getAudioVideoClient().isInCall());
        server.drop("1room", "alice");
        // Both must hold: the server no longer lists alice, and the client has marked itself as
        // needing to reconnect.
        until("alice left", () -> server.describeMember("1room", "alice") == null
                && BlinkContext.getInstance().getSignalManager().binClient.needReconnect());
        // Clears under the events lock, so await below sees only what is reported after the rejoin
        // starts.
        synchronized (events) {
            events.clear();
        }
        // the network receiver's first report only records the state
        Field first = NetworkReceiver.class.getDeclaredField("isFirst");
        first.setAccessible(true);
        first.set(null, false);
        // Running the receiver's task directly acts as a network change, which starts the rejoin.
        NetworkReceiver.networkRunnable.run();

        await("onConnectionStateChanged[5005]");
        assertTrue(SignalTransferManager.isReJoin);
        assertTrue(server.describeMember("1room", "alice") != null);
        // one offer for the server's offer request, one for the rejoin
        until("offers again", () -> offersFromAlice() >= 3);
    }

    @Test
    public void snifferRound() throws Exception {
        BlinkContext.getInstance().getSnifferManager().doConnectSnifferServer();
        until("report", () -> !server.getSnifferReports().isEmpty());
        String report = server.getSnifferReports().get(0);
        assertTrue(report, report.matches("\\[\\{\"HostAddr\":\"127\\.0\\.0\\.1\",\"ArrayDelay\":\\[[0-9.]+\\]\\}\\]"));
    }

    @Test
    public void storesTheConfigCheck() throws Exception {
        // The stored config version is empty before the first join. After it, the server's check
        // stores version 3 and profile baseline.
        assertEquals("", BlinkSessionManager.getInstance().getString(BlinkContext.BLINK_CONFIG_VERSION));
        join("alice", "room");
        until("config", () -> "3".equals(BlinkSessionManager.getInstance().getString(BlinkContext.BLINK_CONFIG_VERSION)));
        assertEquals("baseline", BlinkSessionManager.getInstance().getString(BlinkContext.BLINK_CONFIG_PROFILE));
    }

    @Test
    public void joinsOverTls() throws Exception {
        File store = new File(folder.getRoot(), "server.p12");
        File cert = new File(folder.getRoot(), "server.pem");
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "secret", "-keypass", "secret", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2");
        keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", store.getPath(), "-storepass", "secret", "-file", cert.getPath());
        // The plain server is replaced by one that serves TLS from the new PKCS12 store.
        server.stop();
        server = new CallServer(0, store.getPath(), "secret");
        int port = server.start();
        try {
            // The exported PEM certificate is given to the engine before init, so the engine can
            // accept the self-signed server.
            BlinkEngine.setCertificate(new FileInputStream(cert), null);
            BlinkEngine.init(app, "tcp://127.0.0.1:" + port);
            join("alice", "room");
            assertTrue(server.describeMember("1room", "alice") != null);
        } finally {
            // The certificate is kept in a static field, so it is cleared here to keep it out of
            // later tests.
            SignalTransferManager.certificate = null;
        }
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        // Runs the keytool of the JVM running the tests. Error output is merged into the output,
        // which serves as the failure message when the exit code is not 0.
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
    }
}
