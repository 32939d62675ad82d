// Stand-in for the media engine's (com.blink, native) data channel.
package com.blink;

/**
 * A named data channel; the stand-in's connections never open one.
 */
public class DataChannel {

    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
