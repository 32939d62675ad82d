/*
 * Ties a request to its event and guards a single outcome with the _ended flag. Whichever of
 * receive, a failed send, the manager's timeout sweep or clear calls end first wins, and the rest
 * are ignored. The manager owns the node and sendTime fields, which track the transaction while it
 * is pending.
 */
package com.taldato.bailingvideo.engine.binstack.bintransaction;

import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequest;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponse;
import com.taldato.bailingvideo.engine.binstack.util.BinLinkedNode;
import com.taldato.bailingvideo.engine.binstack.util.FinLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One request and its outcome: a response, a failed write or a timeout, each reported once to
 * its event. Also answers incoming requests.
 */
public class BinTransaction {
	private static final String TAG = "BinTransaction";

	private final BinTransactionManager _manager;
	private final BinRequest _request;
	private final BinTransactionEvent _event;
	private volatile BinResponse _response;
	private Object _stateObject;
	private final AtomicBoolean _ended = new AtomicBoolean();

	/** Its place in the manager's pending list, while pending. */
	BinLinkedNode<BinTransaction> node;
	/** When it was sent, for the timeout sweep. */
	long sendTime;

	BinTransaction(BinTransactionManager manager, BinRequest request, BinTransactionEvent event) {
		_manager = manager;
		_request = request;
		_event = event;
	}

	public BinRequest request() {
		return _request;
	}

	public BinResponse response() {
		return _response;
	}

	public BinTransactionEvent getEvent() {
		return _event;
	}

	/**
	 * Attaches an object the event may need when the transaction ends.
	 */
	public void setStateObject(Object stateObject) {
		_stateObject = stateObject;
	}

	/**
	 * Registers the transaction by its key and sends the request; a failed write calls
	 * onSendFailed.
	 */
	public void sendRequest() {
		// Registering before the write matters: a reply can arrive on the reader thread before
		// send returns, and it must find the transaction by key.
		_manager.register(this);
		if (!_manager.send(_request)) {
			FinLog.w(TAG, "send failed: " + _request);
			_manager.remove(this);
			// end guards against a response or timeout that already finished the transaction, so
			// onSendFailed fires at most once.
			if (end() && _event != null) {
				_event.onSendFailed(this);
			}
		}
	}

	/**
	 * Answers this (incoming) request with the given status.
	 */
	public void sendResponse(byte status) {
		// Nothing is registered and no event hears the outcome; a failed write is only logged.
		if (!_manager.send(new BinResponse(_request, status))) {
			FinLog.w(TAG, "response not sent: " + _request);
		}
	}

	/**
	 * Drops the transaction from its manager.
	 */
	public void removeKey() {
		_manager.remove(this);
	}

	/**
	 * Gives the transaction its response.
	 *
	 * @return false when it already ended (answered, failed or timed out)
	 */
	public boolean receive(BinResponse response) {
		// end() runs before the response is stored, so a caller that gets true knows no timeout or
		// clear can still report the transaction.
		if (!end()) {
			return false;
		}
		_response = response;
		return true;
	}

	/**
	 * Marks the transaction ended; true only for the first call.
	 */
	boolean end() {
		return _ended.compareAndSet(false, true);
	}
}
