/*
 * Receives the playback position that PositionMonitor reports as a whole percentage of the track
 * duration.
 */
package com.syvevel.boxstream;

public interface PositionListener {
    public void updateCurrentPosition(int position);
}
