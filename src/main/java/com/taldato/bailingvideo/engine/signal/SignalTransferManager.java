/*
 * Drives the signalling side of a call over the shared BinClient. joinChannel stores the user and
 * channel and connects if needed; connect parses cmpServerUrl and optionally wraps certificate,
 * and the client reports back through onconnected, which sends the config check and the join.
 * Outgoing actions go through the brokers with the stored channelId, so they assume an earlier
 * joinChannel. Incoming data arrives in received: responses go with their transaction to the
 * thread pool, and requests are answered OK at once and then turned into SignalEvents calls on the
 * executor.
 */
package com.taldato.bailingvideo.engine.signal;

import android.os.Build;
import android.text.TextUtils;

import com.blink.IceCandidate;
import com.blink.SessionDescription;
import com.taldato.bailingvideo.BlinkEngine;
import com.taldato.bailingvideo.engine.binstack.binclient.BinClient;
import com.taldato.bailingvideo.engine.binstack.binclient.brokers.BaseBroker;
import com.taldato.bailingvideo.engine.binstack.binclient.brokers.ChannelBroker;
import com.taldato.bailingvideo.engine.binstack.binclient.brokers.ChannelManageBroker;
import com.taldato.bailingvideo.engine.binstack.binclient.brokers.ChannelNotifyBroker;
import com.taldato.bailingvideo.engine.binstack.binclient.brokers.ConfigBroker;
import com.taldato.bailingvideo.engine.binstack.binclient.brokers.ExchangeBroker;
import com.taldato.bailingvideo.engine.binstack.binclient.socket.BinSocketCertificate;
import com.taldato.bailingvideo.engine.binstack.binclient.socket.BinSocketHandlerThreadPool;
import com.taldato.bailingvideo.engine.binstack.binclient.socket.IBinSocket;
import com.taldato.bailingvideo.engine.binstack.binclient.socket.IBinSocketCallback;
import com.taldato.bailingvideo.engine.binstack.binclient.socket.IBinSocketReceiveHandler;
import com.taldato.bailingvideo.engine.binstack.bintransaction.BinTransaction;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinHeader;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinMessage;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinMessageType;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequest;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequestMethod;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponse;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponseCode;
import com.taldato.bailingvideo.engine.binstack.util.BlinkSessionManager;
import com.taldato.bailingvideo.engine.binstack.util.FinLog;
import com.taldato.bailingvideo.engine.binstack.util.LooperExecutor;
import com.taldato.bailingvideo.engine.context.BlinkContext;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * 信令模块: keeps the signalling connection (BinClient.getInstance()) to the call server, joins
 * and leaves the channel, exchanges SDP and candidates, and turns the server's responses and
 * requests into SignalEvents calls (on the executor, in arrival order).
 */
public class SignalTransferManager implements IBinSocketCallback, IBinSocketReceiveHandler {
    private static final String TAG = "SignalTransferManager";
    private static final String TYPE_REMOVE_CANDIDATES = "remove-candidates";

    /** The call server as host:port. */
    public static String cmpServerUrl = "";
    /** The server's X.509 certificate; when set, the connection uses TLS trusting it. */
    public static InputStream certificate = null;
    /** Whether the current join is a rejoin (join flag 1); cleared by joinChannel. */
    public static boolean isReJoin = false;

    /**
     * The shared client instance keeps the connection state, so isConnected may already be true
     * from an earlier join.
     */
    public BinClient binClient = BinClient.getInstance();

    private final SignalEvents signalEvents;
    private final LooperExecutor executor;
    /**
     * cer is cached together with the stream it was built from, cerSource, so a new
     * BinSocketCertificate is made only when certificate is replaced by a different object.
     */
    private BinSocketCertificate cer;
    private InputStream cerSource;

    private ChannelBroker channelBroker;
    private ExchangeBroker exchangeBroker;
    private ChannelManageBroker channelManageBroker;
    private ConfigBroker configBroker;
    private ChannelNotifyBroker channelNotifyBroker;

    /**
     * Set by joinChannel and reused by reJoinChannel and the broker calls; they stay null until
     * the first join.
     */
    private String userID;
    private String userAlias;
    private String extra;
    private String channelId;

