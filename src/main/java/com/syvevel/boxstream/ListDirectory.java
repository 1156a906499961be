/*
 * Lists a Dropbox folder in the background and installs the result as the list screen's adapter.
 * doInBackground fetches every page of the listing, following the cursor while more results exist,
 * and sorts entries by case-insensitive name. onPostExecute then swaps adapters, moving the
 * model's view registration from the old adapter to the new one. On failure it shows the error
 * message and installs an empty adapter.
 */
package com.syvevel.boxstream;

import android.app.ListActivity;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

public class ListDirectory extends AsyncTaskWithProgress<Void> {
    @NotNull protected final DbxClientV2 m_api;
    @NotNull protected final String        m_path;
    @NotNull private final ListActivity  m_listActivity;
    @NotNull private final BoxStreamModel m_model;
    protected String      m_errorMsg;
    private List<Metadata> m_metadata;

    public ListDirectory(@NotNull DbxClientV2 api, @NotNull String dropboxPath, @NotNull ListActivity listActivity, @NotNull BoxStreamModel model) {
        // The progress label uses only the last path component.
        super(listActivity, "Listing directory " + new File(dropboxPath).getName(), Constants.TASK_LIST_DIR_PRIO);
        m_api           = api;
        m_path          = dropboxPath;
        m_listActivity  = listActivity;
        m_model         = model;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        Log.d(Constants.TAG, "Directory listing task finished");

        if (!result) {
            // doInBackground sets m_errorMsg before returning false.
            Assert.assertNotNull(m_errorMsg);
            showToast(m_errorMsg);
            setNewAdapter(new ArrayList<Metadata>());

        } else if (m_metadata == null) {
            // Reached only if the background step returned true without storing entries; the
            // message is set but not shown.
            m_errorMsg = "File or empty directory";
            setNewAdapter(new ArrayList<Metadata>());

        } else {
            setNewAdapter(m_metadata);
        }
    }

    private void setNewAdapter(List<Metadata> contents) {
        DropboxEntriesAdapter listAdapter = (DropboxEntriesAdapter) m_listActivity.getListAdapter();
        if (listAdapter != null) {
            // The old adapter is unregistered first so the model stops updating a list that is no
            // longer shown.
            m_model.unregisterView(listAdapter);
        }

        // File.getParent returns null for "/", so the root gets no ".." row; "/Music" has parent
        // "/" and gets one.
        String parentDir = new File(m_path).getParent();

        DropboxEntriesAdapter adapter = new DropboxEntriesAdapter(m_context, contents, parentDir != null);
        m_model.registerView(adapter);
        m_listActivity.setListAdapter(adapter);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Log.d(Constants.TAG, "Listing folder " + m_path);
            Assert.assertNotNull(m_path);
            // The API names the root with an empty string, so "/" is mapped to "".
            ListFolderResult result = m_api.files().listFolder(m_path.equals("/")? "" : m_path);
            m_metadata = result.getEntries();
            // Each later page, fetched with the previous page's cursor, is appended to the first
            // page's list.
            while (result.getHasMore()) {
                result = m_api.files().listFolderContinue(result.getCursor());
                m_metadata.addAll(result.getEntries());
            }

            Collections.sort(m_metadata, new Comparator<Metadata>() {
                @Override
                public int compare(Metadata lhs, Metadata rhs) {
                    // Lower-casing both names puts "alpha" before "Beta"; folders and files are
                    // sorted together.
                    return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                }
            });

            return true;
        } catch (DbxException e) {
            Log.e(Constants.TAG, e.getMessage());
            m_errorMsg = e.getMessage();
        } catch (Exception e) {
            // Any exception is caught so the task reports false with its message instead of ending
            // the task abnormally.
            Log.e(Constants.TAG, e.getMessage());
            m_errorMsg = e.getMessage();
        }
        return false;
    }
}
