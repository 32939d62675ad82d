// Stand-in for the media engine's (com.blink, native) statistics report.
package com.blink;

/**
 * One group of named statistics, such as an {@code ssrc} (one track) or a {@code googCandidatePair}.
 */
public class StatsReport {

    /** One named statistic. */
    public static class Value {

        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return "[" + name + ": " + value + "]";
        }
    }

    public final String type;
    public final Value[] values;

    public StatsReport(String type, Value[] values) {
        this.type = type;
        this.values = values;
    }

    /** Lists the values as {@code [name: value]}, which callers search for. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("type: ").append(type).append(", values ");
        for (Value value : values) {
            text.append(value).append(' ');
        }
        return text.toString().trim();
    }
}
