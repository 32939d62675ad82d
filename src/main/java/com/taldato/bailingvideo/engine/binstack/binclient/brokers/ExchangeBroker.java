/*
 * Relays SDP offers, answers and candidates to another user through the server. Each exchange
 * method refreshes _socket from the BinClient singleton, builds an Exchange request whose
 * HEADER_TYPE tells the three kinds apart, puts channel_id under header 18, from under 1 and to
 * under 2, and sends the text as the raw body when connected. Results are only logged: onRespNotOk
 * logs failures of offers alone, and onResponseOk logs the type of every success.
 */
package com.taldato.bailingvideo.engine.binstack.binclient.brokers;

import com.taldato.bailingvideo.engine.binstack.binclient.BinClient;
import com.taldato.bailingvideo.engine.binstack.binclient.socket.IBinSocket;
import com.taldato.bailingvideo.engine.binstack.bintransaction.BinTransaction;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinMessage;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequest;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequestMethod;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponse;
import com.taldato.bailingvideo.engine.binstack.util.FinLog;

import java.util.HashMap;

/**
 * 交换信息代理，负责 offer、answer 与 candidate 的交换<br/>
 */
public class ExchangeBroker extends BaseBroker {
	private String TAG = "ExchangeBroker";

	/**
	 * sdp offer 交换
	 */
	public final static int TYPE_OFFER = 0x01;
	/**
	 * sdp answer 交换
	 */
	public final static int TYPE_ANSWER = 0x02;
	/**
	 * candidate 交换
	 */
	public final static int TYPE_CANDIDATE = 0x03;

	/**
	 * Maps each TYPE_ code to its name, used only to label log lines; a type missing from the map
	 * prints as null.
	 */
	private static HashMap<Integer, String> types = new HashMap<Integer, String>();
	
	private IBinSocket _socket;

	static {
		types.clear();
		types.put(TYPE_OFFER, "TYPE_OFFER");
		types.put(TYPE_ANSWER, "TYPE_ANSWER");
		types.put(TYPE_CANDIDATE, "TYPE_CANDIDATE");
	}

	public ExchangeBroker() {
		_client = BinClient.getInstance();
	}

	public void exchangeAnswer(String channel_id, String from, String to, String sdp) {
		
		_socket = _client.getSocket();

		// The request is built directly rather than through getRequest, and the kind of exchange
		// is carried in HEADER_TYPE.
		BinRequest req = new BinRequest(BinRequestMethod.Exchange);
		addHeader(req, BinMessage.HEADER_TYPE, ExchangeBroker.TYPE_ANSWER);
		addHeader(req, (byte) 18, channel_id);
		addHeader(req, (byte) 1, from);
		addHeader(req, (byte) 2, to);
		// getBytes() encodes the SDP with the platform default charset; a null sdp throws here
		// before anything is sent.
		req.addBody(sdp.getBytes());
		
		if (null != _socket && _socket.isConnected()) {
			_socket.getManager().create(req, this).sendRequest();
		}else
			FinLog.e(TAG,"socket error. sendRequest: exchangeAnswer");
	}

	public void exchangeOffer(String channel_id, String from, String to, String sdp) {
		
		_socket = _client.getSocket();

		BinRequest req = new BinRequest(BinRequestMethod.Exchange);
		addHeader(req, BinMessage.HEADER_TYPE, ExchangeBroker.TYPE_OFFER);
		addHeader(req, (byte) 18, channel_id);
		addHeader(req, (byte) 1, from);
		addHeader(req, (byte) 2, to);
		req.addBody(sdp.getBytes());
		
		if (null != _socket && _socket.isConnected()) {
			_socket.getManager().create(req, this).sendRequest();
		}else
			FinLog.e(TAG,"socket error. sendRequest:  exchangeOffer");
	}

	public void exchangeCandidate(String channel_id, String from, String to, String candidate) {
		
		_socket = _client.getSocket();
		BinRequest req = new BinRequest(BinRequestMethod.Exchange);
		addHeader(req, BinMessage.HEADER_TYPE, ExchangeBroker.TYPE_CANDIDATE);
		addHeader(req, (byte) 18, channel_id);
		addHeader(req, (byte) 1, from);
		addHeader(req, (byte) 2, to);
		req.addBody(candidate.getBytes());
		
		if (null != _socket && _socket.isConnected()) {
			_socket.getManager().create(req, this).sendRequest();
		}else
			FinLog.e(TAG,"socket error. sendRequest: exchangeCandidate");
	}

	@Override
	public void onRespNotOk(byte failedType, BinTransaction trans) {
		// The kind from getType is compared with TYPE_OFFER only, so failed answers and candidates
		// leave no log.
		int event = getType(trans);
		if (event == ExchangeBroker.TYPE_OFFER) {
			FinLog.e(TAG,"ExchangeBroker onRespNotOk : " + types.get(event)
					+ "    failedType= "+ failedType);
		}
	}

	@Override
	public void onResponseOk(BinTransaction trans, BinResponse response) {
		int event = getType(trans);
		FinLog.i(TAG,"ExchangeBroker onResponseOk! Event: " + event);
	}

}
