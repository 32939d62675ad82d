package com.taldato.bailingvideo.engine.binstack.binclient.brokers;

import com.taldato.bailingvideo.engine.binstack.binclient.BinClient;
import com.taldato.bailingvideo.engine.binstack.bintransaction.BinTransaction;
import com.taldato.bailingvideo.engine.binstack.bintransaction.BinTransactionEvent;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinBody;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinHeader;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinMessage;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequest;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponse;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponseCode;

/**
 * 所有Broker的基类
 */
public abstract class BaseBroker implements BinTransactionEvent {

    //无事件
    protected static final int NONE_EVENT = 0;
    /**
     * 回应状态码非成功时的错误类别
     */
    public static final byte FAILED_TYPE_NOT_OK = 1;
    /**
     * 发送失败错误类别
     */
    public static final byte FAILED_TYPE_SEND_FAILED = 2;
    /**
     * 等待超时错误类别
     */
    public static final byte FAILED_TYPE_TIME_OUT = 3;
    /**
     * 未知错误类别
     */
    public static final byte FAILED_TYPE_UNKNOWN = 4;

    /**
     * 底层网络通讯处理对象
     */
    protected BinClient _client;

    /**
     * 事件监听对象
     */
    protected BaseBrokerListener _listener;

    /**
     * 事件监听器
     */
    protected interface BaseBrokerListener {

    }

    /**
     * 初始化broker
     *
     * @param client   底层网络通讯处理对象
     * @param listener 事件监听对象
     */
    public void init(BinClient client, BaseBrokerListener listener) {
        // Both values are stored as given, null included. setCinClient is the variant that ignores
        // a null client.
        _client = client;
        _listener = listener;
    }


    public void setCinClient(BinClient client) {
        if (client != null) {
            // A null client is ignored, so the current one is kept.
            _client = client;
        }
    }

    @Override
    public void onResponseReceived(BinTransaction trans) {
        // (byte) -128 为成功回应码
        if (trans.response().isResponseCode(BinResponseCode.OK)) {
            // Only status -128 counts as success. Every other status goes to onRespNotOk with
            // FAILED_TYPE_NOT_OK, so subclasses see all failures through one hook.
            onResponseOk(trans, trans.response());
        } else {
            onRespNotOk(FAILED_TYPE_NOT_OK, trans);
        }
    }

    @Override
    public void onSendFailed(BinTransaction trans) {
        onRespNotOk(FAILED_TYPE_SEND_FAILED, trans);
    }

    @Override
    public void onTimeout(BinTransaction trans) {
        onRespNotOk(FAILED_TYPE_TIME_OUT, trans);
    }

    /**
     * 发送请求, 不需要消息回调
     *
     * @param req 请求对象
     */
    public void sendRequestWithoutEvent(BinRequest req) {
        if (_client != null) {
            // A null event handler means none of this broker's callbacks run for this transaction.
            // Like the other send methods, nothing is sent and nothing is reported when _client is
            // null.
            _client.createTransaction(req, null).sendRequest();
        }
    }

    /**
     * 发送请求, 需要消息回调
     *
     * @param req 请求对象
     */
    public void sendRequest(BinRequest req) {
        if (_client != null) {
            _client.createTransaction(req, this).sendRequest();
        }
    }

    /**
     * 发送请求, 需要消息回调, 而且需要在回调中获得事务状态对象(也就是下面的obj)
     *
     * @param req 请求对象
     * @param obj 事务状态对象
     */
    public void sendRequestWithObj(BinRequest req, Object obj) {
        if (_client != null) {
            BinTransaction trans = _client.createTransaction(req, this);
            // The state object is attached before sendRequest, so any callback that reads it
            // already sees it.
            trans.setStateObject(obj);
            trans.sendRequest();
        }
    }

