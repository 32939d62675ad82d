/*
 * Sends channel signalling requests (join, leave, heartbeat pings, talk-type and media-stream
 * updates, screen-sharing notices and whiteboard URL lookups) over the shared BinClient socket,
 * and turns their results into broadcasts and SignalEvents callbacks. Each request is built with
 * the base-class helpers as a method plus an event header and sent with this broker as the
 * transaction listener. Results come back through the inherited onResponseReceived, onSendFailed
 * and onTimeout into onResponseOk or onRespNotOk, which switch on the event number. join must come
 * first: it stores channelId, which later requests reuse, and its success starts a ten-second
 * heartbeat timer and a whiteboard query. The heartbeat counts failed pings and broadcasts a
 * connection failure after repeated losses; leave stops it.
 */
package com.taldato.bailingvideo.engine.binstack.binclient.brokers;

import android.os.Bundle;
import android.text.TextUtils;

import com.taldato.bailingvideo.BlinkEngine;
import com.taldato.bailingvideo.BlinkResponseCode;
import com.taldato.bailingvideo.engine.binstack.binclient.BinClient;
import com.taldato.bailingvideo.engine.binstack.binclient.socket.IBinSocket;
import com.taldato.bailingvideo.engine.binstack.bintransaction.BinTransaction;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinBody;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinMessage;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequest;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequestMethod;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponse;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponseCode;
import com.taldato.bailingvideo.engine.binstack.json.parser.GsonParser;
import com.taldato.bailingvideo.engine.binstack.util.BlinkSessionManager;
import com.taldato.bailingvideo.engine.binstack.util.FinLog;
import com.taldato.bailingvideo.engine.context.BlinkContext;
import com.taldato.bailingvideo.engine.signal.SignalEvents;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelBroker extends BaseBroker {


    public static String TAG = "ChannelBroker";

    public static final int EVENT_GET = 1;//获得白板url
    public static final int EVENT_CREATENOTIFY = 2;
    public static final int EVENT_PING = 3;
    public static final int EVENT_JOIN = 4;//加入频道
    /**
     * EVENT_LEAVE shares the value 2 with EVENT_CREATENOTIFY, and EVENT_QUERY shares 3 with
     * EVENT_PING, so the response handlers check the request method before switching on these
     * numbers.
     */
    public static final int EVENT_LEAVE = 2;
    public static final int EVENT_QUERY = 3;//查询白板url
    public static final int EVENT_UPDATE_TALKTYPE = 5;// 更新对讲状态
    public static final int EVENT_SCREENSHARING = 9;//共享、取消共享屏幕通知
    public static final int EVENT_TURNTALKTYPE = 16;//ptt模式下：发起者有两种广播：对讲模式（全双工） 和 监听模式（监听）
    public static final int EVENT_UPDATE_MEDIASTREAMTYPE = 17;//更新媒体流类型

    /**
     * In milliseconds; it serves as both the delay before the first ping and the interval between
     * pings.
     */
    private static final long KEEP_USER_ALIVE_PERIOD = 10000;//每10s发送一个KEEPALIVE消息
    private Timer keepAliveTimer = null;//定时发送KEEPALIVE
    /**
     * Set by join and read by every later request that carries header 18. It is null until join
     * runs, because turnTalkType, screenSharing, keepAlive, updateTalkType and
     * updateMediaStreamType send this stored value instead of taking one as a parameter.
     */
    String channelId;
    /**
     * Consecutive ping failures. It is reset by join, by a successful ping, and when the failure
     * limit fires.
     */
    private int keepAliveFailedTimes = 0;

    private SignalEvents signalEvents;

    public ChannelBroker(SignalEvents events) {

        signalEvents = events;
        // The base-class _client comes from the shared BinClient instance. keepAlive depends on
        // it, because it sends through the inherited sendRequest.
        _client = BinClient.getInstance();
    }

    /**
     * Re-read from BinClient on every request, so a replaced socket is picked up without
     * rebuilding the broker.
     */
    private IBinSocket _socket;

    public void join(String token, String channel_id, int status, String mediaId, String userName) {
        // A new join starts the failure count fresh, so heartbeat losses from an earlier session
        // don't carry over.
        keepAliveFailedTimes = 0;
        channelId = channel_id;
        FinLog.i(TAG, "ChannelBroker.join");
        _socket = _client.getSocket();
        BinRequest req = getRequest(BinRequestMethod.Channel, EVENT_JOIN);
        addHeader(req, (byte) 29, userName);
        addHeader(req, (byte) 18, channel_id);
        // Only the observer user type is sent as it is; any other configured type is sent as the
        // normal-user value.
        addHeader(req, BinMessage.HEADER_TYPE, (BlinkContext.ConfigParameter.userType == BlinkEngine.UserType.Blink_User_Observer ? BlinkEngine.UserType.Blink_User_Observer.getValue() : BlinkEngine.UserType.Blink_User_Normal.getValue()));
        addHeader(req, (byte) 20, BlinkSessionManager.getInstance().getString(BlinkContext.BLINK_UUID));
        addHeader(req, (byte) 21, 2);
        // The media id header is added only when the configuration enables it; otherwise the
        // mediaId argument is ignored.
        if (BlinkContext.ConfigParameter.hasMediaId) {
            addHeader(req, (byte) 32, mediaId);
        }
        addHeader(req, (byte) 19, status);
        addHeader(req, (byte) 22, (BlinkContext.ConfigParameter.isAudioOnly ? BlinkContext.ConfigParameter.TALK_TYPE_AUDIO : BlinkContext.ConfigParameter.TALK_TYPE_VIDEO));
        addHeader(req, (byte) 36, 1);
        addBody(req, new BinBody(token));
        // Unlike the other requests, a join that cannot be sent because the socket is missing or
        // disconnected is also broadcast to listeners as event_connection_failed with 5008, not
        // just logged.
        if (_socket != null && _socket.isConnected()) {
            _socket.getManager().create(req, this).sendRequest();
        } else {
            BlinkContext.getInstance().getBroadcast().sendBroadcast("event_connection_failed", 1048580, 5008);
            FinLog.e("broker init error client == null. sendRequest: EVENT_JOIN");
        }
    }

    public void leave(String channel_id) {
        //主动调用leaveChannel时，也停止心跳维护
        exitScheduleKeepAlive();

        FinLog.i(TAG, "ChannelBroker.leave");
        _socket = BinClient.getInstance().getSocket();
        BinRequest req = getRequest(BinRequestMethod.Channel, EVENT_LEAVE);
        addHeader(req, (byte) 18, channel_id);
        if (_socket != null && _socket.isConnected()) {
            _socket.getManager().create(req, this).sendRequest();
        } else {
            FinLog.e("broker init error client == null. sendRequest: leave");
        }
    }

    public void getEWBURL(String channelId) {
        FinLog.i(TAG, "ChannelBroker.getEWBURL");
        _socket = BinClient.getInstance().getSocket();
        BinRequest request = getRequest(BinRequestMethod.EWBService, EVENT_GET);
        addHeader(request, (byte) 18, channelId);
        if (_socket != null && _socket.isConnected()) {
            _socket.getManager().create(request, this).sendRequest();
        } else {
            FinLog.e("broker init error client == null. sendRequest: getEWBURL");
        }
    }

    public void queryEWBURL(String channelId) {
        FinLog.i(TAG, "ChannelBroker.queryEWBURL");
        // Cleared before sending, so the flag stays false unless this query succeeds with a
        // non-empty URL. A failed or unsent query leaves it false.
        BlinkContext.ConfigParameter.isWhiteBoardExist = false;
        _socket = BinClient.getInstance().getSocket();
        BinRequest request = getRequest(BinRequestMethod.EWBService, EVENT_QUERY);
        addHeader(request, (byte) 18, channelId);
        if (_socket != null && _socket.isConnected()) {
            _socket.getManager().create(request, this).sendRequest();
        } else {
            FinLog.e("broker init error client == null. sendRequest: queryEWBURL");
        }
    }

    public void turnTalkType(int action, int type) {
        FinLog.i(TAG, "ChannelBroker.turnTalkType: action=" + action + "  type=" + type);
        _socket = BinClient.getInstance().getSocket();
        BinRequest request = getRequest(BinRequestMethod.Channel, EVENT_TURNTALKTYPE);
        addHeader(request, (byte) 18, channelId);
        addHeader(request, (byte) 22, action);
        addHeader(request, BinMessage.HEADER_TYPE, type);
        if (_socket != null && _socket.isConnected()) {
            _socket.getManager().create(request, this).sendRequest();
        } else {
            FinLog.e("broker init error client == null. sendRequest: turnTalkType");
        }
    }

    public void screenSharing(int index) {
        FinLog.i(TAG, "ChannelBroker.screenSharing");
        _socket = BinClient.getInstance().getSocket();
        BinRequest request = getRequest(BinRequestMethod.Channel, EVENT_SCREENSHARING);
        addHeader(request, (byte) 18, channelId);
        addHeader(request, (byte) 22, index);
        if (_socket != null && _socket.isConnected()) {
            _socket.getManager().create(request, this).sendRequest();
        } else {
            FinLog.e("broker init error client == null. sendRequest: screenSharing");
        }
    }

    public void keepAlive() {
        FinLog.i(TAG, "ChannelBroker.keepAlive");
        _socket = BinClient.getInstance().getSocket();
        BinRequest req = getRequest(BinRequestMethod.Channel, EVENT_PING);
        addHeader(req, (byte) 18, channelId);
        FinLog.e(TAG, "-x-x-x-x-x-x channel broker send keepAlive........");
        // Unlike the other requests, this one goes through the inherited sendRequest on _client,
        // so there is no socket-connected check here. The result still returns to this broker's
        // handlers.
        sendRequest(req);
    }

    /**
     * keepAlive多次失败后，触发重连会议的回调
     * keepAlive失败时，keepAliveFailedTimes + 1
     * keepAlive成功后，keepAliveFailedTimes = 0
     */
    private void keepAliveFailed() {
        if (keepAliveFailedTimes > 3) {//3 times loss user-alive keep info, restart connection
            //发送事件让client进行重新连接
            BlinkContext.getInstance().getBroadcast().sendBroadcast("event_connection_failed", 1048580, 5007);
            exitScheduleKeepAlive();
            keepAliveFailedTimes = 0;
            FinLog.e(TAG, "-x-x-x-x-x-x Keep Alive Failed!!! Stop Timer and Leave Channel........");
        }
        keepAliveFailedTimes++;
    }

    @Override
    public void onRespNotOk(byte failedType, BinTransaction trans) {
        // Whiteboard requests are handled before the event switch, because their event numbers
        // overlap with channel events. Any whiteboard failure, get or query, produces the same
        // single event_get_ewb broadcast.
        if (trans.request().isMethod(BinRequestMethod.EWBService)) {
            FinLog.e(TAG, "get EWB url failed: " + failedType);
            BlinkContext.getInstance().getBroadcast().sendBroadcast("event_get_ewb", 1048580);
            return;
        }
        int event = getEvent(trans);
        // Stays -1 when there is no response, as after a send failure or a timeout.
        byte responseStatus = -1;
        if (trans != null && trans.response() != null) {
            responseStatus = trans.response().getStatusCode();
        }
        // A timeout always maps to TIMEOUT. Other failures map the response status, so a send
        // failure maps -1 and a non-OK reply maps its own status code.
        int errorCode = failedType == FAILED_TYPE_TIME_OUT ? BlinkResponseCode.TIMEOUT : BlinkResponseCode.getResponseCode(responseStatus);
        switch (event) {
            case EVENT_LEAVE:
                FinLog.e(TAG, "channel broker onRespNotOk:  EVENT_LEAVE     \n" + "failedType:   " + failedType);
                // A failed leave still broadcasts event_leave_channel, with 1048580 in place of
                // the 1048579 used on success, so listeners hear the outcome either way.
                BlinkContext.getInstance().getBroadcast().sendBroadcast("event_leave_channel", 1048580);
                break;
            case EVENT_PING:
                FinLog.e(TAG, "channel broker onRespNotOk:  EVENT_PING " + " times == " + keepAliveFailedTimes + " failedType: " + failedType);
                // Only ping failures feed the heartbeat counter; timeouts and send failures count
                // the same as non-OK replies.
                keepAliveFailed();
                break;
            case EVENT_JOIN:
                FinLog.e(TAG, "channel broker onRespNotOk: EVENT_JOIN     \n" + "failedType:  " + failedType);
                // The mapped errorCode is what listeners receive, so a join timeout arrives as
                // TIMEOUT.
                BlinkContext.getInstance().getBroadcast().sendBroadcast("event_connection_failed", 1048580, errorCode);
                break;
            case EVENT_TURNTALKTYPE:
                FinLog.e(TAG, "channel broker onRespNotOk:  EVENT_TURNTALKTYPE     \n" + "failedType:   " + failedType + "  responseStatus: " + BinResponseCode.get(responseStatus));
                // The turnTalkType caller learns the outcome only through this callback: the
                // mapped error code here, and BlinkResponseCode.OK on success.
                signalEvents.onTurnTalkType(errorCode);
                break;
            case EVENT_UPDATE_TALKTYPE:
                FinLog.d("xxxxxx updateType OnResponse Not OK !!!!!FailType : " + failedType);
                break;
            case EVENT_UPDATE_MEDIASTREAMTYPE:
                FinLog.d("xxxxxx update mediaStream type OnResponse Not OK !!!!!FailType : " + failedType);
                break;
        }
    }

    @Override
    public void onResponseOk(BinTransaction trans, BinResponse response) {
        int event = getEvent(trans);
        if (trans.request().isMethod(BinRequestMethod.EWBService)) {
            // Both the query and the get read the URL from the first body of the response.
            String url = response.getBody().getString();
            switch (event) {
                case EVENT_QUERY:
                    FinLog.d(TAG, "query EWB url = " + url);
                    // A query only sets the flag; it sends no broadcast.
                    if (!TextUtils.isEmpty(url)) {
                        BlinkContext.ConfigParameter.isWhiteBoardExist = true;
                    }
                    break;
                case EVENT_GET:
                    // A successful reply with an empty URL is reported like a failure:
                    // event_get_ewb with 1048580 and no bundle.
                    if (TextUtils.isEmpty(url)) {
                        FinLog.d(TAG, "get EWB url successfully:  but url is null");
                        BlinkContext.getInstance().getBroadcast().sendBroadcast("event_get_ewb", 1048580);
                        return;
                    }
                    FinLog.i(TAG, "get EWB url successfully: " + url);
                    // For example, a returned "…?id=7" becomes "…?id=7&type=android", and for an
                    // observer it becomes "…?id=7&type=android&role=guest".
                    url += "&type=android";
                    if (BlinkContext.ConfigParameter.userType == BlinkEngine.UserType.Blink_User_Observer) {
                        url += "&role=guest";
                    }
                    // Listeners read the finished URL from the bundle under the key "key".
                    Bundle bundle = new Bundle();
                    bundle.putString("key", url);
                    BlinkContext.getInstance().getBroadcast().sendBroadcast("event_get_ewb", 1048579, bundle);
                    BlinkContext.ConfigParameter.isWhiteBoardExist = true;
                    break;
            }
        } else {
            switch (event) {
                case EVENT_PING:
                    // A single successful ping clears any earlier failures, so only consecutive
                    // losses reach the limit.
                    keepAliveFailedTimes = 0;
                    FinLog.e(TAG, "-x-x-x-x-x-x channel broker send keepAlive onResponse OK !");
                    break;
                case EVENT_LEAVE:
                    FinLog.i(TAG, "leave channel successfully");
                    BlinkContext.getInstance().getBroadcast().sendBroadcast("event_leave_channel", 1048579);
                    break;
                case EVENT_JOIN:
                    FinLog.i(TAG, "join channel successfully!");
                    //joinChannelSuccess
                    startScheduleKeepAlive();
                    BlinkContext.getInstance().getBroadcast().sendBroadcast("event_join_channel", 1048579);
                    try {
                        //根据返回格式知道，body的长度为1和2也需要兼容
                        BinBody binBody;
                        // A join reply may carry one or two bodies. With two bodies the user list
                        // is in the second; otherwise it is read from the first.
                        if (response.getBodys().size() == 2) {
                            binBody = response.getBodys().get(1);
                        } else {
                            binBody = response.getBody();
                        }
                        String body = binBody.getString();
                        FinLog.d(TAG, "body-----" + body);
                        if (!TextUtils.isEmpty(body)) {
                            try {
                                JSONArray jsonArray = new JSONArray(body);
                                // org.json's isNull(0) is true when the array has no entry at
                                // index 0, so an empty list is skipped.
                                if (jsonArray != null && !jsonArray.isNull(0)) {
                                    int jsonArrayLength = jsonArray.length();
                                    for (int i = 0; i < jsonArrayLength; i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                                        String userId = jsonObject.getString("userId");
                                        long userType = jsonObject.getLong("type");
                                        long talktype = 1;
                                        int screenSharingStatus = 0;
                                        String name = "";
                                        if (jsonObject.has("talktype")) {
                                            talktype = jsonObject.getLong("talktype");
                                        }
                                        if (jsonObject.has("screenSharingStatus")) {
                                            screenSharingStatus = jsonObject.getInt("screenSharingStatus");
                                        }
                                        if (jsonObject.has("userName")) {
                                            name = jsonObject.getString("userName");
                                        }
                                        if (!TextUtils.isEmpty(userId)) {
                                            // The local user's own entry is skipped, so
                                            // onUserJoined is only raised for other participants.
                                            if (!BlinkContext.ConfigParameter.userID.equals(userId)) {
                                                if (signalEvents != null) {
                                                    // Each callback is wrapped on its own, so a listener
                                                    // exception skips only that user and the loop
                                                    // continues.
                                                    try {
                                                        signalEvents.onUserJoined(userId, name, userType, talktype, screenSharingStatus);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs after the user list whatever the parsing outcome, because both try
                    // blocks catch their errors. It clears and then re-derives isWhiteBoardExist.
                    queryEWBURL(channelId);
                    break;
                case EVENT_TURNTALKTYPE:
                    FinLog.d(TAG, "turn talk type successfully!");
                    signalEvents.onTurnTalkType(BlinkResponseCode.OK);
                    break;
                case EVENT_UPDATE_TALKTYPE:
                    FinLog.d("xxxxxx updateType OnResponse OK !");
                    break;
                case EVENT_UPDATE_MEDIASTREAMTYPE:
                    FinLog.d("xxxxxx mediaStream type OnResponse OK !");
                    break;
            }

        }
    }


    /**
     * start send USER_ALIVE NOTICE regular
     */
    private void startScheduleKeepAlive() {
        try {
            // Any running timer is cancelled first, so a second successful join does not leave two
            // heartbeats pinging.
            if (keepAliveTimer != null) {
                exitScheduleKeepAlive();
            }
            keepAliveTimer = new Timer();
            TimerTask keepAliveTask = new TimerTask() {
                @Override
                public void run() {
                    //定时发送心跳KEEPALIVE消息
                    keepAlive();
                }
            };
            // The first ping goes out 10 s after the join succeeds, then every 10 s on the Timer's
            // own thread, not the caller's.
            keepAliveTimer.schedule(keepAliveTask, KEEP_USER_ALIVE_PERIOD, KEEP_USER_ALIVE_PERIOD);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 退房后，停止发送KEEPALIVE消息
     */
    private void exitScheduleKeepAlive() {
        // The null check makes this harmless to call repeatedly, as leave and the failure limit
        // both do.
        if (keepAliveTimer == null) return;
        keepAliveTimer.cancel();
        keepAliveTimer = null;
    }


    public void updateTalkType() {
        _socket = BinClient.getInstance().getSocket();
        FinLog.i(TAG, "xxxxxx ChannelBroker  updateTalkType: " + (BlinkContext.ConfigParameter.isAudioOnly ? BlinkContext.ConfigParameter.TALK_TYPE_AUDIO : BlinkContext.ConfigParameter.TALK_TYPE_VIDEO));
        BinRequest request = getRequest(BinRequestMethod.Channel, EVENT_UPDATE_TALKTYPE);
        // The talk type is taken from the current audio-only setting at call time, not passed in.
        addHeader(request, (byte) 22, (BlinkContext.ConfigParameter.isAudioOnly ? BlinkContext.ConfigParameter.TALK_TYPE_AUDIO : BlinkContext.ConfigParameter.TALK_TYPE_VIDEO));
        addHeader(request, (byte) 18, channelId);
        if (_socket != null && _socket.isConnected()) {
            _socket.getManager().create(request, this).sendRequest();
        } else {
            FinLog.e("broker init error client == null. sendRequest: updateTalkType");
        }
    }

    /**
     * 发送请求改变mediaStream type(camera + microphone)
     *
     * @param streamTypeModeList
     */
    public void updateMediaStreamType(ArrayList<BlinkContext.MediaStreamTypeMode> streamTypeModeList) {
        _socket = BinClient.getInstance().getSocket();
        BinRequest request = getRequest(BinRequestMethod.Channel, EVENT_UPDATE_MEDIASTREAMTYPE);
        addHeader(request, (byte) 18, channelId);
        // The list is sent as a single JSON body built by GsonParser; this request carries no
        // other headers beyond the event and channel.
        String content = GsonParser.moduleTojson(streamTypeModeList);
        addBody(request, new BinBody(content));
        if (_socket != null && _socket.isConnected()) {
            _socket.getManager().create(request, this).sendRequest();
        } else {
            FinLog.e("broker init error client == null. sendRequest: update mediaStream type....");
        }
    }
}
