/*
 * Wraps one TCP socket for its whole life. connect blocks until the socket and any TLS handshake
 * are up, then starts a daemon reader thread. That thread parses messages one by one, reports each
 * one's byte count and passes it to the receive handler. Writes from any thread go through the
 * buffered output stream. The _closed flag separates a close asked for through disconnected from a
 * drop: the callback hears disconnected only when the reader ends while _closed is still false.
 * Since _closed is never reset, a closed BinSocket cannot connect again.
 */
package com.taldato.bailingvideo.engine.binstack.binclient.socket;

import com.taldato.bailingvideo.engine.binstack.bintransaction.BinTransactionManager;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinMessage;
import com.taldato.bailingvideo.engine.binstack.util.FinLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * TCP signalling connection, TLS when a certificate is given. A reader thread parses each message
 * and hands it to the receive handler; a drop that was not asked for is reported to the callback.
 */
public class BinSocket implements IBinSocket {
	private static final String TAG = "BinSocket";
	/** Connect timeout in milliseconds. */
	private static final int CONNECT_TIMEOUT = 10000;

	private final IBinSocketCallback _callback;
	private final IBinSocketReceiveHandler _receiveHandler;
	private final BinTransactionManager _manager;
	private Socket _socket;
	private volatile OutputStream _out;
	private volatile boolean _connected;
	private volatile boolean _closed;

	public BinSocket(IBinSocketCallback callback, IBinSocketReceiveHandler receiveHandler) {
		_callback = callback;
		_receiveHandler = receiveHandler;
		_manager = new BinTransactionManager(this);
	}

	/**
	 * Connects (blocking) and starts the reader thread.
	 *
	 * @throws IOException when the connection or the TLS handshake fails, or it was closed meanwhile
	 */
	public void connect(String host, int port, BinSocketCertificate certificate) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			socket.setTcpNoDelay(true);
			if (certificate != null) {
				// The TLS socket is layered over the already connected plain socket; autoClose
				// true means closing it also closes the underlying one.
				SSLSocket ssl = (SSLSocket) certificate.getSocketFactory().createSocket(socket, host, port, true);
				ssl.startHandshake();
				socket = ssl;
			}
			// Checked under the same lock that close takes. A disconnected call during the
			// handshake therefore either finds the stored socket and closes it, or makes this
			// connect fail; the socket is never left open after a close.
			synchronized (this) {
				if (_closed) {
					throw new IOException("closed while connecting");
				}
				_socket = socket;
				_out = new BufferedOutputStream(socket.getOutputStream());
				_connected = true;
			}
		} catch (IOException e) {
			// Closes the plain socket or, after a successful handshake, the TLS one.
			socket.close();
			throw e;
		}
		final CountingInputStream in = new CountingInputStream(new BufferedInputStream(socket.getInputStream()));
		Thread reader = new Thread("BinSocketReader") {
			@Override
			public void run() {
				read(in);
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	private void read(CountingInputStream in) {
		try {
			BinMessage message;
			while ((message = BinMessage.parse(in)) != null) {
				if (_callback != null) {
					// count holds the bytes read since the previous message, so it is the size of
					// this one; resetting it afterwards keeps the next report to its own bytes.
					_callback.onRecvBack((int) in.count);
				}
				in.count = 0;
				if (_receiveHandler != null) {
					// A handler exception is logged and reading goes on, so one bad message does
					// not close the connection.
					try {
						_receiveHandler.received(message);
					} catch (Exception e) {
						FinLog.e(TAG, "receive handler failed: " + e);
					}
				}
			}
		} catch (Exception e) {
			if (!_closed) {
				FinLog.w(TAG, "read failed: " + e);
			}
		}
		boolean dropped;
		synchronized (this) {
			// Decided under the lock: after disconnected, _closed is already true and the drop is
			// not reported.
			dropped = !_closed;
			close();
		}
		if (dropped && _callback != null) {
			FinLog.w(TAG, "connection dropped");
			_callback.disconnected();
		}
	}

	@Override
	public boolean isConnected() {
		return _connected;
	}

	@Override
	public BinTransactionManager getManager() {
		return _manager;
	}

	@Override
	public synchronized void disconnected() {
		close();
	}

	private synchronized void close() {
		_closed = true;
		_connected = false;
		if (_socket != null) {
			try {
				_socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	public boolean send(BinMessage message) {
		byte[] data = message.toBytes();
		OutputStream out = _out;
		if (!_connected || out == null) {
			return false;
		}
		// Writes lock the stream, not the socket, so a blocked write never holds up a close.
		synchronized (out) {
			try {
				out.write(data);
				out.flush();
			} catch (IOException e) {
				FinLog.w(TAG, "write failed: " + e);
				return false;
			}
		}
		if (_callback != null) {
			_callback.onSendBack(data.length);
		}
		return true;
	}

	/**
	 * Counts the bytes read, so a received message's length needs no second encoding.
	 */
	private static class CountingInputStream extends FilterInputStream {
		long count;

		CountingInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b >= 0) {
				count++;
			}
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			if (n > 0) {
				count += n;
			}
			return n;
		}
	}
}
