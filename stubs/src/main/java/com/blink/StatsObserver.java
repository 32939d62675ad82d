// Stand-in for the media engine's (com.blink, native) statistics callback interface.
package com.blink;

/**
 * Receives the reports asked for with {@link BlinkConnection#getStats}.
 */
public interface StatsObserver {

    void onComplete(StatsReport[] reports);
}
