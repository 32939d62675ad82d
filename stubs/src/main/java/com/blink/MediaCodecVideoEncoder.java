// Stand-in for the media engine's (com.blink, native) hardware video encoder.
package com.blink;

/**
 * Tells which hardware encoders exist; the stand-in encodes nothing, so none.
 */
public class MediaCodecVideoEncoder {

    private MediaCodecVideoEncoder() {
    }

    public static boolean isH264HwSupported() {
        return false;
    }
}
