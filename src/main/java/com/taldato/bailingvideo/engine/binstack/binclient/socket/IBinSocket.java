/*
 * Lets the transaction manager send on, and check, a connection without depending on BinSocket. A
 * manager built with null stands for no connection, and every send through it fails.
 */
package com.taldato.bailingvideo.engine.binstack.binclient.socket;

import com.taldato.bailingvideo.engine.binstack.bintransaction.BinTransactionManager;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinMessage;

/**
 * One signalling connection: its state, its transaction manager, sending and closing.
 */
public interface IBinSocket {

	boolean isConnected();

	/** The manager of the transactions sent on this connection. */
	BinTransactionManager getManager();

	/** Closes the connection on purpose; the callback hears no drop. */
	void disconnected();

	/**
	 * Writes one message.
	 *
	 * @return false when the connection is not up or the write failed
	 */
	boolean send(BinMessage message);
}
