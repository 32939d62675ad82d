/*
 * Checks the binary codec end to end. A request with non-ASCII text, signed Int64 values, raw
 * bytes under a negative header type and two bodies is encoded with toBytes and written into one
 * stream together with a response to it. Successive BinMessage.parse calls must read them back in
 * order. A second test corrupts and truncates the same encoding and requires every failure to
 * surface as BinParseException.
 */
package com.taldato.bailingvideo.engine.binstack;

import static org.junit.Assert.*;

import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinBody;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinHeader;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinMessage;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinParseException;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinRequest;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponse;
import com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage.BinResponseCode;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The wire codec: messages survive encoding and parsing, bad bytes give BinParseException.
 */
public class BinMessageTest {

    private static BinRequest request() {
        BinRequest request = new BinRequest((byte) 17);
        request.addHeader(new BinHeader((byte) 1, "alice ü"));
        request.addHeader(new BinHeader((byte) 4, 42L));
        request.addHeader(new BinHeader((byte) 13, 3L));
        // A negative value checks that Int64 headers keep their sign across the wire; the test
        // reads it back through the Type field.
        request.addHeader(new BinHeader((byte) 10, -2L));
        // A negative type byte and raw bytes holding 0 and -1 check that neither the type nor the
        // value is handled as text or as unsigned.
        request.addHeader(new BinHeader((byte) -5, new byte[]{0, -1, 7}));
        request.addBody(new BinBody("{\"a\":1}"));
        request.addBody(new byte[]{9, 0, -9});
        return request;
    }

    @Test
    public void requestAndResponseSurviveTheWireInOrder() throws Exception {
        BinRequest sent = request();
        // The response is built from the request it answers, so the test expects it to carry the
        // same key and exactly two headers.
        BinResponse answer = new BinResponse(sent, BinResponseCode.FORBIDDEN);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // Both messages go into one buffer back to back, so parse must stop exactly at the end of
        // the first or the second parse would start mid-message.
        wire.write(sent.toBytes());
        wire.write(answer.toBytes());
        InputStream in = new ByteArrayInputStream(wire.toByteArray());

        BinMessage got = BinMessage.parse(in);
        assertTrue(got instanceof BinRequest);
        assertEquals(17, got.getMethod());
        assertEquals(5, got.getHeaders().size());
        assertEquals("alice ü", got.getHeader((byte) 1).getString());
        // Event and Type are expected to expose the headers of type 13 and 10 added in request().
        assertEquals(3L, got.Event.getInt64());
        assertEquals(-2L, got.Type.getInt64());
        assertArrayEquals(new byte[]{0, -1, 7}, got.getHeader((byte) -5).getValue());
        assertEquals(2, got.getBodys().size());
        assertEquals("{\"a\":1}", got.getBody().getString());
        assertArrayEquals(new byte[]{9, 0, -9}, got.getBodys().get(1).getValue());
        assertEquals(sent.getKey(), got.getKey());

        BinMessage reply = BinMessage.parse(in);
        assertTrue(reply instanceof BinResponse);
        assertEquals(BinResponseCode.FORBIDDEN, reply.toResponse().getStatusCode());
        assertEquals(sent.getKey(), reply.getKey());
        assertEquals(2, reply.getHeaders().size());
        assertNull(reply.Event);
        // A stream that ends exactly between messages gives null, not an exception; the truncation
        // loop below relies on this contrast.
        assertNull("clean end of stream", BinMessage.parse(in));
    }

    @Test
    public void badBytesGiveParseException() {
        byte[] good = request().toBytes();
        byte[] badKind = good.clone();
        // Overwrites the first byte of the encoding with a value the parser must reject.
        badKind[0] = 3;
        assertParseFails(badKind);
        byte[] badLength = good.clone();
        badLength[5] = -1; // first header's length becomes negative
        assertParseFails(badLength);
        // Every proper prefix, from 1 byte to one short of the whole, must fail: only a stream
        // that ends before a message starts counts as a clean end, so a message cut anywhere has
        // to raise BinParseException.
        for (int cut = 1; cut < good.length; cut++) {
            assertParseFails(Arrays.copyOf(good, cut));
        }
    }

    /**
     * Accepts only BinParseException: a normal return fails, and so does any other exception
     * leaking out of the parser, such as an EOFException or an index error.
     */
    private static void assertParseFails(byte[] data) {
        try {
            BinMessage.parse(new ByteArrayInputStream(data));
            fail("parsed " + Arrays.toString(data));
        } catch (BinParseException expected) {
        } catch (Exception e) {
            fail("gave " + e + " for " + Arrays.toString(data));
        }
    }
}
