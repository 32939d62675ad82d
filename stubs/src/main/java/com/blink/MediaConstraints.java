// Stand-in for the media engine's (com.blink, native) constraint lists.
package com.blink;

import java.util.ArrayList;
import java.util.List;

/**
 * Mandatory and optional key/value settings handed to the engine; the stand-in keeps them only.
 */
public class MediaConstraints {

    /** One named setting. */
    public static class KeyValuePair {

        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    @Override
    public String toString() {
        return "mandatory: " + mandatory + ", optional: " + optional;
    }
}
