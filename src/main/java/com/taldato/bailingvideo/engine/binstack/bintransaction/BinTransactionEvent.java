/*
 * At most one of these runs per transaction; the manager's clear ends one with none.
 */
package com.taldato.bailingvideo.engine.binstack.bintransaction;

/**
 * Hears how a sent request ends: with a response, a failed write, or no answer in time.
 */
public interface BinTransactionEvent {

	void onResponseReceived(BinTransaction trans);

	void onSendFailed(BinTransaction trans);

	void onTimeout(BinTransaction trans);
}
