/*
 * Drives playback end to end: tapping a track, the on-screen controls, moving to the next track,
 * loop and shuffle, metadata, the notification, media buttons, the media session and audio focus.
 * Each test starts the app through AppHost and reads results from the service's model, its private
 * playlist and current MediaPlayer, the activity title and the shadows of the notification and
 * audio managers. Prepares complete at once and advance moves the main looper's clock, so reaching
 * the end of a track costs no real time. Media keys and the media session ignore input that comes
 * too soon after earlier input, so those tests sleep for real between inputs.
 */
package com.syvevel.boxstream;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playing, the controls, continuous play, metadata, notification, media keys and audio focus. */
public class PlaybackTest extends AppTestBase {
    /**
     * Set at the start of each test, once the app is running.
     */
    private BoxStream boxStream;

    /**
     * The activity title names the current track: the file name, or the metadata title when there
     * is one.
     */
    private String title() {
        return boxStream.getTitle().toString();
    }

    private BoxStreamModel.PlaybackState state() {
        return host.service().getModel().getPlaybackState();
    }

    private MediaPlayer player() {
        // The current element's player can be null while a new track is being prepared, so waits
        // check it before use.
        return playlist(host.service()).getCurrent().getMediaPlayer();
    }

    private void tap(int id) {
        boxStream.findViewById(id).performClick();
        // Runs whatever the click posted to the main looper, so state can be checked right after.
        advance(0);
    }

