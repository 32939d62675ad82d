/*
 * Owns one signalling connection at a time and hides its replacement from callers. connect closes
 * the old socket, builds a new BinSocket whose callback forwards drops only while it is still the
 * current one, and connects it on a daemon thread. Brokers then call createTransaction, which
 * binds requests to the current socket's transaction manager. Both disconnect and a fresh connect
 * clear the pending requests of the socket being replaced. The _needReconnect flag records whether
 * the last connection ended by a drop rather than on purpose.
 */
package com.taldato.bailingvideo.engine.binstack.binclient;

import com.taldato.bailingvideo.engine.binstack.binclient.socket.BinSocket;
import com.taldato.bailingvideo.engine.binstack.binclient.socket.BinSocketCertificate;
import com.taldato.bailingvideo.engine.binstack.binclient.socket.IBinSocket;
import com.taldato.bailingvideo.engine.binstack.binclient.socket.IBinSocketCallback;
import com.taldato.bailingvideo.engine.binstack.binclient.socket.IBinSocketReceiveHandler;
import com.taldato.bailingvideo.engine.binstack.bintransaction.BinTransaction;
import com.taldato.bailingvideo.engine.binstack.bintransaction.BinTransactionEvent;
import com.taldato.bailingvideo.engine.binstack.bintransaction.BinTransactionManager;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequest;
import com.taldato.bailingvideo.engine.binstack.util.FinLog;

/**
 * A signalling client: one connection at a time, made on a background thread. getInstance() is
 * the connection every broker uses; getInstanceNew() makes a separate one (the sniffer's).
 */
public class BinClient {
	private static final String TAG = "BinClient";

	private static final BinClient _instance = new BinClient();

	private volatile BinSocket _socket;
	private volatile IBinSocketCallback _callback;
	private volatile boolean _needReconnect;

	public static BinClient getInstance() {
		return _instance;
	}

	/**
	 * Makes a separate client (the sniffer's).
	 */
	public static BinClient getInstanceNew() {
		return new BinClient();
	}

	/**
	 * Closes any current connection and connects on a background thread; the callback hears
	 * onconnected or connectFailed, and later disconnected on a drop.
	 *
	 * @param certificate TLS settings, or null for plain TCP
	 */
	public void connect(final String host, final int port, final IBinSocketCallback callback,
			IBinSocketReceiveHandler receiveHandler, final BinSocketCertificate certificate) {
		closeSocket();
		_needReconnect = false;
		_callback = callback;
		// A one-slot array lets the anonymous callback, which is built before the socket exists,
		// compare itself against _socket once the socket is stored.
		final BinSocket[] holder = new BinSocket[1];
		final BinSocket socket = new BinSocket(new IBinSocketCallback() {
			@Override
			public void onconnected() {
			}

			@Override
			public void connectFailed() {
			}

			@Override
			public void disconnected() {
				// A drop from a socket that a later connect already replaced is ignored, so an old
				// connection cannot mark the new one as needing a reconnect.
				if (_socket == holder[0]) {
					_needReconnect = true;
					if (callback != null) {
						callback.disconnected();
					}
				}
			}

			@Override
			public void onSendBack(int len) {
				if (callback != null) {
					callback.onSendBack(len);
				}
			}

			@Override
			public void onRecvBack(int len) {
				if (callback != null) {
					callback.onRecvBack(len);
				}
			}
		}, receiveHandler);
		holder[0] = socket;
		// Stored before the thread starts, so getSocket and createTransaction see the new socket
		// at once, though isConnected stays false until its connect returns.
		_socket = socket;
		Thread thread = new Thread("BinClientConnect") {
			@Override
			public void run() {
				try {
					socket.connect(host, port, certificate);
				} catch (Exception e) {
					FinLog.w(TAG, "connect to " + host + ":" + port + " failed: " + e);
					// Only the current socket reports a failure; one superseded by another connect
					// fails silently.
					if (_socket == socket && callback != null) {
						callback.connectFailed();
					}
					return;
				}
				FinLog.i(TAG, "connected to " + host + ":" + port);
				if (callback != null) {
					callback.onconnected();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public boolean isConnected() {
		BinSocket socket = _socket;
		return socket != null && socket.isConnected();
	}

	/**
	 * The current connection (maybe not yet or no longer connected), or null before the first connect.
	 */
	public IBinSocket getSocket() {
		return _socket;
	}

	/**
	 * A transaction on the current connection; without one, its sendRequest reports onSendFailed.
	 */
	public BinTransaction createTransaction(BinRequest request, BinTransactionEvent event) {
		BinSocket socket = _socket;
		// Without a socket, a manager with no connection makes every send fail, so the
		// transaction's event hears onSendFailed.
		BinTransactionManager manager = socket != null ? socket.getManager() : new BinTransactionManager(null);
		return manager.create(request, event);
	}

	/**
	 * Closes the connection on purpose, so needReconnect() turns false.
	 *
	 * @param notify whether the callback hears disconnected() for this close
	 */
	public void disconnect(boolean notify) {
		_needReconnect = false;
		// Read before closing, since closeSocket clears the connected state; a notify for an
		// already-down connection is skipped.
		boolean wasConnected = isConnected();
		closeSocket();
		IBinSocketCallback callback = _callback;
		if (notify && wasConnected && callback != null) {
			callback.disconnected();
		}
	}

	/**
	 * True after the connection dropped without being asked to; false after disconnect() or a new
	 * connect().
	 */
	public boolean needReconnect() {
		return _needReconnect;
	}

	private void closeSocket() {
		BinSocket socket = _socket;
		if (socket != null) {
			socket.disconnected();
			// its pending requests would otherwise time out later and report on the next session
			socket.getManager().clear();
		}
	}
}
