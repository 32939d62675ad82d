/*
 * Maps the status bytes of responses to names for logging. The codes are negative bytes and
 * compare as signed values; get looks them up in a map filled once in the static block and builds
 * an Unknown name for any other byte instead of returning null.
 */
package com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage;

import java.util.HashMap;

/**
 * The status bytes a response carries, and their names for logs. Plain Java: the call server
 * stand-in uses it too.
 */
public class BinResponseCode {
	/** Success. */
	public static final byte OK = (byte) -128;
	/** The request is malformed or lacks a header it needs. */
	public static final byte BAD_REQUEST = (byte) -127;
	/** Refused: the sender may not do this (not the host, or the host authority is taken). */
	public static final byte FORBIDDEN = (byte) -125;
	/** No such user or channel. */
	public static final byte NOT_FOUND = (byte) -124;
	/** The server failed while handling the request. */
	public static final byte SERVER_ERROR = (byte) -123;

	/**
	 * Keyed by boxed Byte; autoboxing in get lets a byte argument find the same key.
	 */
	private static final HashMap<Byte, String> _map = new HashMap<Byte, String>();

	static {
		_map.put(OK, "OK");
		_map.put(BAD_REQUEST, "BAD_REQUEST");
		_map.put(FORBIDDEN, "FORBIDDEN");
		_map.put(NOT_FOUND, "NOT_FOUND");
		_map.put(SERVER_ERROR, "SERVER_ERROR");
	}

	/**
	 * The status's name, or "Unknown(<n>)" for any other byte (e.g. -1, no response).
	 */
	public static String get(byte status) {
		String name = _map.get(status);
		return name != null ? name : "Unknown(" + status + ")";
	}
}
