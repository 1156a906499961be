/*
 * Tracks background tasks in two lists so they can be cancelled in bulk: directory tasks when the
 * current directory changes, and playlist tasks when the playlist is invalidated. Directory tasks
 * are guarded by the manager's own monitor and playlist tasks by their list's monitor.
 * taskFinished holds both and removes a finished task from whichever list contains it.
 */
package com.syvevel.boxstream;

import android.util.Log;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TaskManager {
    @NotNull
    private final ArrayList<AsyncTaskWithPriority> m_dirSpecificTasks = new ArrayList<>();
    @NotNull
    private final ArrayList<AsyncTaskWithPriority> m_playlistSpecificTasks = new ArrayList<>();
    @Nullable
    private String m_currentDir;

    public void addDirSpecificTask(@NotNull AsyncTaskWithPriority task) {
        synchronized (this) {
            m_dirSpecificTasks.add(task);
        }
    }

    public void directoryChanged(@NotNull String currentDir) {

        synchronized (this) {
            // The first call, with no directory recorded yet, still cancels any directory tasks
            // already added; repeating the same directory keeps them running.
            if (m_currentDir == null || !m_currentDir.equals(currentDir)) {
                cancelDirSpecificTasks();
                m_currentDir = currentDir;
            }
        }
    }

    public void addPlaylistSpecificTask(@NotNull AsyncTaskWithPriority task) {
        synchronized(m_playlistSpecificTasks) {
            m_playlistSpecificTasks.add(task);
        }
    }

    // Playlist has been changed. Any running tasks must be cancelled.
    public void invalidatePlaylist() {
        Log.d("BoxStream", "Cancelling playlist specific tasks...");
        synchronized (m_playlistSpecificTasks) {
            for (AsyncTaskWithPriority task : m_playlistSpecificTasks) {
                task.cancel(true);
            }
            // Clearing after cancelling means a cancelled task that later reports through
            // taskFinished is found in neither list and only logs a warning.
            m_playlistSpecificTasks.clear();
        }
    }

    public synchronized void taskFinished(AsyncTaskWithPriority task) {
        synchronized (m_playlistSpecificTasks) {
            if (m_dirSpecificTasks.contains(task)) {
                Log.v("BoxStream", "Removing directory specific task from list");
                m_dirSpecificTasks.remove(task);
            } else if (m_playlistSpecificTasks.contains(task)) {
                Log.v("BoxStream", "Removing playlist specific task from list");
                m_playlistSpecificTasks.remove(task);
            } else {
                Log.w("BoxStream", "Couldn't find task in list");
            }
        }
    }

    /**
     * Has no lock of its own; directoryChanged calls it while holding the manager's monitor.
     */
    private void cancelDirSpecificTasks() {
        Log.d("BoxStream", "Cancelling directory specific tasks...");
        for (AsyncTaskWithPriority task : m_dirSpecificTasks) {
            task.cancel(true);
        }
        m_dirSpecificTasks.clear();
    }
}
