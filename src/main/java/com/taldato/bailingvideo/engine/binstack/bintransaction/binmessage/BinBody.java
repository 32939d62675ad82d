/*
 * Holds one message body as bytes; both constructors turn null into an empty array, so getValue
 * and getString never meet null, and text converts both ways as UTF-8.
 */
package com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage;

import java.nio.charset.StandardCharsets;

/**
 * One body of a binary message: raw bytes, usually UTF-8 JSON.
 */
public class BinBody {
	private final byte[] _value;

	public BinBody(String value) {
		this(value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8));
	}

	public BinBody(byte[] value) {
		_value = value == null ? new byte[0] : value;
	}

	public byte[] getValue() {
		return _value;
	}

	public String getString() {
		return new String(_value, StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		return getString();
	}
}
