/*
 * Runs the signalling stack over real loopback sockets under Robolectric. A FakeServer thread
 * accepts one connection, answers requests and queues what the client sends. Dynamic-proxy
 * recorders stand in for SignalEvents and the socket callback and log each callback as a string.
 * Tests join through joined(), drive the SignalTransferManager or a BinClient, push server
 * messages with send, then poll the queues or await a recorded call. Everything opened goes into
 * closing and is torn down in close() after the manager leaves and the shared BinClient
 * disconnects.
 */
package com.taldato.bailingvideo.engine.binstack;

import static org.junit.Assert.*;

import com.blink.SessionDescription;
import com.taldato.bailingvideo.engine.binstack.binclient.BinClient;
import com.taldato.bailingvideo.engine.binstack.binclient.socket.BinSocketCertificate;
import com.taldato.bailingvideo.engine.binstack.binclient.socket.IBinSocketCallback;
import com.taldato.bailingvideo.engine.binstack.bintransaction.BinTransactionManager;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinBody;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinHeader;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinMessage;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequest;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponse;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponseCode;
import com.taldato.bailingvideo.engine.binstack.util.LooperExecutor;
import com.taldato.bailingvideo.engine.context.BlinkContext;
import com.taldato.bailingvideo.engine.signal.SignalEvents;
import com.taldato.bailingvideo.engine.signal.SignalTransferManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The signalling stack on a local socket: SignalTransferManager and its brokers against a fake
 * call server, and BinClient's connection states (plain and TLS).
 */
@RunWith(RobolectricTestRunner.class)
public class SignallingTest {
    /**
     * Recorded callbacks as name plus argument list, e.g. "onRoleChanged[5, 0]"; synchronized
     * because proxies are called from the stack's own threads while the test thread reads the
     * list.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Listeners, sockets, clients and the temp-dir cleanup, closed by close() in the order they
     * were added.
     */
    private final List<AutoCloseable> closing = new ArrayList<AutoCloseable>();
    /**
     * Last number the fake server put in header 4; request() increments it first, so the first
     * server request carries 1001.
     */
    private long serverSequence = 1000;
    /**
     * Kept so close() can leave the channel; null in tests that never join.
     */
    private SignalTransferManager manager;

    /** Plays the call server on one connection: answers requests OK (ChannelManage ones not at all) and queues what it reads. */
    private class FakeServer extends Thread {
        final ServerSocket listener;
        /**
         * Requests the client sent, in arrival order; next() consumes them.
         */
        final BlockingQueue<BinMessage> requests = new LinkedBlockingQueue<BinMessage>();
        /**
         * Responses the client sent to server requests, polled by the table test.
         */
        final BlockingQueue<BinMessage> responses = new LinkedBlockingQueue<BinMessage>();
        volatile Socket socket;
        /**
         * Assigned only after accept returns, so send must not be called before a connection
         * exists; tests send only after next() has shown a request arrived.
         */
        private OutputStream out;

        /**
         * Registers the listener for teardown and starts serving at once; daemon so a thread still
         * blocked in accept or read does not keep the JVM alive.
         */
        FakeServer(ServerSocket listener) {
            this.listener = listener;
            closing.add(listener);
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                // Serves a single connection: a client that connects again needs a new FakeServer
                // on the same listener, as the TLS test does.
                socket = listener.accept();
                closing.add(socket);
                out = socket.getOutputStream();
                BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
                BinMessage message;
                // parse returns null at a clean end of stream, which ends the loop without an
                // exception.
                while ((message = BinMessage.parse(in)) != null) {
                    // Method 17 requests are left unanswered so a test can answer them itself, in
                    // any order or not at all. Every other request gets an OK with an empty body
                    // before it is queued, so by the time next() returns it the reply is already
                    // written.
                    if (message instanceof BinRequest && message.getMethod() != 17) {
                        BinResponse ok = new BinResponse(message.toRequest(), BinResponseCode.OK);
                        ok.addBody(new BinBody(""));
                        send(ok);
                    }
                    (message instanceof BinResponse ? responses : requests).add(message);
                }
            } catch (Exception e) {
                // closed
            }
        }

        /**
         * Synchronized because the server thread's automatic replies and the test thread's send
         * calls share one stream and must not interleave bytes.
         */
        synchronized void send(BinMessage message) throws Exception {
            out.write(message.toBytes());
            out.flush();
        }

