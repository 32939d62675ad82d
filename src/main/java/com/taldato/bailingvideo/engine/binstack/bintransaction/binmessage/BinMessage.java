/*
 * Builds, serializes and parses the binary messages of the signalling stack. Headers and bodies
 * are kept in insertion order in two lists, and addHeader also records the first event and type
 * headers in the public Event and Type fields. toBytes writes the wire layout, and parse reads it
 * back, choosing BinRequest or BinResponse from the kind byte, so a message parses back as the
 * same subclass with the same method, headers and bodies. getKey joins two numeric headers into
 * the string that matches a response to its transaction.
 */
package com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of requests and responses: a method (request) or status (response) byte, typed headers
 * and bodies, and the wire form shared by the client and the server stand-in.
 * <p>
 * Wire layout: kind byte (1 request, 2 response), method/status byte, 2-byte header count, each
 * header as type byte, 4-byte big-endian length and value, then 2-byte body count, each body as
 * 4-byte length and value.
 */
public class BinMessage {
	/** Header type of the event; {@link #Event} mirrors it. */
	public static final byte HEADER_EVENT = 13;
	/** Header type of the kind; {@link #Type} mirrors it. */
	public static final byte HEADER_TYPE = 10;

	private static final byte KIND_REQUEST = 1;
	private static final byte KIND_RESPONSE = 2;
	/** Upper bound for one header or body, so a corrupt length cannot exhaust memory. */
	private static final int MAX_LENGTH = 16 * 1024 * 1024;

	/**
	 * Holds the method byte for a request and the status byte for a response; toString reads it
	 * either way.
	 */
	private final byte _method;
	private final List<BinHeader> _headers = new ArrayList<BinHeader>();
	private final List<BinBody> _bodys = new ArrayList<BinBody>();

	/** The event header (type 13), set when it is added. */
	public BinHeader Event;
	/** The type header (type 10), set when it is added. */
	public BinHeader Type;

	public BinMessage(byte methodOrStatus) {
		_method = methodOrStatus;
	}

	public void addHeader(BinHeader header) {
		if (header == null) {
			return;
		}
		_headers.add(header);
		// Only the first header of each of these types is recorded; a later duplicate still goes
		// into _headers but leaves Event or Type as they are, which agrees with what getHeader
		// returns.
		if (header.getType() == HEADER_EVENT && Event == null) {
			Event = header;
		} else if (header.getType() == HEADER_TYPE && Type == null) {
			Type = header;
		}
	}

	/**
	 * Returns the first header of this type, or null.
	 */
	public BinHeader getHeader(byte type) {
		for (BinHeader header : _headers) {
			if (header.getType() == type) {
				return header;
			}
		}
		return null;
	}

	public boolean containsHeader(byte type) {
		return getHeader(type) != null;
	}

	public List<BinHeader> getHeaders() {
		return _headers;
	}

	public void addBody(byte[] body) {
		if (body != null) {
			_bodys.add(new BinBody(body));
		}
	}

	public void addBody(BinBody body) {
		if (body != null) {
			_bodys.add(body);
		}
	}

	/**
	 * Returns the first body, or null.
	 */
	public BinBody getBody() {
		return _bodys.isEmpty() ? null : _bodys.get(0);
	}

	public List<BinBody> getBodys() {
		return _bodys;
	}

	public byte getMethod() {
		return _method;
	}

	public boolean isMethod(byte method) {
		return _method == method;
	}

	/**
	 * Any type other than CinRequest is treated as a response check, so a bare BinMessage is
	 * neither kind.
	 */
	public boolean isMessageType(BinMessageType type) {
		if (type == BinMessageType.CinRequest) {
			return this instanceof BinRequest;
		}
		return this instanceof BinResponse;
	}

	/**
	 * These are plain casts, so toRequest on a response, or toResponse on a request, throws
	 * ClassCastException; check isMessageType first.
	 */
	public BinRequest toRequest() {
		return (BinRequest) this;
	}

	public BinResponse toResponse() {
		return (BinResponse) this;
	}

	/**
	 * Transaction key built from headers 3 and 4 (missing ones count as empty).
	 */
	public String getKey() {
		BinHeader h3 = getHeader((byte) 3);
		BinHeader h4 = getHeader((byte) 4);
		// A missing header leaves its side empty: header 3 holding 5 with no header 4 gives "5-",
		// and neither header gives "-".
		return (h3 == null ? "" : Long.toString(h3.getInt64())) + "-" + (h4 == null ? "" : Long.toString(h4.getInt64()));
	}

