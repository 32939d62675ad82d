/*
 * Tells request messages apart from response messages in the binary message stack.
 */
package com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage;

public enum BinMessageType {
	CinRequest,
	CinResponse, 
}
