/*
 * Tracks the requests in flight on one connection in two structures kept in step: a map by request
 * key for matching responses, and a send-ordered list for timing out the oldest first. register
 * adds to both and starts the sweep timer if it is not running, and remove takes from both. The
 * sweep ends expired transactions and cancels the timer once the list is empty, so an idle manager
 * holds no timer thread.
 */
package com.taldato.bailingvideo.engine.binstack.bintransaction;

import com.taldato.bailingvideo.engine.binstack.binclient.socket.IBinSocket;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinHeader;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinMessage;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequest;
import com.taldato.bailingvideo.engine.binstack.util.BinLinkedList;
import com.taldato.bailingvideo.engine.binstack.util.BinLinkedNode;
import com.taldato.bailingvideo.engine.binstack.util.FinLog;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The transactions of one connection: numbers new requests (header 4), finds pending ones by key
 * and times out those left unanswered. A sweep timer runs only while transactions are pending.
 */
public class BinTransactionManager {
	private static final String TAG = "BinTransactionManager";

	/** Milliseconds a request waits for its response before onTimeout; tests may shorten it. */
	public static long TRANSACTION_TIMEOUT = 10000;

	private final IBinSocket _socket;
	private final AtomicLong _sequence = new AtomicLong();
	private final HashMap<String, BinTransaction> _transactions = new HashMap<String, BinTransaction>();
	/** Pending transactions in send order. */
	private final BinLinkedList<BinTransaction> _pending = new BinLinkedList<BinTransaction>();
	private Timer _timer;

	/**
	 * @param socket the connection the transactions are sent on; null makes every send fail
	 */
	public BinTransactionManager(IBinSocket socket) {
		_socket = socket;
	}

	/**
	 * Makes a transaction for the request, numbering it in header 4 when it has no header 3 or 4.
	 */
	public BinTransaction create(BinRequest request, BinTransactionEvent event) {
		// A request that already carries header 3 or 4 keeps it; otherwise it gets the next number
		// from this manager's counter, starting at 1.
		if (!request.containsHeader((byte) 3) && !request.containsHeader((byte) 4)) {
			request.addHeader(new BinHeader((byte) 4, _sequence.incrementAndGet()));
		}
		return new BinTransaction(this, request, event);
	}

	/**
	 * The pending transaction with this key, or null.
	 */
	public synchronized BinTransaction get(String key) {
		return _transactions.get(key);
	}

	synchronized void register(BinTransaction trans) {
		// Removing first keeps a re-registered transaction from leaving a stale list node or map
		// entry.
		remove(trans);
		trans.sendTime = System.currentTimeMillis();
		trans.node = new BinLinkedNode<BinTransaction>(trans);
		_transactions.put(trans.request().getKey(), trans);
		_pending.addLast(trans.node);
		if (_timer == null) {
			// The sweep runs every quarter of the timeout, kept between 10 ms and 1 s: the 10000
			// ms default gives 1000, a 2000 ms timeout gives 500, and a 20 ms one gives 10.
			long period = Math.max(10, Math.min(1000, TRANSACTION_TIMEOUT / 4));
			_timer = new Timer("BinTransactionTimeout", true);
			_timer.schedule(new TimerTask() {
				@Override
				public void run() {
					sweep();
				}
			}, period, period);
		}
	}

	synchronized void remove(BinTransaction trans) {
		String key = trans.request().getKey();
		// The map entry is removed only if it still points at this transaction, so a newer one
		// registered under the same key is kept.
		if (_transactions.get(key) == trans) {
			_transactions.remove(key);
		}
		_pending.remove(trans.node);
		trans.node = null;
	}

	/**
	 * Ends every pending transaction without a report (its connection was closed on purpose).
	 */
	public synchronized void clear() {
		for (BinLinkedNode<BinTransaction> node; (node = _pending.getFirst()) != null; ) {
			node.object().end();
			remove(node.object());
		}
	}

	boolean send(BinMessage message) {
		return _socket != null && _socket.send(message);
	}

	/**
	 * Ends the transactions sent longer than the timeout ago; stops the timer once none is pending.
	 */
	private void sweep() {
		while (true) {
			BinTransaction expired;
			synchronized (this) {
				BinLinkedNode<BinTransaction> first = _pending.getFirst();
				if (first == null) {
					if (_timer != null) {
						_timer.cancel();
						_timer = null;
					}
					return;
				}
				// The list is in send order, so once the oldest has not expired, none behind it
				// has either, and the sweep stops there.
				if (System.currentTimeMillis() - first.object().sendTime < TRANSACTION_TIMEOUT) {
					return;
				}
				expired = first.object();
				remove(expired);
			}
			// The event runs outside the lock so it may send or register again; end() skips
			// transactions that a response already finished.
			if (expired.end() && expired.getEvent() != null) {
				FinLog.w(TAG, "timeout: " + expired.request());
				try {
					expired.getEvent().onTimeout(expired);
				} catch (Exception e) {
					FinLog.e(TAG, "onTimeout failed: " + e);
				}
			}
		}
	}
}
