/*
 * Checks under Robolectric that playlist navigation stops at both ends, that shuffling puts the
 * current track first and unshuffling finds it again by path, that the background executor starts
 * waiting tasks by priority, and that the task manager cancels only the group a directory or
 * playlist change touches. Recorder is the common probe: it logs its start, blocks on a latch,
 * then logs interruption, completion or cancellation, so each test reads the order of events from
 * one list. The last test drives the model and task manager from two threads at once.
 */
package com.syvevel.boxstream;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist, task manager and priority task rules that playback and browsing rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Builds a playlist in the given order, passing true to add only for the path equal to
     * current, which is how the tests choose the starting track.
     */
    private static Playlist playlist(String current, String... paths) {
        Playlist playlist = new Playlist();
        for (String path : paths)
            playlist.add(new Playlist.PlaylistElement(path), path.equals(current));
        return playlist;
    }

    /**
     * Lists the paths in iteration order, so tests can compare order after shuffling.
     */
    static List<String> paths(Playlist playlist) {
        List<String> paths = new ArrayList<>();
        for (Playlist.PlaylistElement element : playlist)
            paths.add(element.getPath());
        return paths;
    }

    @Test
    public void playlistStopsAtItsEnds() {
        // With /b current as the last of two tracks, there is no next but there is a previous;
        // skipNext gives null rather than wrapping, skipPrev moves to /a, a second skipPrev gives
        // null, and getNext from /a returns /b.
        Playlist playlist = playlist("/b", "/a", "/b");
        assertTrue(playlist.hasPrev());
        assertFalse(playlist.hasNext());
        assertNull(playlist.skipNext());
        assertEquals("/a", playlist.skipPrev().getPath());
        assertNull(playlist.skipPrev());
        assertFalse(playlist.hasPrev());
        assertEquals("/b", playlist.getNext().getPath());
        assertFalse(new Playlist().hasNext());
    }

    @Test
    public void shufflePutsTheCurrentTrackFirstAndTurningItOffFindsItByPath() {
        Playlist playlist = playlist("/c", "/a", "/b", "/c", "/d", "/e");
        // After shuffle(true) the current track /c must come first, so nothing is before it;
        // sorting the shuffled paths shows no track was lost or repeated.
        playlist.shuffle(true);
        assertEquals("/c", playlist.getCurrent().getPath());
        assertFalse(playlist.hasPrev());
        List<String> shuffled = new ArrayList<>(paths(playlist));
        Collections.sort(shuffled);
        assertEquals(asList("/a", "/b", "/c", "/d", "/e"), shuffled);

        // One step on makes another track current, so turning shuffle off must find that track by
        // path in the restored original order.
        playlist.skipNext();
        String current = playlist.getCurrent().getPath();
        playlist.shuffle(false);
        assertEquals(asList("/a", "/b", "/c", "/d", "/e"), paths(playlist));
        assertEquals(current, playlist.getCurrent().getPath());

        // Shuffling an empty playlist must not create a current element.
        Playlist empty = new Playlist();
        empty.shuffle(true);
        assertNull(empty.getCurrent());
    }

    /**
     * doInBackground logs its name as soon as it starts, then holds its worker until release is
     * counted down, which lets tests keep worker threads busy; several Recorders share one log.
     */
    private static class Recorder extends AsyncTaskWithPriority<Void, Void, Boolean> {
        final List<String> log;
        final String name;
        final CountDownLatch release;

        Recorder(List<String> log, String name, int priority, CountDownLatch release) {
            super(priority);
            this.log = log;
            this.name = name;
            this.release = release;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            synchronized (log) {
                log.add(name);
            }
            try {
                release.await();
            } catch (InterruptedException e) {
                synchronized (log) {
                    log.add(name + " interrupted");
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            log.add(name + " done");
        }

        @Override
        protected void onCancelled() {
            log.add(name + " cancelled");
        }
    }

    @Test
    public void tasksWaitInPriorityOrderAndACancelledTaskGetsOnCancelled() throws Exception {
        Executor executor = new BackgroundPlayerService().getExecutor();
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch hold = new CountDownLatch(1);
        // Already at zero, so tasks waiting on go finish at once.
        CountDownLatch go = new CountDownLatch(0);
        Recorder busy = new Recorder(log, "busy", 0, hold);
        busy.executeOnExecutor(executor);
        new Recorder(log, "monitor", Constants.TASK_POS_MON_PRIO, hold).executeOnExecutor(executor);
        // Both tasks logging their start shows that two workers are now held by hold.
        AppHost.waitFor(() -> log.size() == 2);

        Recorder queued = new Recorder(log, "queued", 0, go);
        queued.executeOnExecutor(executor);
        new Recorder(log, "metadata", Constants.TASK_METADATA_PRIO, go).executeOnExecutor(executor);
        new Recorder(log, "listing", Constants.TASK_LIST_DIR_PRIO, go).executeOnExecutor(executor);
        new Recorder(log, "playlist", Constants.TASK_PLAYLIST_UPDATE_PRIO, go).executeOnExecutor(executor);
        // queued is cancelled before it can start, so it must report onCancelled and never log its
        // name; cancelling busy interrupts it and frees its worker for the waiting tasks.
        queued.cancel(true);
        busy.cancel(true);
        AppHost.waitFor(() -> log.contains("metadata done") && log.contains("listing done")
                && log.contains("playlist done") && log.contains("queued cancelled") && log.contains("busy cancelled"));
        // Released only after the wait above, because freeing monitor earlier would give the
        // waiting tasks a second worker and their start order would no longer show priority.
        hold.countDown();

        List<String> started = new ArrayList<>(log);
        // Keeping only start entries, the expected list says playlist updates start before
        // listings and listings before metadata, and the cancelled queued task never starts.
        started.retainAll(asList("playlist", "listing", "metadata", "queued"));
        assertEquals(asList("playlist", "listing", "metadata"), started);
        assertTrue(log.contains("busy interrupted"));
        assertFalse(log.contains("busy done") || log.contains("queued done") || log.contains("monitor interrupted"));
    }

    @Test
    public void taskManagerCancelsOnANewDirectoryOrPlaylistOnly() {
        // These tasks are never executed; cancellation is checked on tasks that are only
        // registered.
        CountDownLatch never = new CountDownLatch(1);
        List<String> log = new ArrayList<>();
        TaskManager manager = new TaskManager();
        manager.directoryChanged("/a");
        Recorder listing = new Recorder(log, "listing", 5, never);
        manager.addDirSpecificTask(listing);
        Recorder link = new Recorder(log, "link", 10, never);
        manager.addPlaylistSpecificTask(link);

        manager.directoryChanged("/a");
        assertFalse(listing.isCancelled());
        manager.directoryChanged("/b");
        assertTrue(listing.isCancelled());
        assertFalse(link.isCancelled());

        manager.invalidatePlaylist();
        assertTrue(link.isCancelled());
    }

    @Test
    public void modelAndTaskManagerKeepTheirListsWhileAnotherThreadChangesThem() throws Exception {
        BoxStreamModel model = new BoxStreamModel();
        // equals compares identity, so the proxy equals only itself; every other call returns
        // null, which throws NullPointerException for any method with a primitive return type.
        BoxStreamView view = (BoxStreamView) Proxy.newProxyInstance(BoxStreamView.class.getClassLoader(),
                new Class<?>[] {BoxStreamView.class}, (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : null);
        TaskManager manager = new TaskManager();
        CountDownLatch never = new CountDownLatch(1);
        Recorder mine = new Recorder(new ArrayList<>(), "mine", 0, never);
        Recorder other = new Recorder(new ArrayList<>(), "other", 0, never);
        AtomicBoolean done = new AtomicBoolean();
        // Registers and unregisters the view and adds and finishes other in a loop, racing the
        // main thread's updates and its own task until done is set.
        Thread thread = new Thread(() -> {
            while (!done.get()) {
                model.registerView(view);
                model.unregisterView(view);
                manager.addPlaylistSpecificTask(other);
                manager.taskFinished(other);
            }
        });
        thread.start();
        try {
            for (int i = 0; i < 100000; ++i) {
                model.updateLooping(true);
                model.updateShuffling(true);
                model.updateMetadata("/a", null);
                model.updateHasNext(true);
                model.updateHasPrev(true);
                manager.addPlaylistSpecificTask(mine);
                manager.taskFinished(mine);
            }
        } finally {
            done.set(true);
            thread.join();
        }
        // Each task was finished after being added, so invalidating the playlist must find neither
        // of them.
        manager.invalidatePlaylist();
        assertFalse(mine.isCancelled() || other.isCancelled());
    }
}
