/*
 * Pairs a header type byte with a raw value and converts that value to and from a number or text.
 * A long is stored as exactly 8 big-endian bytes by longToBytes, and getInt64 folds any length
 * back into a long, so values written by the long constructor round-trip. clone copies the value
 * array, so the copy shares no bytes with the original.
 */
package com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One typed header of a binary message: a type byte and a raw value, which may hold a
 * big-endian number or UTF-8 text.
 */
public class BinHeader implements Cloneable {
	private final byte _type;
	private final byte[] _value;

	/**
	 * Header holding a number as 8 big-endian bytes.
	 */
	public BinHeader(byte type, long value) {
		this(type, longToBytes(value));
	}

	/**
	 * Header holding text as UTF-8; a null text becomes an empty value.
	 */
	public BinHeader(byte type, String value) {
		this(type, value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8));
	}

	public BinHeader(byte type, byte[] value) {
		_type = type;
		_value = value == null ? new byte[0] : value;
	}

	public byte getType() {
		return _type;
	}

	public byte[] getValue() {
		return _value;
	}

	/**
	 * Reads the value as a big-endian number (at most its last 8 bytes count).
	 */
	public long getInt64() {
		long result = 0;
		for (byte b : _value) {
			// Each step shifts the earlier bytes up one place; b & 0xFF stops a negative byte from
			// sign-extending, so {0x01, 0xFF} gives 511, not -1.
			result = (result << 8) | (b & 0xFF);
		}
		return result;
	}

	public String getString() {
		return new String(_value, StandardCharsets.UTF_8);
	}

	@Override
	public BinHeader clone() {
		return new BinHeader(_type, Arrays.copyOf(_value, _value.length));
	}

	@Override
	public String toString() {
		return _type + ":" + getString();
	}

	private static byte[] longToBytes(long value) {
		byte[] bytes = new byte[8];
		for (int i = 7; i >= 0; i--) {
			bytes[i] = (byte) value;
			value >>>= 8;
		}
		return bytes;
	}
}