    /**
     * 生成request的对象
     *
     * @param method method
     * @param event  event
     * @return 返回BinRequest请求对象
     */
    public static BinRequest getRequest(byte method, long event) {
        // Every request built here carries the event in header 13, so responses can be routed by
        // event.
        BinRequest req = new BinRequest(method);
        // 头类型 13 为 event
        req.addHeader(new BinHeader(BinMessage.HEADER_EVENT, event));
        return req;
    }

    /**
     * 添加请求的头的字符串属性
     *
     * @param msg   请求
     * @param type  头类型
     * @param value 值
     */
    public static void addHeader(BinMessage msg, byte type, String value) {
        msg.addHeader(new BinHeader(type, value));
    }

    /**
     * 添加请求的头的byte数组属性
     *
     * @param msg   请求
     * @param type  头类型
     * @param value 值
     */
    public static void addHeader(BinMessage msg, byte type, byte[] value) {
        msg.addHeader(new BinHeader(type, value));
    }

    /**
     * 添加请求的头的Long属性
     *
     * @param msg   请求
     * @param type  头类型
     * @param value 值
     */
    public static void addHeader(BinMessage msg, byte type, long value) {
        msg.addHeader(new BinHeader(type, value));
    }

    /**
     * 添加请求的body的byte数组属性
     *
     * @param msg  请求
     * @param body body数组
     */
    public static void addBody(BinMessage msg, byte[] body) {
        msg.addBody(body);
    }

    /**
     * 添加请求的body的BinBody属性
     *
     * @param msg  请求
     * @param body BinBody数组
     */
    public static void addBody(BinMessage msg, BinBody body) {
        msg.addBody(body);
    }

    /**
     * 获得字节数组值(实际从头中获得)
     *
     * @param msg  消息
     * @param type 头类型
     */
    public byte[] getValue(BinMessage msg, byte type) {
        if (msg.containsHeader(type)) {
            return msg.getHeader(type).getValue();
        }
        // Returns null when the header is absent.
        return null;
    }

    /**
     * 获得长值(实际从头中获得)
     *
     * @param msg  消息
     * @param type 头类型
     */
    public static long getLong(BinMessage msg, byte type) {
        if (msg.containsHeader(type)) {
            return msg.getHeader(type).getInt64();
        }
        // Returns 0 when the header is absent, which cannot be told apart from a header holding 0.
        return 0;
    }

    /**
     * 获得字符串(实际从头中获得)
     *
     * @param msg  消息
     * @param type 头类型
     */
    public static String getString(BinMessage msg, byte type) {
        if (msg.containsHeader(type)) {
            return msg.getHeader(type).getString();
        }
        return null;
    }

    /**
     * 获得请求对应的event(实际从头中获得)
     *
     * @param trans 消息
     */
    public int getEvent(BinTransaction trans) {
        if (trans.request().Event != null) {
            // The 64-bit value is narrowed to int. When the event is absent the result is
            // NONE_EVENT (0).
            return (int) trans.request().Event.getInt64();
        }
        return NONE_EVENT;
    }

    /**
     * 获得请求对应的type(实际从头中获得)
     *
     * @param trans 消息
     */
    public int getType(BinTransaction trans) {
        if (trans.request().Type != null) {
            // The type also falls back to NONE_EVENT (0) when absent.
            return (int) trans.request().Type.getInt64();
        }
        return NONE_EVENT;
    }

    /**
     * 获取返回消息中的错误信息
     *
     * @param trans 消息
     */
    public static String getErrMsg(BinTransaction trans) {
        // Returns null when there is no response or the response has no body.
        if (trans.response() != null && trans.response().getBody() != null) {
            return trans.response().getBody().getString();
        }
        return null;
    }

    /**
     * 请求失败时处理
     *
     * @param failedType 错误类别(这个类别在此类已经定义)
     * @param trans      发生错误的请求事务.
     */
    public abstract void onRespNotOk(byte failedType, BinTransaction trans);

    /**
     * 回应成功时处理(各个子类可再根据Event\Type来区分具体动作)
     *
     * @param trans    请求事务.
     * @param response 成功的回应对象.
     */
    public abstract void onResponseOk(BinTransaction trans, BinResponse response);
}
