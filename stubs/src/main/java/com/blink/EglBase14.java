// Stand-in for the media engine's (com.blink, native) EGL 1.4 rendering context.
package com.blink;

/**
 * Tells whether EGL 1.4 rendering can be used; the stand-in renders nothing, so it never can.
 */
public class EglBase14 {

    private EglBase14() {
    }

    public static boolean isEGL14Supported() {
        return false;
    }
}
