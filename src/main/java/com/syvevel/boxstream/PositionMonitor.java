/*
 * Polls a MediaPlayer in the background and reports progress as a whole percentage to a listener,
 * sleeping POS_UPDATE_PERIOD between samples. The loop ends when the task is cancelled, when the
 * player stops playing, when the sleep is interrupted, or when the player throws a runtime
 * exception; every case returns null.
 */
package com.syvevel.boxstream;

import android.media.MediaPlayer;
import android.util.Log;

import org.jetbrains.annotations.NotNull;

/**
 * Task used to monitor the progress of the currently playing track.
 * The task monitors the playback and updates the position listener -
 * which in our case is the UI view.
 */
public class PositionMonitor extends AsyncTaskWithPriority<Object, Void, Void> {
    public PositionMonitor(
            @NotNull MediaPlayer mediaPlayer,
            @NotNull PositionListener listener){
        super(Constants.TASK_POS_MON_PRIO);
        m_mediaPlayer = mediaPlayer;
        m_listener = listener;
    }

    @Override
    protected Void doInBackground(Object... params){
        try {
            // Both conditions are checked on each pass, so pausing the player ends the loop and
            // the task.
            while (!isCancelled() && m_mediaPlayer.isPlaying()) {
                int duration = m_mediaPlayer.getDuration();
                if (duration > 0) {
                    int pos = m_mediaPlayer.getCurrentPosition();
                    // Integer percentage: a position of 90000 ms in a 180000 ms track gives 50.
                    pos = pos * 100 / duration;

                    Log.v("BoxStream", "Updating position: " + pos);

                    // Called from the task's background thread, not the UI thread.
                    m_listener.updateCurrentPosition(pos);
                }
                else{
                    // A non-positive duration means none is known yet; the sample is skipped but
                    // polling continues.
                    Log.wtf("BoxStream", "Duration = " + duration);
                }

                try {
                    Thread.sleep(Constants.POS_UPDATE_PERIOD);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep, as from cancelling with interruption, ends
                    // the monitor.
                    Log.w("BoxStream", "Position monitoring task interrupted");
                    return null;
                }
            }
        }
        catch (RuntimeException e){
            // Catches state errors the player throws, for example once it has been released.
            Log.e("BoxStream", e.toString());
        }

        return null;
    }

    @NotNull private final MediaPlayer m_mediaPlayer;
    @NotNull private final PositionListener m_listener;
}
