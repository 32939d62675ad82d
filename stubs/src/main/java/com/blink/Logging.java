// Stand-in for the media engine's (com.blink, native) logging switch.
package com.blink;

import java.util.EnumSet;

/**
 * Turns on the native engine's trace output; the stand-in has no native engine, so it has nothing to trace.
 */
public class Logging {

    /** How much the native engine traces. */
    public enum TraceLevel {
        TRACE_DEFAULT
    }

    private Logging() {
    }

    public static void enableTracing(String path, EnumSet<TraceLevel> levels) {
    }
}