	/**
	 * Encodes the message in its wire form.
	 */
	public byte[] toBytes() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Anything that is not a BinResponse, including a bare BinMessage, is written as a
			// request.
			out.writeByte(this instanceof BinResponse ? KIND_RESPONSE : KIND_REQUEST);
			out.writeByte(_method);
			// writeShort keeps the low 16 bits and parse reads the count unsigned, so counts from
			// 0 to 65535 round-trip.
			out.writeShort(_headers.size());
			for (BinHeader header : _headers) {
				out.writeByte(header.getType());
				out.writeInt(header.getValue().length);
				out.write(header.getValue());
			}
			out.writeShort(_bodys.size());
			for (BinBody body : _bodys) {
				out.writeInt(body.getValue().length);
				out.write(body.getValue());
			}
			out.flush();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads exactly one message from the stream.
	 *
	 * @return the message (a BinRequest or BinResponse), or null at a clean end of stream
	 * @throws BinParseException when the bytes are no valid message or the stream ends inside one
	 */
	public static BinMessage parse(InputStream in) throws IOException, BinParseException {
		// The first byte is read directly, so a stream that ends before any message gives null
		// rather than an error; after a kind byte, an early end is a parse error.
		int kind = in.read();
		if (kind < 0) {
			return null;
		}
		// DataInputStream throws EOFException when bytes run out in readByte, readUnsignedShort,
		// readInt or readFully, and the catch below turns that into BinParseException.
		DataInputStream data = new DataInputStream(in);
		try {
			BinMessage message;
			byte method = data.readByte();
			if (kind == KIND_REQUEST) {
				message = new BinRequest(method);
			} else if (kind == KIND_RESPONSE) {
				message = new BinResponse(method);
			} else {
				throw new BinParseException("Unknown message kind " + kind);
			}
			int headerCount = data.readUnsignedShort();
			for (int i = 0; i < headerCount; i++) {
				byte type = data.readByte();
				message.addHeader(new BinHeader(type, readValue(data)));
			}
			int bodyCount = data.readUnsignedShort();
			for (int i = 0; i < bodyCount; i++) {
				message.addBody(new BinBody(readValue(data)));
			}
			return message;
		} catch (EOFException e) {
			throw new BinParseException("Stream ended inside a message");
		}
	}

	/**
	 * Parses one message from a byte array.
	 */
	public static BinMessage parse(byte[] data) throws BinParseException {
		// Empty input is rejected here, while the stream form would return null for it, so this
		// overload never returns null.
		if (data == null || data.length == 0) {
			throw new BinParseException("No data");
		}
		try {
			return parse(new ByteArrayInputStream(data));
		} catch (IOException e) {
			throw new BinParseException(e.getMessage());
		}
	}

	private static byte[] readValue(DataInputStream data) throws IOException, BinParseException {
		int length = data.readInt();
		// A negative length would make new byte[] throw NegativeArraySizeException, so it is
		// reported as a parse error instead.
		if (length < 0 || length > MAX_LENGTH) {
			throw new BinParseException("Bad length " + length);
		}
		byte[] value = new byte[length];
		data.readFully(value);
		return value;
	}

	public String toHexString() {
		byte[] bytes = toBytes();
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Two lowercase hex digits per byte, high nibble first; masking with 0xF after the
			// shift keeps negative bytes in range, so -1 gives "ff".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	private static boolean isPrintable(byte[] value) {
		for (byte b : value) {
			// Bytes below 32 and DEL count as unprintable; since Java bytes are signed, every byte
			// of 128 and up is negative here and counts as unprintable too.
			if (b < 32 || b == 127) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (this instanceof BinResponse) {
			sb.append("Response status=").append(_method);
		} else {
			String name = BinRequestMethod.get(_method);
			sb.append("Request method=").append(name == null ? String.valueOf(_method) : name);
		}
		for (BinHeader header : _headers) {
			sb.append(" [").append(header.getType()).append(']');
			// An 8-byte value with an unprintable byte is shown as a number, the form the long
			// constructor writes, while 8 printable bytes are shown as text.
			if (header.getValue().length == 8 && !isPrintable(header.getValue())) {
				sb.append(header.getInt64());
			} else {
				sb.append(header.getString());
			}
		}
		for (BinBody body : _bodys) {
			sb.append(" body=").append(body.getString());
		}
		return sb.toString();
	}
}
