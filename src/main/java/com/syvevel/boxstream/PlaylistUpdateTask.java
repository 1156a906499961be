/*
 * Obtains a streaming link for one Dropbox path off the UI thread and passes it to the player
 * service. doInBackground calls Utils.getMediaLink and turns any Dropbox error into a false
 * result. onPostExecute then reports completion to the optional task manager and either shows a
 * long toast naming the path or hands the path and link to the service's updateElement.
 */
package com.syvevel.boxstream;

import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.v2.DbxClientV2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asynchronous task used to update the playlist.
 * This involves retrieving a link to the media resource in Dropbox and passing it to the
 * media service, which uses it to stream the media.
 */
public class PlaylistUpdateTask extends AsyncTaskWithPriority<Void, Long, Boolean> {

    public PlaylistUpdateTask(@NotNull BackgroundPlayerService mediaService,
                              @NotNull DbxClientV2 api,
                              @NotNull String path,
                              @Nullable TaskManager taskManager){
        super(Constants.TASK_PLAYLIST_UPDATE_PRIO);
        m_api = api;
        m_path = path;
        m_mediaService = mediaService;
        m_taskManager = taskManager;
    }

    @Override
    protected Boolean doInBackground(Void... params){
        try {
            // NetworkIOException is a DbxException subtype, so it must be caught first; both cases
            // give the same false result.
            m_dropboxLink = Utils.getMediaLink(m_api, m_path);
        } catch (NetworkIOException e) {
            return false;
        } catch (DbxException e) {
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean success){
        super.onPostExecute(success);
        Log.v("BoxStream", "PlaylistUpdate task finished.");

        if (m_taskManager != null) {
            // Reported before the outcome is handled, so failed tasks are counted as finished too.
            m_taskManager.taskFinished(this);
        }

        if (!success){
            showToast("Failed obtaining link to " + m_path);
        }
        else {
            // Runs on the UI thread, so the service receives the link there.
            m_mediaService.updateElement(m_path, m_dropboxLink);
        }
    }

    private void showToast(String msg) {
        Toast error = Toast.makeText(m_mediaService, msg, Toast.LENGTH_LONG);
        error.show();
    }

    /**
     * m_dropboxLink is set only when doInBackground succeeds.
     */
    private String m_path, m_dropboxLink;
    @NotNull private final DbxClientV2 m_api;
    @NotNull private final BackgroundPlayerService m_mediaService;
    @Nullable private TaskManager m_taskManager;
}
