package com.taldato.bailingvideo.engine.binstack.binclient.socket;

/**
 * Hears the state of a signalling connection and the bytes it moves.
 */
public interface IBinSocketCallback {

	/** The connection is up. */
	void onconnected();

	/** The connection could not be made. */
	void connectFailed();

	/** The connection dropped without being closed on purpose (or BinClient.disconnect(true) closed it). */
	void disconnected();

	/** A message of len bytes was written. */
	void onSendBack(int len);

	/** A message of len bytes was read. */
	void onRecvBack(int len);
}