    public SignalTransferManager(SignalEvents events, LooperExecutor executor) {
        this.signalEvents = events;
        this.executor = executor;
        channelBroker = new ChannelBroker(events);
        exchangeBroker = new ExchangeBroker();
        channelManageBroker = new ChannelManageBroker(events);
        configBroker = new ConfigBroker();
        channelNotifyBroker = new ChannelNotifyBroker();
        channelNotifyBroker.init(binClient, null);
    }

    /**
     * Keeps the join data, connects when needed, then checks the client config and joins.
     */
    public void joinChannel(String userID, String userAlias, String extra, String channelId) {
        this.userID = userID;
        this.userAlias = userAlias;
        this.extra = extra;
        this.channelId = channelId;
        // A plain join always sends join flag 0, even after an earlier rejoin.
        isReJoin = false;
        // On a live connection onconnected is called directly on this thread, so the config check
        // and join go out without reconnecting.
        if (binClient.isConnected()) {
            onconnected();
        } else {
            connect();
        }
    }

    /**
     * Drops the connection and joins again with what joinChannel kept.
     */
    public void reJoinChannel() {
        FinLog.i(TAG, "reJoinChannel " + channelId);
        // Set before reconnecting so that the onconnected which follows sends join flag 1.
        isReJoin = true;
        binClient.disconnect(false);
        connect();
    }

    private void connect() {
        try {
            // Splits at the last colon: "host:9000" gives host "host" and port 9000. A url with no
            // colon, such as the empty default, makes substring throw, and a non-numeric port
            // throws NumberFormatException; both end in connectFailed.
            int colon = cmpServerUrl.lastIndexOf(':');
            String host = cmpServerUrl.substring(0, colon);
            int port = Integer.parseInt(cmpServerUrl.substring(colon + 1).trim());
            // Without a certificate cer is cleared, so one from an earlier connect is not reused.
            if (certificate == null) {
                cer = null;
            } else if (cer == null || cerSource != certificate) {
                cer = new BinSocketCertificate(null, certificate, "", "");
                cerSource = certificate;
            }
            FinLog.i(TAG, "connect " + host + ":" + port + (cer != null ? " (TLS)" : ""));
            // This object serves as both the socket callback and the receive handler.
            binClient.connect(host, port, this, this, cer);
        } catch (Exception e) {
            FinLog.e(TAG, "connect failed: " + e);
            connectFailed();
        }
    }

    /**
     * Uses the channelId stored by joinChannel, which is null before the first join.
     */
    public void leaveChannel() {
        channelBroker.leave(channelId);
    }

    public void requestWhiteBoardURL() {
        channelBroker.getEWBURL(channelId);
    }

    public void turnTalkType(int action, int type) {
        channelBroker.turnTalkType(action, type);
    }

    public void screenSharing(int index) {
        channelBroker.screenSharing(index);
    }

    public void updateMediaStreamType(ArrayList<BlinkContext.MediaStreamTypeMode> streamTypeModeList) {
        channelBroker.updateMediaStreamType(streamTypeModeList);
    }

    /**
     * The manage calls likewise pass the stored channelId along with the target user and index.
     */
    public void apply(int index) {
        channelManageBroker.apply(channelId, index);
    }

    public void changeRole(String uid, int index) {
        channelManageBroker.roleChange(channelId, uid, index);
    }

    public void manageAction(String uid, int index, int type) {
        channelManageBroker.manageAction(channelId, uid, index, type);
    }

    public void channelAnswer(String uid, int index, int type, int status) {
        channelManageBroker.channelAnswer(channelId, uid, index, type, status);
    }

    /**
     * Sends a local offer or answer to userID.
     */
    public void sendSdpSignal(String userID, SessionDescription sdp) {
        // The description and type become one JSON body; an OFFER goes out as an offer exchange
        // and any other type as an answer.
        String json = SignalConstructor.constructSdp(sdp.description, sdp.type);
        if (sdp.type == SessionDescription.Type.OFFER) {
            exchangeBroker.exchangeOffer(channelId, getLocalUserID(), userID, json);
        } else {
            exchangeBroker.exchangeAnswer(channelId, getLocalUserID(), userID, json);
        }
    }

    public void sendLocalIceCandidate(String userID, IceCandidate candidate) {
        exchangeBroker.exchangeCandidate(channelId, getLocalUserID(), userID,
                SignalConstructor.constructCandidate(candidate));
    }

