/*
 * Receives every parsed message; BinSocket logs a thrown exception and keeps reading.
 */
package com.taldato.bailingvideo.engine.binstack.binclient.socket;

import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinMessage;

/**
 * Takes each message read from a connection, on its reader thread.
 */
public interface IBinSocketReceiveHandler {

	void received(BinMessage message);
}
