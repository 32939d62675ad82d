// Stand-in for the media engine's (com.blink, native) session description value.
package com.blink;

/**
 * An SDP text and whether it is an offer or an answer.
 */
public class SessionDescription {

    /** The kinds of description the engine exchanges. */
    public enum Type {
        OFFER, ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