    /**
     * Sends each removed candidate as a candidate exchange whose JSON type is remove-candidates.
     */
    public void sendLocalIceCandidateRemovals(String userID, IceCandidate[] candidates) {
        // Each candidate is sent in its own request; one that fails to build or send is logged and
        // the rest still go out.
        for (IceCandidate candidate : candidates) {
            try {
                JSONObject json = new JSONObject(SignalConstructor.constructCandidate(candidate));
                json.put("type", TYPE_REMOVE_CANDIDATES);
                exchangeBroker.exchangeCandidate(channelId, getLocalUserID(), userID, json.toString());
            } catch (Exception e) {
                FinLog.e(TAG, "candidate removal not sent: " + e);
            }
        }
    }

    /**
     * Closes the connection on purpose.
     */
    public void disConnect() {
        FinLog.i(TAG, "disConnect");
        binClient.disconnect(false);
    }

    public String getLocalUserID() {
        return userID;
    }

    /**
     * Sends ChannelNotifyBroker's joined, left or OfferRequest, as params names.
     */
    public void test(String params) {
        // The comparison ignores case, so "JOINED" also sends joined; any other value, including
        // null, is only logged.
        if ("joined".equalsIgnoreCase(params)) {
            channelNotifyBroker.joined();
        } else if ("left".equalsIgnoreCase(params)) {
            channelNotifyBroker.left();
        } else if ("OfferRequest".equalsIgnoreCase(params)) {
            channelNotifyBroker.OfferRequest();
        } else {
            FinLog.w(TAG, "test: unknown params " + params);
        }
    }

    @Override
    public void onconnected() {
        FinLog.i(TAG, "connected; join " + channelId + (isReJoin ? " (rejoin)" : ""));
        // Sent before the join on every connect, so a rejoin repeats it; it carries the SDK
        // version, the stored config version, the platform, the OS release and the device model.
        configBroker.checkClientParams(BlinkEngine.getInstance().getSDKVersion(),
                BlinkSessionManager.getInstance().getString(BlinkContext.BLINK_CONFIG_VERSION),
                "android", Build.VERSION.RELEASE, Build.MODEL);
        // userID, channelId, extra and userAlias are whatever the last joinChannel stored.
        channelBroker.join(userID, channelId, isReJoin ? 1 : 0, extra, userAlias);
    }

    @Override
    public void connectFailed() {
        FinLog.e(TAG, "connect to " + cmpServerUrl + " failed");
        // With no broadcast on the context the failure is only logged.
        if (BlinkContext.getInstance().getBroadcast() != null) {
            BlinkContext.getInstance().getBroadcast().sendBroadcast("event_connection_failed", 1048580, 5008);
        }
    }

    @Override
    public void disconnected() {
        // A dropped connection is only logged; no rejoin starts here.
        FinLog.w(TAG, "signalling connection dropped");
    }

    @Override
    public void onSendBack(int len) {
    }

    @Override
    public void onRecvBack(int len) {
    }

