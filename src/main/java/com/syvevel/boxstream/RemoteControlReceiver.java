/*
 * Turns hardware media-button broadcasts into commands for the running BackgroundPlayerService.
 * Each press is consumed and then checked against the time of the last accepted press, which is
 * kept in a static field. It is acted on only if the service is already running and reachable
 * through peekService. The key code and the model's current playback state together choose skip,
 * pause or resume, and no key starts playback from the idle state.
 */
package com.syvevel.boxstream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

import junit.framework.Assert;

// Control the player with the hardware media keys
public class RemoteControlReceiver extends BroadcastReceiver {
    // Events that arrive closer than this (in ms) to the previous one are ignored.
    private static final int MIN_TIME_DIFF = 200;
    /**
     * Static so the timestamp survives from one broadcast to the next; it holds the time of the
     * last press that passed the debounce check, not of the last one received.
     */
    private static long lastEventTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        final long currentTime = System.currentTimeMillis();
        Log.d("BoxStream", "Received media button (last event " + lastEventTime + ", current event " + currentTime + ")");

        Assert.assertEquals(Intent.ACTION_MEDIA_BUTTON, intent.getAction());

        // This runs before the debounce check, so even presses that are then ignored are kept from
        // lower-priority receivers of an ordered broadcast.
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }

        long timeDiff = currentTime-lastEventTime;
        // Example: last accepted press at 1000 ms, new press at 1150 gives 150 < 200 and is
        // dropped without updating the timestamp, so a press at 1210 gives 210 and is accepted.
        if (timeDiff < MIN_TIME_DIFF) {
            Log.d("BoxStream", "Too close to last event (" + timeDiff + "), ignoring");
            return;
        }
        lastEventTime = currentTime;

        // peekService neither starts nor binds the service; it returns null unless something has
        // already bound it, so keys do nothing while the player is not running.
        IBinder b = peekService(context, new Intent(context, BackgroundPlayerService.class));
        if (null == b) {
            Log.w("BoxStream", "No service. Nothing to do.");
            return;
        }
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        Assert.assertNotNull(keyEvent);
        Log.d("BoxStream", "Key code " + keyEvent.getKeyCode());
        // The cast relies on the service handing out its own local binder class.
        BackgroundPlayerService service = ((BackgroundPlayerService.BackgroundPlayerBinder)b).getService();
        BoxStreamModel.PlaybackState state = service.getModel().getPlaybackState();
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (state != BoxStreamModel.PlaybackState.IDLE) {
                    service.skipNext();
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (state != BoxStreamModel.PlaybackState.IDLE) {
                    service.skipPrev();
                }
                break;

            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                playPause(service, state);
                break;

            // Stop only pauses, and only from PLAYING.
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (service.getModel().getPlaybackState() == BoxStreamModel.PlaybackState.PLAYING) {
                    service.pause();
                }
                break;

            default:
                Log.w("BoxStream", "Unhandled media key");
                break;
        }
    }

    /**
     * Only PLAYING and PAUSED change anything; any other state, such as IDLE, is left alone.
     */
    private void playPause(BackgroundPlayerService service, BoxStreamModel.PlaybackState state) {
        if (state == BoxStreamModel.PlaybackState.PLAYING) {
            service.pause();
        } else if (state == BoxStreamModel.PlaybackState.PAUSED) {
            service.resume();
        }
    }
}
