/*
 * Drives a second, independent BinClient connection as another channel member, so tests can check
 * what the server sends to a member and answer it. Tests call send and join from the test thread,
 * and these block on the responses queue. The client's callbacks fill that queue through
 * onResponseReceived, and received fills the requests queue. next consumes the requests queue,
 * discarding anything that does not match. Incoming requests are queued first and answered
 * straight away, so the server never waits on the test.
 */
package com.taldato.bailingvideo;

import com.taldato.bailingvideo.engine.binstack.binclient.BinClient;
import com.taldato.bailingvideo.engine.binstack.binclient.socket.BinSocketHandlerThreadPool;
import com.taldato.bailingvideo.engine.binstack.binclient.socket.IBinSocketCallback;
import com.taldato.bailingvideo.engine.binstack.binclient.socket.IBinSocketReceiveHandler;
import com.taldato.bailingvideo.engine.binstack.bintransaction.BinTransaction;
import com.taldato.bailingvideo.engine.binstack.bintransaction.BinTransactionEvent;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinBody;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinHeader;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinMessage;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinMessageType;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequest;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A second channel member played by a raw BinClient: it sends requests, answers the server's
 * requests OK and keeps them, and keeps the responses it gets.
 */
class RawMember implements IBinSocketCallback, IBinSocketReceiveHandler, BinTransactionEvent {
    /**
     * A separate client from the engine's BinClient.getInstance() singleton, so two members share
     * one process.
     */
    final BinClient client = BinClient.getInstanceNew();
    final String userId;
    final BlockingQueue<BinMessage> requests = new LinkedBlockingQueue<BinMessage>();
    final BlockingQueue<BinResponse> responses = new LinkedBlockingQueue<BinResponse>();

    RawMember(String userId, int port) throws InterruptedException {
        this.userId = userId;
        // Passes itself as both the socket callback and the receive handler.
        client.connect("127.0.0.1", port, this, this, null);
        // Waits at most 500 tries of 10 ms, about 5 s, and returns whether or not the connection
        // came up.
        for (int i = 0; i < 500 && !client.isConnected(); i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Sends a request built from method, event and headers given as (type, value) pairs; a
     * String or Long value, the last odd argument a body.
     */
    BinResponse send(byte method, long event, Object... parts) throws InterruptedException {
        BinRequest request = new BinRequest(method);
        // Header 13 always carries the event number, which is what next matches on.
        request.addHeader(new BinHeader((byte) 13, event));
        int i = 0;
        // With join's nine parts (18, channel, 29, name, 10, type, 22, 1L, userId), the loop adds
        // four headers at i = 0, 2, 4 and 6 and stops at i = 8. Because 8 < 9, userId becomes the
        // body.
        for (; i + 1 < parts.length; i += 2) {
            byte type = ((Number) parts[i]).byteValue();
            Object value = parts[i + 1];
            // Integer and Long values both go through Number.longValue. Any other type throws
            // ClassCastException.
            request.addHeader(value instanceof String ? new BinHeader(type, (String) value) : new BinHeader(type, ((Number) value).longValue()));
        }
        if (i < parts.length) {
            request.addBody(new BinBody((String) parts[i]));
        }
        client.createTransaction(request, this).sendRequest();
        // Blocks for up to 10 s and returns null on timeout, so callers that chain getStatusCode
        // would then throw.
        return responses.poll(10, TimeUnit.SECONDS);
    }

    BinResponse join(String channel, long userType) throws InterruptedException {
        return send((byte) 3, 4, 18, channel, 29, userId + " name", 10, userType, 22, 1L, userId);
    }

    /**
     * The next request from the server with the given method and event (header 13, or -1 for
     * none), within 10 s.
     */
    BinMessage next(byte method, long event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        BinMessage message;
        // Each poll waits only for the time left until the shared deadline. Requests that do not
        // match are removed and lost to later calls.
        while ((message = requests.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            // A negative event matches any request with that method. A request without an Event
            // header never matches a non-negative event.
            if (message.getMethod() == method && (event < 0 || (message.Event != null && message.Event.getInt64() == event))) {
                return message;
            }
        }
        return null;
    }

    @Override
    public void received(BinMessage message) {
        if (message.isMessageType(BinMessageType.CinRequest)) {
            // The request is queued before the reply is sent, so the test sees it even if
            // answering fails.
            requests.add(message);
            client.getSocket().getManager().create(message.toRequest(), null).sendResponse((byte) -128);
        } else {
            // A response is paired with its pending transaction, looked up by the message key, and
            // queued on BinSocketHandlerThreadPool.
            BinSocketHandlerThreadPool.addTask(message.toResponse(), client.getSocket().getManager().get(message.getKey()));
        }
    }

    @Override
    public void onResponseReceived(BinTransaction trans) {
        // This is the only producer for the queue that send polls.
        responses.add(trans.response());
    }

    /**
     * Failures, timeouts and connection events are ignored, so a lost request shows only as send
     * returning null after 10 s.
     */
    @Override
    public void onSendFailed(BinTransaction trans) {
    }

    @Override
    public void onTimeout(BinTransaction trans) {
    }

    @Override
    public void onconnected() {
    }

    @Override
    public void connectFailed() {
    }

    @Override
    public void disconnected() {
    }

    @Override
    public void onSendBack(int len) {
    }

    @Override
    public void onRecvBack(int len) {
    }
}