    /**
     * Responses go to their transactions and each request is answered OK; both are handled on the
     * executor, so in the order they arrive.
     */
    @Override
    public void received(BinMessage message) {
        // With no socket there is no transaction manager, so the message is dropped.
        IBinSocket socket = binClient.getSocket();
        if (socket == null) {
            return;
        }
        if (message.isMessageType(BinMessageType.CinResponse)) {
            BinResponse response = message.toResponse();
            // The response key, built from headers 3 and 4, finds the transaction its request
            // opened; trans is null when none matches, and it is still passed to the pool.
            BinTransaction trans = socket.getManager().get(response.getKey());
            BinSocketHandlerThreadPool.addTask(response, trans, executor);
            if (trans != null) {
                trans.removeKey();
            }
            return;
        }
        final BinRequest request = message.toRequest();
        // The OK goes out before the request is handled, so the sender gets OK even when handling
        // later fails or the method is unknown.
        socket.getManager().create(request, null).sendResponse(BinResponseCode.OK);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Exceptions are caught per task, so one bad request does not stop later tasks on
                // the executor's looper.
                try {
                    requestReceived(request);
                } catch (Exception e) {
                    FinLog.e(TAG, "request handling failed: " + e + " " + request);
                }
            }
        });
    }

    private void requestReceived(BinRequest request) throws Exception {
        FinLog.d(TAG, "request: " + request);
        // Header 1 gives from, the user passed to every event; event is 0 when the request has no
        // event header.
        String from = BaseBroker.getString(request, (byte) 1);
        long event = request.Event != null ? request.Event.getInt64() : 0;
        switch (request.getMethod()) {
            case BinRequestMethod.Exchange:
                exchangeReceived(request, from);
                break;
            case BinRequestMethod.ChannelNotify:
                channelNotifyReceived(request, from, event);
                break;
            case BinRequestMethod.EWBService:
                // Other EWBService events are ignored.
                if (event == ChannelBroker.EVENT_CREATENOTIFY) {
                    signalEvents.onNotifyCreateEWB(from);
                }
                break;
            case BinRequestMethod.ChannelManage:
                channelManageBroker.handleRequest(request, event);
                break;
            default:
                FinLog.w(TAG, "unhandled request " + request);
                break;
        }
    }

    private void exchangeReceived(BinRequest request, String from) throws Exception {
        // The type header picks offer, answer or candidate; a missing header gives 0, and a kind
        // matching none of the three is ignored.
        long kind = headerLong(request, BinMessage.HEADER_TYPE, 0);
        // A request without a body is parsed as an empty string.
        String body = request.getBody() != null ? request.getBody().getString() : "";
        if (kind == ExchangeBroker.TYPE_OFFER) {
            signalEvents.onOfferReceived(from, new SessionDescription(SessionDescription.Type.OFFER,
                    SignalParser.parseSdpFromJson(body)));
        } else if (kind == ExchangeBroker.TYPE_ANSWER) {
            signalEvents.onRemoteDescription(from, new SessionDescription(SessionDescription.Type.ANSWER,
                    SignalParser.parseSdpFromJson(body)));
        } else if (kind == ExchangeBroker.TYPE_CANDIDATE) {
            IceCandidate candidate = SignalParser.parseCandidateFromJson(body);
            if (candidate == null) {
                FinLog.w(TAG, "unreadable candidate: " + body);
            } else if (TYPE_REMOVE_CANDIDATES.equals(new JSONObject(body).optString("type"))) {
                signalEvents.onRemoteIceCandidatesRemoved(from, new IceCandidate[]{candidate});
            } else {
                signalEvents.onRemoteIceCandidate(from, candidate);
            }
        }
    }

    private void channelNotifyReceived(BinRequest request, String from, long event) throws Exception {
        // Event values that match no branch are dropped without a log.
        if (event == ChannelNotifyBroker.EVENT_JOINED) {
            // Missing headers fall back to defaults: the name to empty, the type header and header
            // 22 to 1, header 19 to 0; header 19 is cast to int, keeping its low 32 bits.
            String name = BaseBroker.getString(request, (byte) 29);
            signalEvents.onUserJoined(from, name == null ? "" : name, headerLong(request, BinMessage.HEADER_TYPE, 1),
                    headerLong(request, (byte) 22, 1), (int) headerLong(request, (byte) 19, 0));
        } else if (event == ChannelNotifyBroker.EVENT_LEFT) {
            signalEvents.onUserLeft(from, headerLong(request, BinMessage.HEADER_TYPE, 1));
        } else if (event == ChannelNotifyBroker.EVENT_OFFER_REQUEST) {
            signalEvents.onOfferRequest(from, headerLong(request, (byte) 22, 1));
        } else if (event == ChannelNotifyBroker.EVENT_SCREEN_SHARING) {
            signalEvents.onNotifyScreenSharing(from, headerLong(request, (byte) 22, 0));
        } else if (event == ChannelNotifyBroker.EVENT_TURN_TALKTYPE) {
            // Header 22 and the type header default to 0 here, where the joined event defaults
            // them to 1.
            signalEvents.onNotifyUpdateUserTalkType(from, headerLong(request, (byte) 22, 0),
                    headerLong(request, BinMessage.HEADER_TYPE, 0));
        }
    }

    /**
     * Reads the first header of the type through getInt64, or returns the default when there is
     * none; a header with an empty value reads as 0, not as the default.
     */
    private static long headerLong(BinMessage message, byte type, long defaultValue) {
        BinHeader header = message.getHeader(type);
        return header == null ? defaultValue : header.getInt64();
    }
}