        /**
         * Discards requests of other methods while searching, so callers must ask in the order the
         * methods arrive: joined() asks for 18 before 3. Each poll waits up to 10 s, and a quiet
         * 10 s fails the test.
         */
        BinMessage next(int method) throws InterruptedException {
            BinMessage message;
            while ((message = requests.poll(10, TimeUnit.SECONDS)) != null && message.getMethod() != method) {
            }
            assertNotNull("no request " + method, message);
            return message;
        }
    }

    @After
    public void close() throws Exception {
        if (manager != null) {
            manager.leaveChannel(); // stops the join's heartbeat timer
        }
        // The shared BinClient instance is disconnected so the next test starts without a live
        // connection.
        BinClient.getInstance().disconnect(false);
        for (AutoCloseable c : closing) {
            c.close();
        }
    }

    /**
     * Implements any listener interface by logging each call into calls and returning null. It
     * therefore suits only methods returning void or an object; a primitive return would fail on
     * unboxing.
     */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // equals, hashCode and toString are answered directly so the proxy can be compared,
            // hashed and printed without being recorded.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "recorder";
            }
            if (method.getName().equals("onRoleChanged")) {
                Thread.sleep(200); // a slow response callback, as storing the config check's answer can be
            }
            // Copies the arguments before rewriting them. A SessionDescription is shown as its
            // type and text, e.g. "OFFER v=0 o", so expected strings can name it.
            Object[] shown = args == null ? new Object[0] : args.clone();
            for (int i = 0; i < shown.length; i++) {
                if (shown[i] instanceof SessionDescription) {
                    shown[i] = ((SessionDescription) shown[i]).type + " " + ((SessionDescription) shown[i]).description;
                }
            }
            calls.add(method.getName() + Arrays.deepToString(shown));
            return null;
        }));
    }

    private void await(String call) throws InterruptedException {
        // Polls every 10 ms for at most 1000 rounds, about 10 s, before failing with the calls
        // seen so far.
        for (int i = 0; i < 1000 && !calls.contains(call); i++) {
            Thread.sleep(10);
        }
        assertTrue("no " + call + " in " + calls, calls.contains(call));
    }

    private static ServerSocket listen() throws Exception {
        return new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    }

    /** A fake server with a SignalTransferManager joined to it as "alice" in channel "1room". */
    private void joined(FakeServer server) throws Exception {
        // Clears the static application context before initialising it with this test's
        // Robolectric application.
        BlinkContext.appContext = null;
        BlinkContext.getInstance().initial(RuntimeEnvironment.getApplication());
        // Set before the manager is created, so the join connects to this fake server's port.
        SignalTransferManager.cmpServerUrl = "127.0.0.1:" + server.listener.getLocalPort();
        manager = new SignalTransferManager(recorder(SignalEvents.class), new LooperExecutor());
        manager.joinChannel("alice", "Alice", "", "1room");
        // A join first sends a method 18 request with header 13 set to 1, then a method 3 request
        // whose body is the user id; the fake server answers both OK.
        assertEquals(1L, server.next(18).Event.getInt64());
        assertEquals("alice", server.next(3).getBody().getString());
    }

    /** A request from the server: method, event, then (header type, String or Long value) pairs and an optional body. */
    private BinRequest request(int method, long event, Object... parts) {
        // Example: request(4, 3, 1, "bob", 22, 0L) gives method 4 with headers 4 = next sequence,
        // 13 = 3, 1 = "bob" and 22 = 0, and no body.
        BinRequest request = new BinRequest((byte) method);
        request.addHeader(new BinHeader((byte) 4, ++serverSequence));
        request.addHeader(new BinHeader((byte) 13, event));
        int i = 0;
        // Pairs are read while two parts remain. A value that is not a String is cast to Long, so
        // numeric values must carry an L suffix or the cast throws ClassCastException.
        for (; i + 1 < parts.length; i += 2) {
            byte type = ((Number) parts[i]).byteValue();
            request.addHeader(parts[i + 1] instanceof String ? new BinHeader(type, (String) parts[i + 1]) : new BinHeader(type, (Long) parts[i + 1]));
        }
        // An odd part left over becomes the body text.
        if (i < parts.length) {
            request.addBody(new BinBody((String) parts[i]));
        }
        return request;
    }

    @Test
    public void brokerResponsesFindTheirTransactionByKeyOrTimeOut() throws Exception {
        FakeServer server = new FakeServer(listen());
        joined(server);
        // Two role changes are in flight at once; the fake server answers neither.
        manager.changeRole("bob", 5);
        manager.changeRole("bob", 6);
        BinRequest first = server.next(17).toRequest();
        BinRequest second = server.next(17).toRequest();
        // Answers in reverse order, refusing the second before accepting the first, so each
        // callback must find its request by key rather than by arrival.
        server.send(new BinResponse(second, BinResponseCode.FORBIDDEN));
        server.send(new BinResponse(first, BinResponseCode.OK));
        // The test expects the FORBIDDEN answer to show as 3 and the OK answer as 0 in
        // onRoleChanged's second argument.
        await("onRoleChanged[6, 3]");
        await("onRoleChanged[5, 0]");

        // The timeout is a static shared by every transaction. It is lowered here so an unanswered
        // request expires quickly, and restored in finally so other tests keep the usual value.
        long timeout = BinTransactionManager.TRANSACTION_TIMEOUT;
        BinTransactionManager.TRANSACTION_TIMEOUT = 200;
        try {
            // The fake server leaves this change unanswered, so it must end in onRoleChanged with
            // 2 once the transaction times out.
            manager.changeRole("bob", 7);
            await("onRoleChanged[7, 2]");
        } finally {
            BinTransactionManager.TRANSACTION_TIMEOUT = timeout;
        }
    }

    @Test
    public void responsesAndRequestsAreHandledInArrivalOrder() throws Exception {
        FakeServer server = new FakeServer(listen());
        joined(server);
        manager.changeRole("bob", 5);
        server.send(new BinResponse(server.next(17).toRequest(), BinResponseCode.OK));
        // This request follows the response at once while the recorder sleeps 200 ms inside
        // onRoleChanged. The exact list below shows the request's callback waited for the
        // response's, and that joining recorded nothing.
        server.send(request(4, 3, 1, "bob", 22, 0L));
        await("onOfferRequest[bob, 0]");
        assertEquals(Arrays.asList("onRoleChanged[5, 0]", "onOfferRequest[bob, 0]"), calls);
    }

    @Test
    public void serverRequestsReachTheirSignalEvents() throws Exception {
        FakeServer server = new FakeServer(listen());
        joined(server);
        // The same candidate JSON serves two rows; replacing its type with remove-candidates turns
        // it into a removal, expected as a one-element list.
        String candidate = "{\"type\":\"candidate\",\"id\":\"audio\",\"label\":0,\"candidate\":\"c1\"}";
        // Each row pairs a server request with the callback it must produce; the method, event,
        // header 10 and JSON body together choose the SignalEvents method.
        Object[][] table = {
                {request(2, 0, 10, 1L, 1, "bob", "{\"type\":\"offer\",\"sdp\":\"v=0 o\"}"), "onOfferReceived[bob, OFFER v=0 o]"},
                {request(2, 0, 10, 2L, 1, "bob", "{\"type\":\"answer\",\"sdp\":\"v=0 a\"}"), "onRemoteDescription[bob, ANSWER v=0 a]"},
                {request(2, 0, 10, 3L, 1, "bob", candidate), "onRemoteIceCandidate[bob, audio:0:c1]"},
                {request(2, 0, 10, 3L, 1, "bob", candidate.replace("\"candidate\",", "\"remove-candidates\",")),
                        "onRemoteIceCandidatesRemoved[bob, [audio:0:c1]]"},
                {request(4, 1, 1, "bob", 29, "Bob", 10, 2L, 22, 0L, 19, 1L), "onUserJoined[bob, Bob, 2, 0, 1]"},
                {request(4, 2, 1, "bob", 10, 2L), "onUserLeft[bob, 2]"},
                {request(4, 3, 1, "bob", 22, 0L), "onOfferRequest[bob, 0]"},
                {request(4, 6, 1, "bob", 22, 1L), "onNotifyScreenSharing[bob, 1]"},
                {request(4, 7, 1, "bob", 22, 1L, 10, 2L), "onNotifyUpdateUserTalkType[bob, 1, 2]"},
                {request(16, 2, 1, "bob"), "onNotifyCreateEWB[bob]"},
                {request(17, 1, 1, "bob", 2, "alice", 22, 2L), "onNotifyRoleChanged[bob, alice, 2]"},
        };
        List<String> expected = new ArrayList<String>();
        for (Object[] row : table) {
            BinRequest request = (BinRequest) row[0];
            server.send(request);
            // Each request must be answered before the next is sent, with the request's key and OK
            // in the response's method byte.
            BinMessage response = server.responses.poll(10, TimeUnit.SECONDS);
            assertNotNull("no response to " + request, response);
            assertEquals(request.getKey(), response.getKey());
            assertEquals(BinResponseCode.OK, response.getMethod());
            expected.add((String) row[1]);
        }
        for (String call : expected) {
            await(call);
        }
        // Exact equality requires the callbacks in table order with nothing extra.
        assertEquals(expected, calls);
    }

    /** A BinClient whose callback records its states in the queue. */
    private BinClient connect(int port, BlockingQueue<String> states, BinSocketCertificate certificate) {
        // A fresh BinClient from getInstanceNew, disconnected at teardown.
        BinClient client = BinClient.getInstanceNew();
        closing.add(() -> client.disconnect(false));
        IBinSocketCallback callback = (IBinSocketCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IBinSocketCallback.class}, (proxy, method, args) -> {
                    // Only argument-less callbacks are recorded, by name; the tests watch
                    // connectFailed, onconnected and disconnected.
                    if (args == null) {
                        states.add(method.getName());
                    }
                    return null;
                });
        // Every incoming message is recorded as "received" followed by its method byte.
        client.connect("127.0.0.1", port, callback, message -> states.add("received " + message.getMethod()), certificate);
        return client;
    }

    @Test
    public void binClientReportsConnectFailureAndDrop() throws Exception {
        BlockingQueue<String> states = new LinkedBlockingQueue<String>();
        // Binding and then closing a listener yields a port nothing listens on, so the connect
        // attempt is refused.
        ServerSocket closed = listen();
        closed.close();
        connect(closed.getLocalPort(), states, null);
        assertEquals("connectFailed", states.poll(10, TimeUnit.SECONDS));

        ServerSocket listener = listen();
        closing.add(listener);
        BinClient client = connect(listener.getLocalPort(), states, null);
        Socket dropped = listener.accept();
        assertEquals("onconnected", states.poll(10, TimeUnit.SECONDS));
        // A close from the server side is a drop: the client reports disconnected and asks to be
        // reconnected.
        dropped.close();
        assertEquals("disconnected", states.poll(10, TimeUnit.SECONDS));
        assertTrue(client.needReconnect());
        assertFalse(client.isConnected());

        client = connect(listener.getLocalPort(), states, null);
        Socket peer = listener.accept();
        closing.add(peer);
        peer.setSoTimeout(10000);
        assertEquals("onconnected", states.poll(10, TimeUnit.SECONDS));
        // A disconnect asked for locally closes the socket, which the peer sees as end of stream
        // within its 10 s read timeout. It gives no state callback within 300 ms and no reconnect.
        client.disconnect(false);
        assertEquals(-1, peer.getInputStream().read());
        assertNull(states.poll(300, TimeUnit.MILLISECONDS));
        assertFalse(client.needReconnect());
    }

    @Test
    public void tlsTrustsOnlyTheGivenServerCertificate() throws Exception {
        // The cleanup is registered before anything is written, so the key stores are deleted even
        // when an assertion fails.
        File dir = Files.createTempDirectory("tls").toFile();
        closing.add(() -> {
            for (File f : dir.listFiles()) {
                f.delete();
            }
            dir.delete();
        });
        KeyStore store = keyPair(dir, "server");
        // A second self-signed certificate the server does not use, given to the first client as
        // the only one to trust.
        byte[] otherCertificate = keyPair(dir, "other").getCertificate("other").getEncoded();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        ServerSocket listener = tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        FakeServer fake = new FakeServer(listener);

        BlockingQueue<String> states = new LinkedBlockingQueue<String>();
        connect(listener.getLocalPort(), states, new BinSocketCertificate(null, new ByteArrayInputStream(otherCertificate), "", ""));
        // The handshake fails because the server's certificate is not the trusted one, and the
        // client reports connectFailed.
        assertEquals("connectFailed", states.poll(10, TimeUnit.SECONDS));

        // A new FakeServer is needed because the first one accepted the failed connection and
        // ended with it.
        fake = new FakeServer(listener);
        byte[] serverCertificate = store.getCertificate("server").getEncoded();
        BinClient client = connect(listener.getLocalPort(), states,
                new BinSocketCertificate(null, new ByteArrayInputStream(serverCertificate), "", ""));
        assertEquals("onconnected", states.poll(10, TimeUnit.SECONDS));
        // Method 5 has no special case in the fake server, so it is answered OK; the test expects
        // that reply to reach the message handler as method -128.
        client.createTransaction(new BinRequest((byte) 5), null).sendRequest();
        assertEquals(5, fake.next(5).getMethod());
        assertEquals("received -128", states.poll(10, TimeUnit.SECONDS));
    }

    /** Makes a key pair with a self-signed certificate, alias name, in name.p12 (password "secret") with keytool. */
    private static KeyStore keyPair(File dir, String name) throws Exception {
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        File store = new File(dir, name + ".p12");
        run(keytool, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "secret", "-keypass", "secret", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "secret".toCharArray());
        }
        return keyStore;
    }

    private static void run(String... command) throws Exception {
        // stderr is merged into stdout and drained fully so keytool cannot block on a full pipe.
        // The wait is capped at 60 s, and a non-zero exit fails with the command shown.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(Arrays.toString(command), 0, process.exitValue());
    }
}
