/*
 * Fetches the tags and embedded cover art of one Dropbox audio entry and hands them to the model.
 * The constructor registers the task with the optional task manager. doInBackground skips folders
 * and non-audio names, then asks Dropbox for a temporary link and records it in the model at once.
 * It then reads tags from that link with MediaMetadataRetriever into a MediaMetadata, keeping any
 * failure as a message in m_errorMsg instead of throwing. onPostExecute reports completion, shows
 * the stored error on failure, and on success stores the metadata under the same key used for the
 * link.
 */
package com.syvevel.boxstream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetTemporaryLinkResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.IOException;
import java.util.HashMap;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asynchronous task used to retrieve metadata of media files and album art.
 * A single task instance is responsible for fetching metadata of a single media resource.
 * The retrieved metadata is stored in the model.
 */
public class MetadataRetrievalTask extends AsyncTaskWithPriority<Void,Long,Boolean>{

    /**
     * Used only to show error toasts from the UI thread.
     */
    @NotNull
    private final Context m_context;
    @NotNull protected final DbxClientV2 m_api;
    /**
     * The entry this task covers; it may be a folder or a non-audio file, and both are filtered
     * out in doInBackground.
     */
    @NotNull protected final Metadata m_entry;
    @NotNull private final BoxStreamModel m_model;
    @Nullable
    private final TaskManager m_taskManager;

    public MetadataRetrievalTask(@NotNull Context context,
                                 @NotNull DbxClientV2 api,
                                 @NotNull Metadata entry,
                                 @NotNull BoxStreamModel model,
                                 @Nullable TaskManager taskManager){
        super(Constants.TASK_METADATA_PRIO);

        m_context = context;
        m_api = api;
        m_entry = entry;
        m_model = model;
        m_taskManager = taskManager;

        m_metadata = null;
        m_errorMsg = null;

        // Registration happens before the task is executed, so the manager holds it even before it
        // starts running.
        if (m_taskManager != null){
            m_taskManager.addDirSpecificTask(this);
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // A task cancelled before it starts returns false without any network call and without
        // creating a retriever.
        if (isCancelled()){
            return false;
        }

        Log.v("BoxStream", "Retrieving media metadata...");

        // Created outside the try so the finally block can release it on every exit from the try,
        // including the early returns for folders and non-audio names.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            if (m_entry instanceof FolderMetadata){
                return false;
            }

            // The check uses only the entry name, so an audio file with an unexpected extension is
            // skipped here.
            if (!Utils.isAudioFile(m_entry.getName())) {
                // The entry is not a supported audio file, ignore it.
                return false;
            }

            Log.v("BoxStream", "Retrieving metadata for track");

            // Key rule: lowercased path, or the bare name when there is no path; onPostExecute
            // repeats the same rule so the link and the metadata land under one key.
            String itemKey = m_entry.getPathLower();
            if (itemKey == null){
                itemKey = m_entry.getName();
            }
            Assert.assertNotNull(itemKey);

            // The link is stored in the model before any tag is read, so it is kept even if tag
            // reading later fails.
            GetTemporaryLinkResult dbLink = m_api.files().getTemporaryLink(itemKey);
            m_model.storeMediaLink(itemKey, dbLink.getLink());

            // An empty header map, so no extra HTTP headers go with the request.
            HashMap<String, String> headers = new HashMap<>();
            retriever.setDataSource(dbLink.getLink(), headers);

            MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

            metadataBuilder.putString(
                    MediaMetadata.METADATA_KEY_ARTIST,
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));

            metadataBuilder.putString(
                    MediaMetadata.METADATA_KEY_ALBUM,
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));

            metadataBuilder.putString(
                    MediaMetadata.METADATA_KEY_ALBUM_ARTIST,
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST));

            // Set the title:
            // The title from the metadata is used both as display title and as title.
            String track = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // One tag feeds both keys; when the file has no title tag, both are stored as null.
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, track);
            metadataBuilder.putString(
                    MediaMetadata.METADATA_KEY_TITLE,
                    track);

            metadataBuilder.putString(
                    MediaMetadata.METADATA_KEY_GENRE,
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));

            // The duration arrives as a decimal string of milliseconds, e.g. "215000" becomes
            // 215000. A malformed value throws NumberFormatException, which the RuntimeException
            // handler turns into a failed task.
            String sduration = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (sduration != null) {
                long duration = Long.decode(sduration);
                metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
            }

            // Art is optional; a decode failure is only logged, so the other tags still succeed.
            byte[] data = retriever.getEmbeddedPicture();
            if (data != null) {
                try {
                    Bitmap cover = BitmapFactory.decodeByteArray(data, 0, data.length);
                    metadataBuilder.putBitmap(
                            MediaMetadata.METADATA_KEY_ALBUM_ART,
                            cover);
                }
                catch(Exception e){
                    Log.e("BoxStream", e.getMessage());
                }
            }

            // Set only on this path, which is why onPostExecute can assert it is non-null whenever
            // the result is true.
            m_metadata = metadataBuilder.build();

            return true;
        }
        catch(DbxException e){
            // Kept for onPostExecute, which shows it as a toast on the UI thread.
            m_errorMsg = e.getMessage();
        }
        catch (RuntimeException e){
            // Log.wtf marks unexpected runtime failures, such as a malformed duration string.
            Log.wtf("BoxStream", e);
            m_errorMsg = e.getMessage();
        }
        catch (Exception e){
            m_errorMsg = e.getMessage();
        }
        finally {
            try {
                // Runs on every path out of the try, including the early returns and caught
                // exceptions.
                retriever.release();
            }
            catch (IOException e) {
                Log.e("BoxStream", e.getMessage());
            }
        }

        // Reached only after one of the catch blocks has run.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success){
        super.onPostExecute(success);

        Log.v("BoxStream", "Media metadata retrieval finished");

        if (m_taskManager != null){
            // Reported before the result is checked, so the manager hears about failed tasks too.
            m_taskManager.taskFinished(this);
        }

        if (!success){
            // A null or empty message gives no toast, so a failure with no message stays silent.
            if (m_errorMsg != null && !m_errorMsg.isEmpty()) {
                showToast(m_errorMsg);
            }

            return;
        }

        Assert.assertNotNull(m_metadata);

        // Store the metadata in the model.
        String path = m_entry.getPathLower();
        if (path == null) {
            path = m_entry.getName();
        }

        Assert.assertNotNull(path);

        // The key matches the one used for storeMediaLink in doInBackground.
        m_model.updateMetadata(path, m_metadata);
    }

    // Inform the user about an error
    protected void showToast(String msg) {
        Toast error = Toast.makeText(m_context, msg, Toast.LENGTH_SHORT);
        error.show();
    }

    @Override
    protected void onCancelled() {
        Log.d("BoxStream", "Metadata retrieval task cancelled.");
        super.onCancelled();
    }

    /**
     * Message of the last caught exception; null when no exception was caught or it carried no
     * message.
     */
    protected String m_errorMsg;
    @Nullable
    protected MediaMetadata m_metadata;
}
