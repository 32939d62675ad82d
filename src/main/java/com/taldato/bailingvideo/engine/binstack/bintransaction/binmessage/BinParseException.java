/*
 * Checked exception for binary protocol parsing failures, with a default message when none is
 * given.
 */
package com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage;

public final class BinParseException extends Exception {
	private static final long serialVersionUID = -4995083073131043805L;

	public BinParseException() {
		super("Protocol conversion error");
	}

	public BinParseException(String str) {
		super(str);
	}

}
