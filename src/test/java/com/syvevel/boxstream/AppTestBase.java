/*
 * Gives every test a fresh Dropbox folder on disk with five files, one of them inside the Rock
 * folder, and a new AppHost serving it. Robolectric's media shadows are configured so that every
 * source reports a 100000 ms track and prepares at once. The helpers turn names into list rows and
 * clicks, wait for playback, read the service's private playlist and move the main looper's clock
 * forward.
 */
package com.syvevel.boxstream;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A Dropbox folder on disk (Rock/, A.mp3, b.mp3, c.mp3, notes.txt, Rock/x.mp3), the app started
 * on it through AppHost, and Robolectric's media shadows answering for the local links.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Track length in milliseconds that every media source reports; tests advance by it to reach
     * the end of a track.
     */
    static final int DURATION = 100000;

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    File root;
    AppHost host;

    @Before
    public void createDropbox() throws IOException {
        root = folder.getRoot();
        // Each file's content is its own name, and mkdirs creates the Rock folder before x.mp3 is
        // written into it.
        for (String name : new String[] {"Rock/x.mp3", "b.mp3", "A.mp3", "c.mp3", "notes.txt"}) {
            File file = new File(root, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), name.getBytes());
        }
        // MediaInfo's second argument is the preparation delay, so with 0 a prepare completes in
        // the same main-looper pass.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Created after the folder exists, because the local server is built over this root.
        host = new AppHost(root);
    }

    @After
    public void stopService() {
        host.stop();
    }

    /**
     * Files are addressed by their file: URI, and metadata or failures registered with the shadows
     * take effect only when this key equals the source the player is given.
     */
    static String link(File file) {
        return file.toURI().toString();
    }

    void addMetadata(String name, String title, String artist) {
        DataSource source = DataSource.toDataSource(link(new File(root, name)));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
    }

    static int row(BoxStream boxStream, String name) {
        int position = AppHost.rows(boxStream).indexOf(name);
        // Fails with the name instead of returning -1, which would click the wrong row.
        if (position < 0)
            throw new AssertionError("No row " + name);
        return position;
    }

    static void click(BoxStream boxStream, String name) {
        ListView list = boxStream.getListView();
        int position = row(boxStream, name);
        // Uses the position as the row id as well; no row view is passed.
        list.performItemClick(null, position, position);
    }

    /** Taps a track and waits until it plays. */
    BackgroundPlayerService play(BoxStream boxStream, String name) {
        click(boxStream, name);
        BackgroundPlayerService service = host.service();
        AppHost.waitFor(() -> service.getModel().getPlaybackState() == BoxStreamModel.PlaybackState.PLAYING);
        return service;
    }

    static Playlist playlist(BackgroundPlayerService service) {
        return (Playlist) AppHost.read(service, "m_playlist");
    }

    static void advance(long millis) {
        // Runs every main-looper task due within the given time while moving the clock forward; 0
        // runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
