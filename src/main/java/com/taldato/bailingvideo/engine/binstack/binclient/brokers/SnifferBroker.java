/*
 * Sends the two probe requests, fetching the target list and reporting results, using helpers from
 * BaseBroker, and registers itself as each transaction's event. Each response is routed by the
 * event number read back from the transaction. A list response is parsed and handed to the
 * listener; anything else is only logged. Nothing is sent unless the broker's client is connected,
 * so requests made before that are dropped with a log line rather than queued.
 */
package com.taldato.bailingvideo.engine.binstack.binclient.brokers;

import com.taldato.bailingvideo.engine.binstack.bintransaction.BinTransaction;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinBody;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinMessage;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequest;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequestMethod;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponse;
import com.taldato.bailingvideo.engine.binstack.json.module.SnifferNotifyModule;
import com.taldato.bailingvideo.engine.binstack.json.parser.GsonParser;
import com.taldato.bailingvideo.engine.binstack.util.FinLog;

import java.util.List;

/**
 * 探针代理: asks the server for the probe targets and reports the probe results.
 * <p>
 * Both requests use method {@link BinRequestMethod#Sniffer} (6) with the event in header 13:
 * <ul>
 * <li>{@link #EVENT_GET_LIST} (1): no body; the OK response's body is the JSON array of
 * {@link SnifferNotifyModule} targets, handed to the listener.</li>
 * <li>{@link #EVENT_REPORT} (2): body is the JSON result list, header 10 the report type (a number,
 * 8 bytes; as text if it is not one); the response is only logged.</li>
 * </ul>
 * Requests go on the client set with setCinClient (the sniffer's current connection).
 */
public class SnifferBroker extends BaseBroker {
	private static final String TAG = "SnifferBroker";

	/** 获取探测目标列表 */
	public static final int EVENT_GET_LIST = 1;
	/** 上报探测结果 */
	public static final int EVENT_REPORT = 2;

	private final ISnifferNotifyListener _notifyListener;

	public SnifferBroker(ISnifferNotifyListener listener) {
		_notifyListener = listener;
	}

	/**
	 * 请求探测目标列表
	 */
	public void getSnifferList() {
		FinLog.i(TAG, "SnifferBroker.getSnifferList");
		send(getRequest(BinRequestMethod.Sniffer, EVENT_GET_LIST));
	}

	/**
	 * 上报探测结果
	 *
	 * @param json the JSON result list
	 * @param type the report type
	 */
	public void report(String json, String type) {
		FinLog.i(TAG, "SnifferBroker.report: " + json);
		BinRequest req = getRequest(BinRequestMethod.Sniffer, EVENT_REPORT);
		try {
			// A numeric type goes as a number header, so "3" becomes the number 3; a value like
			// "wifi" fails to parse and goes as text.
			addHeader(req, BinMessage.HEADER_TYPE, Long.parseLong(type));
		} catch (NumberFormatException e) {
			addHeader(req, BinMessage.HEADER_TYPE, type);
		}
		addBody(req, new BinBody(json));
		send(req);
	}

	private void send(BinRequest req) {
		// Checks the broker's own client, not the shared BinClient, so the sniffer's separate
		// connection carries these requests.
		if (_client != null && _client.isConnected()) {
			_client.createTransaction(req, this).sendRequest();
		} else {
			FinLog.e(TAG, "sniffer client not connected. sendRequest: " + req);
		}
	}

	@Override
	public void onRespNotOk(byte failedType, BinTransaction trans) {
		// Failures are only logged, so a failed list request produces no listener callback at all.
		FinLog.w(TAG, "SnifferBroker onRespNotOk: event=" + getEvent(trans) + " failedType=" + failedType);
	}

	@Override
	public void onResponseOk(BinTransaction trans, BinResponse response) {
		if (getEvent(trans) == EVENT_GET_LIST) {
			// A missing body becomes empty text. The listener is called only when parsing gives a
			// non-empty list, so an empty, unreadable or null result ends without a callback.
			String body = response.getBody() == null ? "" : response.getBody().getString();
			FinLog.d(TAG, "sniffer list: " + body);
			List<SnifferNotifyModule> modules = null;
			try {
				modules = GsonParser.jsonToArrayList(body, SnifferNotifyModule[].class);
			} catch (Exception e) {
				FinLog.e(TAG, "sniffer list unreadable: " + e);
			}
			if (modules != null && !modules.isEmpty() && _notifyListener != null) {
				_notifyListener.SnifferNotifyListener(modules);
			}
		} else {
			FinLog.d(TAG, "sniffer report sent");
		}
	}
}
