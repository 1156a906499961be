/*
 * Plays a playlist of Dropbox files in a bound and started Android service, with one MediaPlayer
 * per prepared track. The first updatePlaylist call runs init, which builds the views, locks and
 * receivers; later calls replace the playlist, and for the starting track prepareTrack takes the
 * media link from the model's cache or fetches it with a PlaylistUpdateTask on the executor.
 * updateElement then builds a MediaPlayer and prepares it asynchronously, and MyOnPreparedListener
 * hands the player to its element and resumes if that element is current. Commands from bound
 * clients, start intents and the media session all end in resume, pause, skipNext, skipPrev or
 * stop, which push state into BoxStreamModel for its registered views. m_initialized gates most
 * operations, so init must have run before pause, resume, loop, shuffle or seek.
 */
package com.syvevel.boxstream;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.util.Log;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registers itself for completion, error, buffering and seek events on each MediaPlayer it builds,
 * as the audio focus listener when resuming, and as the PositionListener given to each
 * PositionMonitor.
 */
public class BackgroundPlayerService extends Service implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener,
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnSeekCompleteListener,
        PositionListener
{

    /**
     * Holds the playlist that existed when preparation started, not the field. If the playlist is
     * replaced meanwhile, the old one is invalid and the late callback only releases the player
     * instead of touching the new playlist.
     */
    private class MyOnPreparedListener implements MediaPlayer.OnPreparedListener
    {
        private final Playlist m_playlist_ref;
        /**
         * Path of the track being prepared; the same key updateElement got, used to find the
         * element that will own the player.
         */
        private final String m_path;

        public MyOnPreparedListener(Playlist playlistRef, String path) {
            this.m_playlist_ref = playlistRef;
            this.m_path = path;
        }

        @Override
        public void onPrepared(MediaPlayer mp)
        {
            logMediaPlayerState("Prepared");
            // Holding the captured playlist's lock while checking validity and attaching keeps
            // updatePlaylist's invalidate, taken under the same lock, from landing in between;
            // resume, called inside, locks m_playlist again, which is reentrant when it is this
            // same object.
            synchronized (m_playlist_ref)
            {
                if (!m_playlist_ref.isValid())
                {
                    Log.i("BoxStream", "Playlist has been invalidated");
                    // No element will own this player, so it is dropped and released here.
                    synchronized (m_tempMpReferences)
                    {
                        m_tempMpReferences.remove(mp);
                    }
                    mp.release();
                }
                else
                {
                    Playlist.PlaylistElement elem = m_playlist_ref.find(m_path);
                    Assert.assertNotNull(elem);
                    elem.setMediaPlayer(mp);
                    if (!m_model.isLooping())
                    {
                        // Chaining is skipped while looping, matching loop(), which clears the
                        // next player when looping is turned on and links again when it is turned
                        // off.
                        m_playlist_ref.linkMediaPlayers(elem);
                    }
                    synchronized (m_tempMpReferences)
                    {
                        // The element now owns the player, so the temporary reference kept during
                        // prepareAsync is no longer needed.
                        m_tempMpReferences.remove(mp);
                        Log.v("BoxStream", "Temporary MediaPlayer references: " + m_tempMpReferences.size());
                    }
                    Playlist.PlaylistElement currentTrack = m_playlist_ref.getCurrent();
                    Assert.assertNotNull(currentTrack);
                    // Only the current track starts; a next track preloaded by
                    // updateCurrentPosition stays attached to its element and waits.
                    if (currentTrack.getMediaPlayer() == mp)
                    {
                        // Current track was who called
                        resume();
                        m_model.updateCurrentTrack(m_path);
                    }
                }
            }
        }
    }

    private MediaSessionCallback m_mediaSessionCallback;
    private @Nullable DbxClientV2 m_api;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class MediaSessionCallback extends MediaSession.Callback
    {
        /**
         * Time of the last play or pause event, used to spot a quick second press of a headset
         * button.
         */
        private long lastEventTime = 0;
        private static final int SKIP_TIME_DIFF = 500; // millis

        @Override
        public void onCommand(String command,
                              Bundle args,
                              ResultReceiver cb)
        {
            Log.d("BoxStream", "Media session callback executed");
            super.onCommand(command, args, cb);
            // Custom commands map onto the same handlers as the standard callbacks; at most one of
            // these checks can match.
            if (command.equals("play")) onPlay();
            if (command.equals("pause")) onPause();
            if (command.equals("skip_next")) onSkipToNext();
            if (command.equals("skip_prev")) onSkipToPrevious();
        }

        @Override
        public void onPlay()
        {
            final long currentTime = System.currentTimeMillis();
            // A play arriving within 500 ms of the previous play or pause counts as a double press
            // and skips instead. Example: pause at t=1000, play at t=1300 gives 300 < 500, so
            // skipNext; a play at t=1600 gives 1600 - 1300 = 300 as well and skips again, while
            // one at t=2000 resumes.
            if (currentTime - lastEventTime < SKIP_TIME_DIFF)
            {
                Log.d("BoxStream", "Double-clicked headset button");
                skipNext();
            }
            else
            {
                Log.d("BoxStream", "Media session event: play");
                resume();
            }
            // Updated after a skip too, so each quick press is measured against the one before it.
            lastEventTime = currentTime;
        }

        @Override
        public void onPause()
        {
            lastEventTime = System.currentTimeMillis();
            Log.d("BoxStream", "Media session event: pause");
            pause();
        }

        @Override
        public void onSkipToNext()
        {
            Log.d("BoxStream", "Media session event: next");
            skipNext();
        }

        @Override
        public void onSkipToPrevious()
        {
            Log.d("BoxStream", "Media session event: prev");
            skipPrev();
        }
    }

    /**
     * Client passed to PlaylistUpdateTask by prepareTrack when a track's link isn't in the model's
     * cache; until this is called, m_api is null and that null is what gets passed.
     */
    public void setApi(@NotNull DbxClientV2 api)
    {
        Assert.assertNotNull(api);
        m_api = api;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private MediaSession getMediaSessionLollipop()
    {
        MediaSession mediaSession = new MediaSession(this, "BoxStream media session");
        m_mediaSessionCallback = new MediaSessionCallback();
        mediaSession.setCallback(m_mediaSessionCallback);
        // Without these flags the session would not receive headset buttons or transport controls,
        // and it only gets them once setActive(true) has run.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mediaSession.setActive(true);
        return mediaSession;
    }

    private ComponentName m_receiverComponent;
    private MediaSession m_mediaSession;
    private MediaSessionView m_mediaSessionView;
    private NotificationView m_notificationView;
    private MetadataBroadcastView m_metadataBroadcastView;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MediaSession.Token getMediaSessionToken()
    {
        // Null before init has run, and always null below Lollipop, where no session is created.
        return m_mediaSession != null ? m_mediaSession.getSessionToken() : null;
    }

    /**
     * Runs once, lazily from updatePlaylist. m_initialized is set last so that the noisy receiver,
     * handleIntent and the focus handler, which check it, ignore events until every view, lock and
     * receiver exists; a second call would fail the assertion in registerAudioNoisyIntentReceiver.
     */
    private void init()
    {
        // Update metadata and playback state to Android system

        // Lollipop also has an awesome thing called MediaSession
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            m_mediaSession = getMediaSessionLollipop();
            m_mediaSessionView = new MediaSessionView(m_model, m_mediaSession);
            m_model.registerView(m_mediaSessionView);
        }

        // Updates notification after playback service ends/pauses/starts
        m_notificationView = new NotificationView(this, m_model);
        m_model.registerView(m_notificationView);

        // Updates metadata to other apps after playback service ends/pauses/starts
        m_metadataBroadcastView = new MetadataBroadcastView(this, m_model);
        m_model.registerView(m_metadataBroadcastView);

        Log.d("BoxStream", getString(R.string.create_wifi_lock));
        // Only created here; resume acquires it while on Wi-Fi, and pause, onError and onDestroy
        // release it.
        m_wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, getString(R.string.wifi_lock_name));

        registerAudioNoisyIntentReceiver();

        // Kept so onDestroy can unregister the same component.
        m_receiverComponent = Utils.becomePreferredMediaButtonHandler(this);

        m_initialized = true;
    }

    public Executor getExecutor() { return m_executor; }

    private boolean m_initialized;

    /**
     * Replaced wholesale by updatePlaylist, so code that must stay with one particular playlist
     * captures the reference, as MyOnPreparedListener does.
     */
    private Playlist m_playlist = new Playlist();
    /**
     * Players whose prepareAsync is pending; each stays referenced here until onPrepared hands it
     * to an element or releases it. Guarded by its own monitor.
     */
    private final ArrayDeque<MediaPlayer> m_tempMpReferences = new ArrayDeque<>();

    /**
     * Holds playback state, flags and the cache of media links per path; every registered view is
     * driven from it.
     */
    private final BoxStreamModel m_model = new BoxStreamModel();
    public BoxStreamModel getModel() { return m_model; }

    private PositionMonitor m_currentPositionUpdater;

    /**
     * Binds and rebinds minus unbinds; onUnbind and stop stop the service only when this is zero.
     */
    private int m_connectedClients;
    private WifiManager.WifiLock m_wifiLock;

    /**
     * Set only on a transient focus loss that paused playback, and cleared when focus returns or
     * headphones are unplugged.
     */
    private boolean m_resumeOnAudioGain = false;
    private boolean m_duckedVolume = false;
    private boolean m_receiverAudioNoisyRegistered = false;

    public class BackgroundPlayerBinder extends Binder
    {
        @SuppressWarnings("NullableProblems")
        @NotNull
        public BackgroundPlayerService getService()
        {
            return BackgroundPlayerService.this;
        }
    }

    /**
     * Created lazily on bind and dropped on unbind, so the next bind creates a new one.
     */
    @Nullable  private IBinder m_binder;

    private final BroadcastReceiver m_audioNoisyReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                Log.d("BoxStream", getString(R.string.headphones_disconnect));
                if (m_initialized)
                {
                    pause();
                    // Cleared so that a later audio focus gain doesn't restart playback after the
                    // headphones were pulled.
                    m_resumeOnAudioGain = false;
                }
            }
        }
    };

    /**
     * Tracks the tasks tied to the current playlist; updatePlaylist and onDestroy invalidate them
     * all at once.
     */
    private final TaskManager m_taskManager = new TaskManager();

    /**
     * Because a PriorityBlockingQueue is unbounded, the pool never needs to grow past its core
     * threads, so at most two tasks run at once and the rest wait in the queue, taken in priority
     * order.
     */
    private static ExecutorService createExecutor()
    {
        return new ThreadPoolExecutor(
                /* core pool size */ 2,
                /* max pool size */ Integer.MAX_VALUE,
                /* keep alive */ 60,
                /* unit */ TimeUnit.SECONDS,
                /* queue */ new PriorityBlockingQueue<Runnable>());
    }

    /**
     * updatePlaylist shuts this down and creates a new one; shutdown lets tasks already queued
     * finish but refuses new ones.
     */
    private ExecutorService m_executor = createExecutor();

    public BackgroundPlayerService() {
        Log.d("BoxStream", "Background player service construction");

        m_initialized = false;
    }

    /*
     * Initialization functions
     * ************************************************
     */

    private void initMediaPlayer(@NotNull MediaPlayer mediaPlayer)
    {
        // Partial wake mode keeps the CPU running while the player plays with the screen off.
        Assert.assertNotNull(mediaPlayer);
        resetMediaPlayer(mediaPlayer);
        setMediaPlayerListeners(mediaPlayer);

        Log.d("BoxStream", getString(R.string.set_wake_lock));
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
    }

    private void setMediaPlayerListeners(MediaPlayer mediaPlayer)
    {
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
    }

    private void registerAudioNoisyIntentReceiver()
    {
        // The flag blocks a double registration and lets onDestroy unregister only what was
        // registered.
        Assert.assertFalse(m_receiverAudioNoisyRegistered);
        IntentFilter audioNoisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(m_audioNoisyReceiver, audioNoisyIntentFilter);
        m_receiverAudioNoisyRegistered = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent arrives when the system restarts the sticky service after killing it.
        if (intent != null)
            handleIntent(intent);
        else
            Log.w("BoxStream", "Service started with null intent");

        // STICKY - restart when killed
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d("BoxStream", getString(R.string.attempt_bind));
        if (m_binder == null)
            m_binder = new BackgroundPlayerBinder();
        // Every bind is counted, even though the same binder is handed out.
        m_connectedClients++;
        return m_binder;
    }

    @Override
    public void onRebind(Intent intent)
    {
        Log.d("BoxStream", getString(R.string.attempt_bind));
        m_connectedClients++;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.d("BoxStream", "Client unbound from service");
        m_binder = null;
        m_connectedClients--;

        Playlist.PlaylistElement elem =  m_playlist.getCurrent();
        // The service stops only when the last client is gone and nothing is audible: no current
        // element, no player yet, or a paused player. Returning true makes later binds arrive
        // through onRebind.
        if (m_connectedClients == 0 &&
                (elem == null ||
                 elem.getMediaPlayer() == null ||
                !elem.getMediaPlayer().isPlaying()))
        {
            Log.d("BoxStream", getString(R.string.no_clients_stopping));
            stopSelf();
        }

        return true;
    }

    private void handleIntent(@NotNull Intent intent)
    {
        // Intents before init are ignored because pause and resume assert initialization and the
        // views don't exist yet.
        if (!m_initialized)
        {
            Log.w("BoxStream", "Service received intent but it wasn't initialized yet");
            return;
        }

        Assert.assertNotNull(intent);
        String action = intent.getAction();
        if (action != null)
        {
            // The same action strings as MediaSessionCallback.onCommand.
            if (action.equals("play"))
                resume();
            if (action.equals("pause"))
                pause();
            if (action.equals("skip_next"))
                skipNext();
            if (action.equals("skip_prev"))
                skipPrev();
            if (action.equals("stop"))
                stop();
        }
    }

    @Override
    public void onDestroy()
    {
        Log.d("BoxStream", getString(R.string.destroying_service));

        // If we weren't initialized, we are already cleared and released
        if (!m_initialized)
        {
            super.onDestroy();
            return;
        }

        // Tasks are invalidated and the executor is shut down before the playlist itself is
        // invalidated.
        m_taskManager.invalidatePlaylist();
        m_executor.shutdown();

        // Release the playlist
        m_playlist.invalidate();

        if (m_wifiLock != null && m_wifiLock.isHeld())
            m_wifiLock.release();

        if (m_receiverAudioNoisyRegistered) {
            unregisterReceiver(m_audioNoisyReceiver);
            m_receiverAudioNoisyRegistered = false;
        }

        if (m_receiverComponent != null) {
            Utils.unregisterMediaButtonEventReceiver(this, m_receiverComponent);
        }

        if (m_notificationView != null)
            m_model.unregisterView(m_notificationView);

        if (m_metadataBroadcastView != null)
            m_model.unregisterView(m_metadataBroadcastView);

        // The session only exists on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            releaseMediaSession();

        super.onDestroy();
    }


    /*
    * Media functionality
    * ************************************************
    */

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        logMediaPlayerState("Playback Completed");

        // Looping restarts the same player: seekTo(0) leads to onSeekComplete, which resumes
        // because this is still the current player.
        if (m_model.isLooping())
        {
            Log.d("BoxStream", "Looping...");
            mp.seekTo(0);
        }
        else
        {
            Playlist.PlaylistElement elem = m_playlist.getCurrent();
            Assert.assertNotNull(elem);
            Assert.assertTrue(mp == elem.getMediaPlayer());
            // The monitor watches the player of the track that just ended, so it is cancelled
            // before that element is reset.
            cancelOldPositionMonitor();
            elem.reset();

            if (!m_playlist.hasNext())
            {
                Log.d("BoxStream", "That was the last track in playlist");

                // TODO What behavior should be done if simply the last track completed?
                // Maybe re-starting should be invoked?
                // Or we should skip to the next track
                stop();
            }
            else
            {
                Log.d("BoxStream", "Updating model to next track");
                elem = m_playlist.skipNext();
                Assert.assertNotNull(elem);

                // If the next player was chained with setNextMediaPlayer, Android has already
                // started it, so isPlaying is true and elem.play() is called only then; an
                // unchained or unprepared next track stays silent.
                MediaPlayer mediaPlayer = elem.getMediaPlayer();
                if (mediaPlayer != null)
                {
                    if (mediaPlayer.isPlaying()) {
                        elem.play();
                    }
                    startNewPositionMonitor(mediaPlayer);
                }
                // The model moves to the next track even when its player isn't ready yet.
                m_model.updateCurrentTrack(elem.getPath());
            }

            m_model.updateHasNext(m_playlist.hasNext());
            m_model.updateHasPrev(m_playlist.hasPrev());

            // The state comes from whichever element is current now. Example: a chained next track
            // that is playing gives PLAYING; a next track with no player yet gives PAUSED; after
            // the last track, elem is the finished element that was just reset.
            MediaPlayer mediaPlayer = elem.getMediaPlayer();
            boolean isPaused = mediaPlayer == null || !mediaPlayer.isPlaying();

            Log.d("BoxStream", "Updating playback state to " + (isPaused ? "PAUSED" : "PLAYING"));
            m_model.updatePlaybackState(isPaused ? BoxStreamModel.PlaybackState.PAUSED : BoxStreamModel.PlaybackState.PLAYING);
        }

    }

    /**
     * Pauses and stops the service only when no client is bound; bound clients keep it alive.
     */
    private void stop()
    {
        if (m_initialized)
            pause();

        // Stop service altogether if there are no clients in foreground
        // (unbinded by application)
        // TODO Does this stop the service from being started by AUDIO_BECOMING_NOISY intent?
        if (m_connectedClients == 0)
        {
            stopSelf();
        }
    }

    private void cancelOldPositionMonitor()
    {
        if (m_currentPositionUpdater != null)
        {
            // After cancel(true), yield gives up the calling thread's time slice, giving the
            // cancelled monitor a chance to stop before a new one starts.
            m_currentPositionUpdater.cancel(true);
            Thread.yield();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        logMediaPlayerState("Error");
        Log.e("BoxStream", "Media player error occurred!!!" + " (" + what + ", " + extra + ")");
        // TODO: Other than releasing wifi lock what can we do?
        // Should we try starting playback again?

        // Make sure we turn off wifi anyway
        Assert.assertNotNull(m_wifiLock);
        // Returning true marks the error as handled, so MediaPlayer doesn't go on to call
        // onCompletion for it.
        if (m_wifiLock.isHeld()) {
            m_wifiLock.release();
        }

        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent)
    {
        Playlist.PlaylistElement elem = m_playlist.getCurrent();
        if (elem == null)
        {
            Log.w("BoxStream", "Playlist probably invalidated.");
        }
        else
        {
            // Preloaded next players also report buffering; only the current player's progress
            // reaches the model.
            if (elem.getMediaPlayer() == mediaPlayer)
            {
                Log.v("BoxStream", "Buffering: " + percent);
                m_model.updateBufferingProgress(percent);
            }
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer)
    {
        Log.d("BoxStream", "Seeking completed");

        int duration = mediaPlayer.getDuration();
        if (duration > 0)
        {
            // Reports the position as a whole percentage. Example: 45000 ms into a 180000 ms track
            // gives 45000 * 100 / 180000 = 25.
            m_model.updateCurrentPosition(mediaPlayer.getCurrentPosition() * 100 / duration);
        }
        else
        {
            Log.wtf("BoxStream", "Duration = " + duration);
        }

        // TODO If we seek after playback completed
        // (and then made next/prev song as current playback),
        // we need to continue playback when seeking is complete (potential bug)
        //
        // Additionally, this may cause bugs to retrieve object from incorrect index
        if (m_playlist.getCurrent().getMediaPlayer() == mediaPlayer)
            resume();
    }

    @Override
    public synchronized void onAudioFocusChange(int focusChange)
    {
        Playlist.PlaylistElement elem = m_playlist.getCurrent();
        if (elem == null)
        {
            Log.i("BoxStream", getString(R.string.playlist_empty));
        }
        else
        {
            MediaPlayer mediaPlayer = elem.getMediaPlayer();

            switch (focusChange)
            {
                // On regaining focus, playback is resumed only if a transient loss paused it, and
                // the volume is restored only if it was ducked.
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    Log.d("BoxStream", getString(R.string.audio_focus_gain));
                    if (m_resumeOnAudioGain)
                    {
                        m_resumeOnAudioGain = false;
                        if (m_initialized && mediaPlayer != null && !mediaPlayer.isPlaying())
                        {
                            resume();
                        }
                    }
                    if (m_duckedVolume)
                    {
                        m_duckedVolume = false;
                        if (m_initialized && mediaPlayer != null && mediaPlayer.isPlaying())
                        {
                            Log.d("BoxStream", "Raising volume");
                            mediaPlayer.setVolume(Constants.VOLUME_NORMAL, Constants.VOLUME_NORMAL);
                        }
                    }
                    break;
                // A permanent loss pauses without setting m_resumeOnAudioGain, so a later gain
                // won't start playback again.
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d("BoxStream", getString(R.string.audio_focus_lost));
                    // TODO Figure out better handling of this level of audio focus

                    if (m_initialized && mediaPlayer != null && mediaPlayer.isPlaying())
                    {
                        pause();
                        if (m_model.getPlaybackState() == BoxStreamModel.PlaybackState.PLAYING)
                            m_model.updatePlaybackState(BoxStreamModel.PlaybackState.PAUSED);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d("BoxStream", getString(R.string.audio_focus_lost_transient));
                    if (m_initialized && mediaPlayer != null && mediaPlayer.isPlaying())
                    {
                        pause();
                        // Set after pause, so the gain branch can later resume.
                        m_resumeOnAudioGain = true;
                        if (m_model.getPlaybackState() == BoxStreamModel.PlaybackState.PLAYING)
                            m_model.updatePlaybackState(BoxStreamModel.PlaybackState.PAUSED);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d("BoxStream", getString(R.string.audio_focus_lost_can_duck));
                    if (m_initialized && mediaPlayer != null && mediaPlayer.isPlaying())
                    {
                        Log.d("BoxStream", "Ducking volume");
                        // Ducking keeps playing at reduced volume; m_duckedVolume makes the next
                        // gain restore the normal level.
                        mediaPlayer.setVolume(Constants.VOLUME_DUCK, Constants.VOLUME_DUCK);
                        m_duckedVolume = true;
                    }
                    break;
            }
        }
    }

    /**
     * stopForeground(false) leaves foreground state but keeps the notification on screen.
     */
    public void pause()
    {
        Assert.assertTrue(m_initialized);

        pauseCurrentMediaPlayer();

        if (m_wifiLock.isHeld())
            m_wifiLock.release();

        m_model.updatePlaybackState(BoxStreamModel.PlaybackState.PAUSED);
        stopForeground(false);
    }

    /**
     * Requests audio focus first. If the current track is still PREPARING it returns, and if it is
     * INIT it starts preparation and returns; in both cases onPrepared calls resume again once the
     * player is ready.
     */
    public void resume()
    {
        Assert.assertTrue(m_initialized);

        Log.d("BoxStream", "Resuming playback");

        Utils.requestAudioFocus(this, this);

        synchronized(m_playlist)
        {
            Playlist.PlaylistElement elem = m_playlist.getCurrent();
            Assert.assertNotNull(elem);
            if (elem.getState() == Playlist.PlaylistElement.State.PREPARING)
            {
                Log.d("BoxStream", "Tracking is being prepared");
                // TODO Show to user that we are retrieving the element from dropbox
                return;
            }
            else if (elem.getState() == Playlist.PlaylistElement.State.INIT)
            {
                prepareTrack(elem);
                return;
            }

            MediaPlayer mediaPlayer = elem.getMediaPlayer();
            Assert.assertNotNull(mediaPlayer);


            elem.play();
            startNewPositionMonitor(mediaPlayer);
        }

        logMediaPlayerState("Playing");

        Assert.assertNotNull(m_wifiLock);
        if (Utils.isUsingWifi(this) && !m_wifiLock.isHeld())
            m_wifiLock.acquire();

        // The notification view's latest notification is reused so the service can stay in the
        // foreground while playing.
        Notification notification = m_notificationView.getLastNotification();
        Assert.assertNotNull(notification);
        startForeground(Constants.PLAYBACK_STATUS_NOTIFICATION_ID, notification );

        m_model.updatePlaybackState(BoxStreamModel.PlaybackState.PLAYING);
    }

    /**
     * Holds the playlist lock so the current element's chaining can't change under it. Enabling
     * clears the next player, so completion reaches onCompletion and restarts the track; disabling
     * chains it again.
     */
    public void loop(boolean enable)
    {
        Assert.assertTrue(m_initialized);

        Log.d("BoxStream", (enable ? "Enabling" : "Disabling") + " media player looping");
        synchronized (m_playlist)
        {
            Playlist.PlaylistElement elem = m_playlist.getCurrent();
            if (elem != null && elem.getMediaPlayer() != null)
            {
                if (enable)
                {
                    elem.getMediaPlayer().setNextMediaPlayer(null);
                }
                else
                {
                    m_playlist.linkMediaPlayers(elem);
                }
            }

            m_model.updateLooping(enable);
        }
    }

    public void shuffle(boolean enable)
    {
        Assert.assertTrue(m_initialized);

        Log.d("BoxStream", (enable ? "Enabling" : "Disabling") + " shuffling");

        m_playlist.shuffle(enable);

        m_model.updateShuffling(enable);
        // Shuffling reorders the playlist, so whether a next or previous track exists can change.
        m_model.updateHasNext(m_playlist.hasNext());
        m_model.updateHasPrev(m_playlist.hasPrev());
    }

    private void startNewPositionMonitor(MediaPlayer mediaPlayer)
    {
        // If media player isn't initialized
        if (mediaPlayer == null)
        {
            Log.i("BoxStream",
                    "Playlist element not initialized with media player. " +
                            "No need to monitor yet");
        }
        else
        {
            // One monitor at a time, so stale ones don't hold the pool's two threads.
            cancelOldPositionMonitor();
            m_currentPositionUpdater = new PositionMonitor(mediaPlayer, this);
            // Registered with the task manager so invalidatePlaylist covers it too.
            m_taskManager.addPlaylistSpecificTask(m_currentPositionUpdater);
            m_currentPositionUpdater.executeOnExecutor(m_executor);
        }
    }


    /**
     * Pauses the current player, advances the playlist, then lets skipToTrack rewind or prepare
     * the new track. At the end of the playlist it only logs.
     */
    public void skipNext()
    {
        if (!m_playlist.hasNext())
        {
            Log.e("BoxStream", "Skip pressed but no more tracks in playlist");
            // TODO Show to user visually that playlist end reached
        }
        else
        {
            pauseCurrentMediaPlayer();
            Playlist.PlaylistElement prev = m_playlist.getCurrent();
            Log.d("BoxStream", "Skipping to next track");
            final Playlist.PlaylistElement newElement = m_playlist.skipNext();
            skipToTrack(prev, newElement);
        }
    }

    public void skipPrev()
    {
        if (!m_playlist.hasPrev())
        {
            Log.e("BoxStream", "Prev pressed but no previous tracks in playlist");
            // TODO Show to user visually that playlist start reached
        }
        else
        {
            pauseCurrentMediaPlayer();
            Playlist.PlaylistElement prev = m_playlist.getCurrent();
            Log.d("BoxStream", "Skipping to previous track");
            final Playlist.PlaylistElement newElement = m_playlist.skipPrev();
            skipToTrack(prev, newElement);
            // The element's state is read after pauseCurrentMediaPlayer, which pauses the
            // MediaPlayer but doesn't touch the element; a track still marked PLAYING has its
            // monitor cancelled and is reset.
            if (prev.getState() == Playlist.PlaylistElement.State.PLAYING)
            {
                // Reset the previously playing track
                cancelOldPositionMonitor();
                prev.reset();
            }
        }
    }

    /**
     * Requires a current element; if its player isn't attached yet, nothing is paused.
     */
    private void pauseCurrentMediaPlayer()
    {
        Assert.assertTrue(m_initialized);

        Playlist.PlaylistElement elem = m_playlist.getCurrent();
        Assert.assertNotNull(elem);

        MediaPlayer mediaPlayer = elem.getMediaPlayer();

        if (mediaPlayer == null)
        {
            Log.w("BoxStream", "Media player not yet initialized");
            // TODO Shouldn't this never happen?
        }
        else
        {
            mediaPlayer.pause();
            logMediaPlayerState("Paused");
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void releaseMediaSession()
    {
        if (m_mediaSession != null) {
            Assert.assertNotNull(m_mediaSessionView);
            // The callback is cleared first so no session events reach the service during
            // teardown, and the view is unregistered before the session is released.
            m_mediaSession.setCallback(null);
            m_model.unregisterView(m_mediaSessionView);
            m_mediaSessionView = null;
            m_mediaSession.release();
        }
    }

    public void seek(int progress)
    {
        Assert.assertTrue(m_initialized);

        Playlist.PlaylistElement elem = m_playlist.getCurrent();

        if (elem == null)
        {
            Log.e("BoxStream", "No current element in playlist");
        }
        else
        {
            MediaPlayer mediaPlayer = elem.getMediaPlayer();
            if (mediaPlayer == null)
                Log.w("BoxStream", "Media player not initialized yet");
            else
            {
                // progress is a percentage of the duration. Example: duration 200000 ms and
                // progress 30 gives 60000 ms; onSeekComplete then reports the position and
                // resumes.
                int newPosition = mediaPlayer.getDuration() * progress / 100;
                mediaPlayer.seekTo(newPosition);
            }
        }
    }

    /**
     * Stops the service when the playlist has no current element or the current player is paused;
     * an element whose player isn't attached yet keeps it running.
     */
    @Override
    public void onLowMemory()
    {
        Log.w("BoxStream","Low memory, let's see if we can stop background service...");

        Playlist.PlaylistElement elem = m_playlist.getCurrent();

        if (elem == null)
        {
            Log.i("BoxStream", getString(R.string.playlist_empty));
            stopSelf();
        }
        else
        {
            MediaPlayer mediaPlayer = elem.getMediaPlayer();

            if (mediaPlayer != null && !mediaPlayer.isPlaying())
            {
                Log.w("BoxStream", "Low memory and media player is not playing - stopping service...");
                stopSelf();
            }
        }

        super.onLowMemory();
    }

    /**
     * The first call performs init. Old tasks are invalidated and the executor replaced before the
     * old playlist is invalidated under its own lock, so a late onPrepared sees it as invalid and
     * releases its player.
     */
    public void updatePlaylist(DropboxEntriesAdapter adapter, int initialTrackPosition)
    {
        if (!m_initialized)
            init();

        Log.d("BoxStream", "Updating playlist...");

        // Invalidate all existing tasks using this playlist
        m_taskManager.invalidatePlaylist();

        m_executor.shutdown();
        m_executor = createExecutor();
        m_model.updatePlaybackState(BoxStreamModel.PlaybackState.IDLE);

        synchronized (m_playlist)
        {
            m_playlist.invalidate();
        }

        m_playlist = new Playlist();

        for (int i = 0; i < adapter.getCount(); ++i)
        {
            if (!adapter.isEnabled(i))
            {
                Log.v("BoxStream", "Skipping disabled item at position" + i);
            }
            else
            {
                Metadata entry = (Metadata) adapter.getItem(i);

                if (entry == null || entry instanceof FolderMetadata)
                {
                    Log.v("BoxStream", "Skipping directory");
                    // Notify user?
                }
                else
                {
                    Log.d("BoxStream", "Adding track to play queue");
                    // Matched by adapter index, so if initialTrackPosition points at a disabled
                    // item or a folder, no element is marked to start or prepared.
                    addToPlaylist(entry, i == initialTrackPosition);
                }
            }
        }

        // The model's shuffle setting is applied again to the fresh playlist.
        if (m_model.isShuffling())
        {
            m_playlist.shuffle(true);
        }

        m_model.updateHasNext(m_playlist.hasNext());
        m_model.updateHasPrev(m_playlist.hasPrev());
    }

    /**
     * The lowercase path is the key used by the model's link cache and by Playlist.find; the name
     * is used only when no path is given.
     */
    private void addToPlaylist(Metadata entry, boolean startPlaying)
    {
        String path = entry.getPathLower();
        if (path == null)
            path = entry.getName();

        Playlist.PlaylistElement elem = new Playlist.PlaylistElement(path);

        m_playlist.add(elem, startPlaying);

        if (startPlaying)
            prepareTrack(elem);
    }

    /**
     * Takes a resolved link; prepareTrack calls it directly when the link is cached. The link is
     * stored first so revisiting the track skips the fetch, and a player is prepared even when no
     * element with this path is found.
     */
    public void updateElement(String path, String mediaLink)
    {
        m_model.storeMediaLink(path, mediaLink);

        Playlist.PlaylistElement playlistElement = m_playlist.find(path);
        if (playlistElement != null)
        {
            playlistElement.setMediaLink(mediaLink);
        }

        MediaPlayer mediaPlayer = new MediaPlayer();

        initMediaPlayer(mediaPlayer);
        // The listener captures the playlist that is current now, so a later replacement is
        // noticed when preparation finishes.
        mediaPlayer.setOnPreparedListener(new MyOnPreparedListener(m_playlist, path));

        try {
            setMediaPlayerDataSrc(mediaPlayer, mediaLink);
        } catch (IOException e) {
            Log.e("BoxStream", "Failed setting media player data source: " + e.getMessage());
            // Handed to its element and reset there, the player is released and the element goes
            // back to INIT, so that skipping to it or resuming it prepares it again.
            if (playlistElement != null)
            {
                playlistElement.setMediaPlayer(mediaPlayer);
                playlistElement.reset();
            }
            else
                mediaPlayer.release();
            //noinspection UnnecessaryReturnStatement
            return; // TODO Retry?
        }
        mediaPlayer.prepareAsync();

        synchronized (m_tempMpReferences)
        {
            // Keeps the player referenced until onPrepared takes it off this queue.
            m_tempMpReferences.add(mediaPlayer);
        }
    }

    /**
     * A new track that is PREPARED or PLAYING is rewound, and onSeekComplete then resumes it as
     * the current player; an INIT track starts preparing, and a PREPARING track is left for
     * onPrepared. The model is updated under the playlist lock.
     */
    private void skipToTrack(Playlist.PlaylistElement prev, Playlist.PlaylistElement elem)
    {
        Log.d("BoxStream", "Skipping");
        if (elem.getState() == Playlist.PlaylistElement.State.PREPARED ||
                elem.getState() == Playlist.PlaylistElement.State.PLAYING)
        {
            // Go to start of media
            elem.getMediaPlayer().seekTo(0);
        }
        else if (elem.getState() == Playlist.PlaylistElement.State.INIT)
        {
            prepareTrack(elem);
        }

        // TODO Consider setting playback state to PREPARING

        synchronized (m_playlist)
        {
            m_model.updateCurrentTrack(elem.getPath());
            m_model.updateHasNext(m_playlist.hasNext());
            m_model.updateHasPrev(m_playlist.hasPrev());
        }

    }

    private void setMediaPlayerDataSrc(MediaPlayer mediaPlayer, String mediaLink) throws IOException
    {
        Uri parsed = Uri.parse(mediaLink);
        mediaPlayer.setDataSource(this, parsed);
        logMediaPlayerState("Initialized");
    }

    private static void logMediaPlayerState(String state)
    {
        Log.d("BoxStream", "Media player state: " + state);
    }

    /**
     * Only sets the stream type; the player is freshly built, so there is nothing else to reset.
     */
    private static void resetMediaPlayer(MediaPlayer mediaPlayer)
    {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        logMediaPlayerState("Idle");
    }

    /**
     * Called by PositionMonitor with a percentage. Once it reaches
     * Constants.PREPARE_NEXT_PERCENTAGE the next track starts preparing; later updates don't
     * prepare it twice, because setPreparing moves it out of INIT.
     */
    @Override public void updateCurrentPosition(int pos)
    {
        m_model.updateCurrentPosition(pos);

        // Initiate the preparation for next track
        if (pos >= Constants.PREPARE_NEXT_PERCENTAGE && m_playlist.hasNext())
        {
            Playlist.PlaylistElement elem = m_playlist.getNext();
            Assert.assertNotNull(elem);
            if (elem.getState() == Playlist.PlaylistElement.State.INIT)
            {
                Log.d("BoxStream", "Preparing next track");
                prepareTrack(elem);
            }
        }
    }

    /**
     * The element is marked PREPARING before any work, so resume, skipToTrack and
     * updateCurrentPosition, which only prepare INIT elements, can't start a second preparation.
     */
    private void prepareTrack(Playlist.PlaylistElement elem)
    {
        elem.setPreparing();

        // Model should have the link if we visited this track before
        String mediaLink = m_model.getMediaLink(elem.getPath());

        if (mediaLink == null)
        {
            // Fetch media link from Dropbox API since it isn't cached yet
            PlaylistUpdateTask updateTask = new PlaylistUpdateTask(this, m_api, elem.getPath(), m_taskManager);
            // Registered with the task manager so a playlist replacement invalidates the fetch.
            m_taskManager.addPlaylistSpecificTask(updateTask);
            updateTask.executeOnExecutor(m_executor);
        }
        else
        {
            updateElement(elem.getPath(), mediaLink);
        }
    }
}
