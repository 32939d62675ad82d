/*
 * Sends channel notifications (joined, left, offer request) for the fixed channel_id constant and
 * accepts their results without acting on them. Each send method first refreshes _socket from
 * _client, builds a ChannelNotify request, and sends it through the socket's transaction manager
 * only when the socket exists and is connected; otherwise it logs the request in hex. Both
 * response handlers switch on the event code, but every branch just breaks, so no outcome reaches
 * any callback.
 */
package com.taldato.bailingvideo.engine.binstack.binclient.brokers;

import com.taldato.bailingvideo.engine.binstack.binclient.socket.IBinSocket;
import com.taldato.bailingvideo.engine.binstack.bintransaction.BinTransaction;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequest;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequestMethod;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponse;
import com.taldato.bailingvideo.engine.binstack.util.FinLog;

/**
 * 频道通知代理<br/>
 */
public class ChannelNotifyBroker extends BaseBroker {
	private String TAG = "ChannelNotifyBroker";
	// 成员加入
	public final static int EVENT_JOINED = 1;
	// 成员离开
	public final static int EVENT_LEFT = 2;
	// 一次媒体协商
	public final static int EVENT_OFFER_REQUEST = 3;
	// 屏幕共享通知
	public final static int EVENT_SCREEN_SHARING = 6;
	// 转换通话模式同步通知
	public final static int EVENT_TURN_TALKTYPE = 7;
	// 频道创建通知
	public final static int EVENT_CREATENOTIFY = 0x02;
	/**
	 * Every notification from this broker carries this single value under header 18; the send
	 * methods take no channel argument.
	 */
	public final static String channel_id = "0058123456";

	/**
	 * Reassigned from _client at the start of each send, so the latest socket is used on every
	 * call.
	 */
	private IBinSocket _socket;

	/**
	 * 同步加入通知
	 */
	public void joined() {
		_socket = _client.getSocket();

		BinRequest req = getRequest(BinRequestMethod.ChannelNotify, EVENT_JOINED);
		addHeader(req, (byte) 18, channel_id);
		if (_socket != null && _socket.isConnected()) {
			_socket.getManager().create(req, this).sendRequest();
		} else
			FinLog.i(TAG, "broker init error client == null. sendRequest:" + req.toHexString());
	}

	/**
	 * 同步离开通知
	 */
	public void left() {
		_socket = _client.getSocket();

		BinRequest req = getRequest(BinRequestMethod.ChannelNotify, EVENT_LEFT);
		addHeader(req, (byte) 18, channel_id);
		if (_socket != null && _socket.isConnected()) {
			_socket.getManager().create(req, this).sendRequest();
		} else
			FinLog.i(TAG, "broker init error client == null. sendRequest:" + req.toHexString());
	}

	/**
	 * 一次媒体协商
	 */
	public void OfferRequest() {
		_socket = _client.getSocket();

		BinRequest req = getRequest(BinRequestMethod.ChannelNotify, EVENT_OFFER_REQUEST);
		addHeader(req, (byte) 18, channel_id);
		if (_socket != null && _socket.isConnected()) {
			_socket.getManager().create(req, this).sendRequest();
		} else
			FinLog.i(TAG, "broker init error client == null. sendRequest:" + req.toHexString());
	}

	/**
	 * Every case, including default, does nothing, so failures of these notifications have no
	 * effect.
	 */
	public void onRespNotOk(byte failedType, BinTransaction trans) {
		// 取得事件类型
		int event = getEvent(trans);
		switch (event) {
		case EVENT_JOINED:
			break;
		case EVENT_LEFT:
			break;
		case EVENT_SCREEN_SHARING:

			break;

		case EVENT_TURN_TALKTYPE:
			break;
		

		default:
			break;
		}

	}

	public void onResponseOk(BinTransaction trans, BinResponse response) {
		// 取得事件类型
		int event = getEvent(trans);
		switch (event) {
		case EVENT_JOINED:
			break;
		case EVENT_LEFT:
			break;
		case EVENT_SCREEN_SHARING:

			break;
		// EVENT_TURN_TALKTYPE falls through to default, which also just breaks.
		case EVENT_TURN_TALKTYPE:

		default:
			break;
		}
	}
}
