/*
 * Receives a QUIC response body, or an empty string with the error.
 */
package com.taldato.bailingvideo.engine.binstack.http;

public interface QuicHttpCallback {
	public void onResponseReceived(String result, Exception e);
}