    private Notification notification() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Constants.PLAYBACK_STATUS_NOTIFICATION_ID);
    }

    private void deliver(PendingIntent intent) {
        // Robolectric does not deliver PendingIntents to the service, so the intent saved in one
        // is handed to startCommand directly.
        host.serviceController.withIntent(shadowOf(intent).getSavedIntent()).startCommand(0, 1);
        advance(0);
    }

    @Test
    public void tappedTrackPlaysThatFolderFromThere() throws Exception {
        boxStream = host.start();
        play(boxStream, "b.mp3");

        assertEquals("b.mp3", title());
        assertTrue(player().isPlaying());
        assertEquals(View.VISIBLE, boxStream.findViewById(R.id.controls_container).getVisibility());
        // The playlist holds only the audio files of the folder where the track was tapped,
        // without notes.txt or Rock, and starts at the tapped track.
        assertEquals(asList("/a.mp3", "/b.mp3", "/c.mp3"), RulesTest.paths(playlist(host.service())));
        assertEquals("/b.mp3", playlist(host.service()).getCurrent().getPath());

        click(boxStream, "b.mp3");
        play(boxStream, "A.mp3");
        // Tapping the playing track again and then another one leaves players being prepared; the
        // test waits until the collection of them is empty.
        Collection<?> preparing = (Collection<?>) AppHost.read(host.service(), "m_tempMpReferences");
        AppHost.waitFor(preparing::isEmpty);
    }

    @Test
    public void controlsPauseResumeSkipSeekLoopAndShuffle() throws Exception {
        boxStream = host.start();
        play(boxStream, "b.mp3");

        tap(R.id.play_btn);
        assertEquals(BoxStreamModel.PlaybackState.PAUSED, state());
        tap(R.id.play_btn);
        assertEquals(BoxStreamModel.PlaybackState.PLAYING, state());

        tap(R.id.skip_next_btn);
        assertEquals("c.mp3", title());
        // c.mp3 is the last track, so the next button is hidden; going back shows it again.
        assertEquals(View.INVISIBLE, boxStream.findViewById(R.id.skip_next_btn).getVisibility());
        // Skipping prepares a new player, so the test waits until it plays before the next tap.
        AppHost.waitFor(() -> player() != null && player().isPlaying());
        tap(R.id.skip_prev_btn);
        assertEquals("b.mp3", title());
        assertEquals(View.VISIBLE, boxStream.findViewById(R.id.skip_next_btn).getVisibility());
        AppHost.waitFor(() -> player() != null && player().isPlaying());

        SeekBar seekBar = boxStream.findViewById(R.id.seek_bar);
        // Progress 50 out of a maximum of 100 lands at 50000 of 100000 ms, the middle of the
        // track, once tracking stops.
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        advance(0);
        assertEquals(DURATION / 2, player().getCurrentPosition());

        tap(R.id.loop_btn);
        assertTrue(host.service().getModel().isLooping());
        ImageButton loop = boxStream.findViewById(R.id.loop_btn);
        // Looping is shown by a green color filter on the loop button.
        assertEquals(Color.GREEN, ((PorterDuffColorFilter) loop.getColorFilter()).getColor());

        tap(R.id.shuffle_btn);
        assertTrue(host.service().getModel().isShuffling());
        // Shuffling hides the previous button but keeps the current track.
        assertEquals(View.INVISIBLE, boxStream.findViewById(R.id.skip_prev_btn).getVisibility());
        assertEquals("/b.mp3", playlist(host.service()).getCurrent().getPath());

        // Clicking a folder while a track plays still opens it.
        click(boxStream, "Rock");
        AppHost.waitFor(() -> AppHost.rows(boxStream).contains("x.mp3"));
    }

    @Test
    public void nextTrackWhoseSourceFailedIsPreparedAgainWhenSkippedTo() throws Exception {
        // Setting c.mp3 as the source throws, so the next track fails to prepare ahead of time.
        ShadowMediaPlayer.addException(DataSource.toDataSource(link(new File(root, "c.mp3"))), new IOException("unreachable"));
        boxStream = host.start();
        play(boxStream, "b.mp3");
        Playlist.PlaylistElement next = playlist(host.service()).getNext();
        // The failed next track has a link but is back in INIT, not PREPARED.
        AppHost.waitFor(() -> next.getMediaLink() != null && next.getState() == Playlist.PlaylistElement.State.INIT);

        ShadowMediaPlayer.resetStaticState();
        // resetStaticState also clears the duration provider, so it is set again before the retry.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        tap(R.id.skip_next_btn);
        AppHost.waitFor(() -> player() != null && player().isPlaying());
        assertEquals("c.mp3", title());
    }

    @Test
    public void endOfTrackGoesToTheNextPreparedOneLoopsAndStopsAfterTheLast() throws Exception {
        boxStream = host.start();
        BackgroundPlayerService service = play(boxStream, "b.mp3");
        Playlist playlist = playlist(service);
        // Waits until the next track is prepared ahead, so its player exists before b ends.
        AppHost.waitFor(() -> playlist.getNext().getState() == Playlist.PlaylistElement.State.PREPARED);
        MediaPlayer next = playlist.getNext().getMediaPlayer();

        advance(DURATION);
        assertEquals("c.mp3", title());
        // The end of b switches to c using the very player prepared ahead, not a new one.
        assertSame(next, player());

        service.resume();
        service.loop(true);
        // With looping on, the end of the last track starts it again instead of stopping.
        advance(DURATION);
        assertEquals("c.mp3", title());
        assertTrue(player().isPlaying());

        service.loop(false);
        advance(DURATION);
        // With looping off, the end of the last track pauses and stays on it.
        assertEquals(BoxStreamModel.PlaybackState.PAUSED, state());
        assertEquals("c.mp3", title());
    }

    @Test
    public void metadataFillsRowsTitleBarNotificationAndTheBroadcast() throws Exception {
        addMetadata("A.mp3", "Alpha", "Ann");
        boxStream = host.start();
        // Metadata is read in the background and stored under the file's lower-case path, so the
        // test waits for it before looking at rows.
        AppHost.waitFor(() -> host.service().getModel().getMetadata("/a.mp3") != null);

        View row = boxStream.getListAdapter().getView(row(boxStream, "A.mp3"), null, boxStream.getListView());
        assertEquals("Alpha", ((TextView) row.findViewById(R.id.list_item_title)).getText().toString());
        TextView artist = row.findViewById(R.id.list_item_artist);
        // The artist line is visible only because the file has an artist.
        assertEquals(View.VISIBLE, artist.getVisibility());
        assertEquals("Ann", artist.getText().toString());

        play(boxStream, "A.mp3");
        assertEquals("Alpha", title());
        assertEquals("Alpha", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann", notification().extras.getString(Notification.EXTRA_TEXT));

        Intent broadcast = null;
        // Keeps the last metadata-changed broadcast sent, which must describe the track now
        // playing.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().equals("com.android.music.metachanged"))
                broadcast = intent;
        }
        assertEquals("Alpha", broadcast.getStringExtra("track"));
        assertEquals("Ann", broadcast.getStringExtra("artist"));
    }

    @Test
    public void notificationShowsTheTrackAndItsActionsDriveTheService() throws Exception {
        boxStream = host.start();
        play(boxStream, "b.mp3");
        Notification notification = notification();
        assertEquals("b.mp3", notification.extras.getString(Notification.EXTRA_TITLE));
        // The three actions are, in order, previous, play/pause and next.
        assertEquals("Previous Pause Next", notification.actions[0].title + " " + notification.actions[1].title
                + " " + notification.actions[2].title);

        deliver(notification.actions[1].actionIntent);
        assertEquals(BoxStreamModel.PlaybackState.PAUSED, state());
        // The middle action's label follows the state, so after pausing it reads Play.
        assertEquals("Play", notification().actions[1].title);
        deliver(notification().actions[1].actionIntent);
        assertEquals(BoxStreamModel.PlaybackState.PLAYING, state());
        deliver(notification().actions[2].actionIntent);
        assertEquals("c.mp3", title());
        deliver(notification().actions[0].actionIntent);
        assertEquals("b.mp3", title());

        // Dismissing the notification pauses playback.
        deliver(notification().deleteIntent);
        assertEquals(BoxStreamModel.PlaybackState.PAUSED, state());
    }

    private static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    private void key(RemoteControlReceiver receiver, int code) throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        receiver.onReceive(host.app, intent);
        advance(0);
        // Sleeping 250 ms after each key leaves the next one outside the 200 ms window in which
        // repeated keys are ignored.
        sleep(250);
    }

    @Test
    public void mediaKeysAreDebouncedAndDriveTheService() throws Exception {
        boxStream = host.start();
        BackgroundPlayerService service = play(boxStream, "b.mp3");
        // The receiver reaches the service through peekService, which here returns a binder of the
        // test's service because nothing binds it in Robolectric.
        IBinder binder = service.new BackgroundPlayerBinder();
        // The time of the last key is static and would carry over from another test, so it is
        // reset to let the first key through.
        AppHost.setStatic(RemoteControlReceiver.class, "lastEventTime", 0L);
        RemoteControlReceiver receiver = new RemoteControlReceiver() {
            @Override
            public IBinder peekService(Context context, Intent intent) {
                return binder;
            }
        };

        // Sent without the sleep of key, so the play/pause that follows arrives within the window
        // and is ignored.
        receiver.onReceive(host.app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        assertEquals(BoxStreamModel.PlaybackState.PAUSED, state());
        key(receiver, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("a repeat within 200 ms is ignored", BoxStreamModel.PlaybackState.PAUSED, state());
        key(receiver, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(BoxStreamModel.PlaybackState.PLAYING, state());
        key(receiver, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("c.mp3", title());
        key(receiver, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("b.mp3", title());
        AppHost.waitFor(() -> player() != null && player().isPlaying());
        key(receiver, KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(BoxStreamModel.PlaybackState.PAUSED, state());
    }

    @Test
    public void mediaSessionPlaysPausesSkipsAndADoubleClickSkips() throws Exception {
        boxStream = host.start();
        BackgroundPlayerService service = play(boxStream, "b.mp3");
        // The callback is taken from a private field of the service and called directly.
        MediaSession.Callback callback = (MediaSession.Callback) AppHost.read(service, "m_mediaSessionCallback");

        callback.onPause();
        assertEquals(BoxStreamModel.PlaybackState.PAUSED, state());
        // Waiting 600 ms keeps this play apart from the pause, so it resumes instead of counting
        // as a double click.
        sleep(600);
        callback.onPlay();
        assertEquals(BoxStreamModel.PlaybackState.PLAYING, state());
        callback.onSkipToNext();
        assertEquals("c.mp3", title());
        callback.onSkipToPrevious();
        assertEquals("b.mp3", title());

        sleep(600);
        callback.onPause();
        // A pause and a play in quick succession count as a double click and skip to the next
        // track.
        callback.onPlay();
        assertEquals("c.mp3", title());
    }

    @Test
    public void audioFocusDucksPausesAndResumesAndUnpluggingPauses() throws Exception {
        boxStream = host.start();
        play(boxStream, "b.mp3");
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the player's volume to 0.2; regaining focus restores 1.0.
        assertEquals(0.2f, shadowOf(player()).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(player()).getLeftVolume(), 0);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A transient loss pauses, and regaining focus resumes playback.
        assertEquals(BoxStreamModel.PlaybackState.PAUSED, state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(BoxStreamModel.PlaybackState.PLAYING, state());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Unplugging during a transient loss cancels the pending resume, so regaining focus leaves
        // playback paused.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        advance(0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(BoxStreamModel.PlaybackState.PAUSED, state());
        assertFalse(player().isPlaying());
    }
}
