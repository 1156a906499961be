/*
 * Main list screen that browses Dropbox folders or a starred-tracks list, and drives playback
 * through a bound background service. The static Dropbox client must be set before the activity
 * resumes. Each resume inflates the layout, then either binds to the service or refreshes from its
 * model if already bound. The service's model pushes playback state into this activity and into
 * the current list adapter, both registered as views. Folder listings and per-row metadata fetches
 * run on the service executor and are added to the task manager, which is told of every directory
 * change. The current directory is read from default preferences on create and stored through
 * Utils on each change.
 */
package com.syvevel.boxstream;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import junit.framework.Assert;

import org.codechimp.apprater.AppRater;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BoxStream extends ListActivity implements BoxStreamView, AbsListView.OnScrollListener, View.OnCreateContextMenuListener {

    public static final String TAG = "BoxStream";
    
    /**
     * Shared by all instances and set from outside through setDropboxApi; onResume finishes the
     * activity while it is still null.
     */
    private static DbxClientV2 m_api = null;

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected; most
     * handlers below assert it is set.
     */
    private @Nullable BackgroundPlayerService m_mediaService = null;
    private @Nullable ServiceConnection serviceConnection = null;
    private @NotNull TaskManager m_taskManager;

    /**
     * Dropbox path of the listed folder, starting at the value saved under CurrentDir, or "/" when
     * nothing is saved.
     */
    private String m_currentDir;

    // Context menu related
    // TODO: Consider implementing in separate class

    private @NotNull UserPlaylist m_starredFiles;   // TODO: Make configurable
    /**
     * True while the list shows starred tracks instead of a folder; it decides what the context
     * menu offers and what back does, and it survives recreation through the saved instance state.
     */
    private boolean m_showFavorites;
        // END CONTEXT MENU RELATED

    public static void setDropboxApi(DbxClientV2 api) {
        Log.i(TAG, "Dropbox API set.");
        m_api = api;
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Activity created");

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        m_currentDir = sharedPrefs.getString("CurrentDir", "/");
        // The directory comes from preferences, but the favorites mode comes only from the saved
        // bundle, so a fresh launch always starts in folder view.
        m_showFavorites = savedInstanceState != null && savedInstanceState.getBoolean("ShowFavorites", false);
        m_taskManager = new TaskManager();

        // TODO: Make configurable, allow several user playlists
        m_starredFiles = new UserPlaylist(this, "Starred Tracks");

        AppRater.app_launched(this);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        Log.d(TAG, "Configuration changed");
        super.onConfigurationChanged(newConfig);
        // This callback only fires when the activity handles the change itself instead of being
        // recreated, so click handlers and media controls are attached again here.
        initializeUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Resuming activity...");

        if (m_api == null) {
            Log.e(TAG, "No Dropbox API set. Quitting...");
            // Without a client nothing can be listed, so the activity closes.
            finish();
        }
        else {
            // The layout is set on every resume and replaces the previous views, which is why
            // handlers must be attached again afterwards in both branches below.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                setContentView(R.layout.main_lollipop);
            else
                setContentView(R.layout.main_kitkat);

            if(m_mediaService == null) {
                // Binding is asynchronous; initializeUI and the first listing happen later in
                // onServiceConnected.
                bindToService();
            }
            else {
                // Service already bound, refresh the UI
                m_mediaService.getModel().refresh(this);
                // Must follow setContentView so the listeners land on the newly inflated buttons
                // and list.
                initializeUI();
            }

            // Scroll events start per-row metadata fetches in onScroll.
            getListView().setOnScrollListener(this);

            // TODO: Consider implementing in separate class
            registerForContextMenu(getListView());
            // End Context Menu
        }
    }

    /**
     * Stores only the favorites flag, which onCreate reads back under the same key.
     */
    @Override
    protected  void onSaveInstanceState(final Bundle outState){
        // TODO: Complete
        outState.putBoolean("ShowFavorites", m_showFavorites);
    }

    @Override
    protected void onDestroy() {
        //TODO: Save activity state
        Log.d(TAG, getString(R.string.destroy_activity));
        // Passes null to the task manager, the same call changeDir makes with a new path, before
        // the views are detached.
        m_taskManager.directoryChanged(null);
        // The model would otherwise go on calling this activity and its list once destroyed.
        if (m_mediaService != null) {
            m_mediaService.getModel().unregisterView(this);
            // The list adapter is registered with the model on its own, so it is removed
            // separately from the activity.
            m_mediaService.getModel().unregisterView((DropboxEntriesAdapter) getListAdapter());
        }
        if (serviceConnection != null) {
            // The field is cleared in onServiceDisconnected, so unbinding happens only while a
            // connection object exists.
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    // Action bar related
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_link, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Handled items still fall through to the superclass result instead of returning true.
        switch (id) {
            case R.id.action_favorites:
                showFavorites();
                break;

            // Throws a RuntimeException that nothing here catches, which crashes the app.
            case R.id.action_bug:
                // Crash unhandled...
                throwUnhandledException();
                break;

            case R.id.action_settings:
                openSettings();
                break;

            case R.id.action_share:
                share();
                break;

            case R.id.action_rate:
                rate();
                break;

            case R.id.action_donate:
                Utils.donate(this);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    // Dropbox navigation
    // TODO: Move list of dropbox entries into separate class
    @Override
    public void onBackPressed() {
      // From favorites, back returns to the current folder listing instead of leaving the
      // activity.
      if (m_showFavorites){
          m_showFavorites = false;
          listCurrentDir();
      }
      else {
          // TODO: Support user navigating between dirs in the back stack
          super.onBackPressed();
      }
    }

    // User playlist (favorites)
    // TODO: Move these functions into separate classes
    private void showFavorites() {
        // Rebuilds the list from the starred tracks and swaps adapters, after telling the task
        // manager the directory became "Favorites". The model is used without a null check, so the
        // service must already be bound.
        m_taskManager.directoryChanged("Favorites");

        List<Metadata> entries = new ArrayList<>();
        // Convert starred files into ListView entries
        for(UserPlaylist.PlaylistElement elem : m_starredFiles) {
            // Each entry carries only a name built from the playlist element and has no path
            // fields set; it is not a folder, so a click plays it and the context menu accepts it.
            Metadata entry = Metadata.newBuilder(elem.toString()).build();
            entries.add(entry);
        }

        DropboxEntriesAdapter oldAdapter = (DropboxEntriesAdapter) getListAdapter();
        // The old adapter stops receiving model updates before the new one is registered, so only
        // the visible list is kept up to date.
        if(oldAdapter != null)
            m_mediaService.getModel().unregisterView(oldAdapter);

        DropboxEntriesAdapter adapter = new DropboxEntriesAdapter(this, entries, false);
        // registerView also pushes the current model state to the new adapter at once.
        m_mediaService.getModel().registerView(adapter);

        setListAdapter(adapter);
        m_showFavorites = true;
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        Log.d(TAG, "Creating context menu...");
        // Only the activity's own list is registered for context menus.
        Assert.assertEquals(android.R.id.list, view.getId());
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (!getListAdapter().isEnabled(info.position)) {
            // Don't show the context menu on disabled entries like ".." or other folders
            menu.close();
        }
        else {
            Metadata entry = (Metadata) getListAdapter().getItem(info.position);
            if (entry == null || entry instanceof FolderMetadata){
                menu.close();
            }
            else {
                // Favorites entries have no display path, so their name becomes the header.
                String name = entry.getPathDisplay();
                if (name == null)
                    name = entry.getName();
                menu.setHeaderTitle(name);

                if (m_showFavorites) {
                    // Both items use id 0, so onContextItemSelected tells add from remove by
                    // m_showFavorites, not by the item.
                    menu.add(0, 0, Constants.CONTEXT_ITEM_REMOVE_FAVORITES, R.string.context_remove_favorites);
                }
                else {
                    menu.add(0, 0, Constants.CONTEXT_ITEM_ADD_FAVORITES, R.string.context_add_to_favorites);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The menu is only built for enabled rows, so the selected row must still be enabled.
        Assert.assertTrue(getListAdapter().isEnabled(info.position));

        Metadata entry = (Metadata)getListAdapter().getItem(info.position);
        Assert.assertNotNull(entry);

        // Favorites are keyed by lowercase path, for example a row at /Music/Song.mp3 is stored as
        // /music/song.mp3; favorites rows have no path and fall back to their name.
        String path = entry.getPathLower();
        if(path == null)
            path = entry.getName();
        Assert.assertNotNull(path);
        UserPlaylist.PlaylistElement elem = new UserPlaylist.PlaylistElement(path);

        if (!m_showFavorites) {
            // A track that is already starred is not added again, and nothing is saved in that
            // case.
            if (!m_starredFiles.contains(elem)) {
                m_starredFiles.add(elem);
                m_starredFiles.saveToPreferences(this, "Starred Tracks");
            } else {
                Log.i(TAG, "Item is already in favorites");
            }
        } else {
            // The removal is saved right away and the list is rebuilt so the row disappears.
            m_starredFiles.remove(elem);
            m_starredFiles.saveToPreferences(this, "Starred Tracks");
            showFavorites();
        }

        return true;
    }

    // Menu handlers
    // TODO: Move these functions to separate class?
    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void throwUnhandledException() {
        throw new RuntimeException();
    }

    private void share() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_email_subject));
        intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_email_text));
        startActivity(Intent.createChooser(intent, "Share BoxStream with friends"));
    }

    private void rate() {
        AppRater.showRateDialog(this);
    }

    // Dropbox-related
    // TODO: Move these functions into separate class?

    private void changeDirUp() {
        // getParent drops the last path element: /music/rock gives /music, /music gives /, and /
        // gives null, in which case the click is only logged.
        File dirFile = new File(m_currentDir);
        String prevDir = dirFile.getParent();

        if (prevDir != null) {
            Log.d(TAG, "Going back to previous dir");
            changeDir(prevDir);
            return;
        }

        Log.d(TAG, getString(R.string.dir_no_parent)); // TODO: Display toast
    }

    private void listCurrentDir() {
        // In favorites mode the list is rebuilt locally and no Dropbox request is made.
        if (m_showFavorites) {
            showFavorites();
        }
        else {
            Assert.assertNotNull(m_mediaService);
            // Needs the bound service for both its model and its executor; the listing task is
            // registered with the task manager as specific to this directory.
            ListDirectory listDirTask = new ListDirectory(m_api, m_currentDir, this, m_mediaService.getModel());
            listDirTask.executeOnExecutor(m_mediaService.getExecutor());
            m_taskManager.addDirSpecificTask(listDirTask);
        }
    }

    // Service binding
    // TODO: Move service binding into separate class?

    private void bindToService() {
        // The connection object is kept in the field so onDestroy can unbind it.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, @NotNull final IBinder service) {
                Log.i(TAG, getString(R.string.service_connected));
                m_mediaService = ((BackgroundPlayerService.BackgroundPlayerBinder) service).getService();
                // Hands the static client to the service before anything here uses it.
                m_mediaService.setApi(m_api);
                // Registering triggers a full refresh of this activity's controls from the model.
                m_mediaService.getModel().registerView(BoxStream.this);

                initializeUI();

                // Go back to the last played directory
                Assert.assertNotNull(m_api);
                // Lists only when no adapter exists yet, so reconnecting while a list is shown
                // keeps it.
                if(BoxStream.this.getListAdapter() == null)
                    BoxStream.this.listCurrentDir();

            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
                Log.w(TAG, getString(R.string.service_disconnected));

                Assert.assertNotNull(m_mediaService);
                m_mediaService.getModel().unregisterView(BoxStream.this);
                // Clearing both fields makes the next onResume bind again.
                serviceConnection = null;
                m_mediaService = null;
            }
        };

        Intent bindIntent = new Intent(this, BackgroundPlayerService.class);
        // Starting the service before binding creates it and keeps it running past unbinding; the
        // bind flags are 0, so the bind alone would not create it.
        startService(bindIntent);
        final boolean bindSuccess = bindService(bindIntent, serviceConnection, 0);

        // A failed bind is only logged, and m_mediaService then stays null.
        if (!bindSuccess) {
            Log.e(TAG, getString(R.string.bg_service_bind_fail));
        }
        else {
            Log.d(TAG, getString(R.string.bg_service_bind_success));
        }
    }

    private void initializeUI() {
        // Both steps look up views, so they must run after the layout is set.
        setOnItemClickHandler();
        initMediaControls();
    }

    // Media controls initialisation
    // TODO: Move this to a separate class?
    private void initMediaControls() {
        final ImageButton prevButton = findViewById(R.id.skip_prev_btn);
        final ImageButton nextButton = findViewById(R.id.skip_next_btn);
        final ImageButton playButton = findViewById(R.id.play_btn);
        // Every control handler below requires the bound service.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Assert.assertNotNull(m_mediaService);
                m_mediaService.skipPrev();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Assert.assertNotNull(m_mediaService);
                m_mediaService.skipNext();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Assert.assertNotNull(m_mediaService);

                // Toggles from the model's state: PLAYING pauses, while IDLE or PAUSED resumes.
                if(m_mediaService.getModel().getPlaybackState() == BoxStreamModel.PlaybackState.PLAYING)
                    m_mediaService.pause();
                else
                    m_mediaService.resume();
            }
        });

        SeekBar seekBar = findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // TODO: Update lyrics according to progress?
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // TODO: Stop the updates until user lets go of seekbar?
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the user releases the thumb, using the bar's progress value;
                // updates from the model move the same bar.
                Assert.assertNotNull(m_mediaService);
                m_mediaService.seek(seekBar.getProgress());
            }
        });

        ImageButton loopButton = findViewById(R.id.loop_btn);
        Assert.assertNotNull(loopButton);
        loopButton.setOnClickListener(v -> {
            Assert.assertNotNull(m_mediaService);
            // Sends the negation of the model's flag; the button colour only changes when the
            // model reports back through updateLooping.
            m_mediaService.loop(!m_mediaService.getModel().isLooping());
        });

        ImageButton shuffleButton = findViewById(R.id.shuffle_btn);
        Assert.assertNotNull(shuffleButton);
        shuffleButton.setOnClickListener(v -> {
            Assert.assertNotNull(m_mediaService);
            m_mediaService.shuffle(!m_mediaService.getModel().isShuffling());
        });
    }

    // List view
    // TODO: Move to separate class?
    private void setOnItemClickHandler() {
        // The adapter comes from the clicked list, so it is whichever adapter is shown, folder or
        // favorites.
        getListView().setOnItemClickListener((parent, view, position, id) -> {
            DropboxEntriesAdapter adapter = (DropboxEntriesAdapter) parent.getAdapter();
            String filename = adapter.getFilename(position);

            Log.d(TAG, "Clicked on item");

            if (filename.equals("..")) {
                    changeDirUp();
                } else {
                    Metadata entry = (Metadata) adapter.getItem(position);
                    // Joins the current folder and the row name, for example / and song.mp3 give
                    // /song.mp3.
                    File currentDirFile = new File(m_currentDir, filename);
                    String itemPath = currentDirFile.toString();

                    // Folders navigate; any other entry is passed with its row index to the
                    // service's playlist.
                    if (entry instanceof FolderMetadata) {
                        changeDir(itemPath);
                    } else {
                        Assert.assertNotNull(m_mediaService);
                        m_mediaService.updatePlaylist(adapter, position);
                    }
                }
        });
    }

    private void changeDir(String newDir) {
        // The task manager hears of the new directory before its listing task is added, and the
        // path is persisted last.
        m_taskManager.directoryChanged(newDir);
        m_currentDir = newDir;
        listCurrentDir();
        Utils.storeCurrentDir(this, newDir);
    }

    @Override
    public void updatePlaybackState(BoxStreamModel.PlaybackState state) {
        View controlsView =  findViewById(R.id.controls_container);
        final ImageButton playPauseBtn = findViewById(R.id.play_btn);

        // IDLE disables the button and hides the whole controls area; PLAYING shows a pause icon
        // and PAUSED a play icon, each matching what a tap on the button does.
        switch (state) {
            case IDLE:
                playPauseBtn.setEnabled(false);
                controlsView.setVisibility(View.GONE);
                break;

            case PLAYING:
                playPauseBtn.setImageResource(android.R.drawable.ic_media_pause);
                playPauseBtn.setEnabled(true);
                controlsView.setVisibility(View.VISIBLE);
                break;

            case PAUSED:
                playPauseBtn.setImageResource(android.R.drawable.ic_media_play);
                playPauseBtn.setEnabled(true);
                controlsView.setVisibility(View.VISIBLE);
                break;

            default:
                Assert.fail();
        }
    }

    @Override
    public void updateCurrentTrack(String path) {
        // A null path, as refresh sends before anything has played, leaves the title unchanged.
        if(path != null) {
            Assert.assertNotNull(m_mediaService);
            MediaMetadata metadata = m_mediaService.getModel().getMetadata(path);
            // Falls back to the file name, for example /music/song.mp3 gives song.mp3, when there
            // is no metadata or it has no title.
            String title = new File(path).getName();

            if (metadata != null) {
                MediaDescription description = metadata.getDescription();
                CharSequence titleFromMetadata = description.getTitle();
                if (titleFromMetadata != null)
                    title = titleFromMetadata.toString();
            }

            setTitle(title);
        }
    }

    /**
     * The activity ignores metadata batches and reads titles on demand in updateCurrentTrack.
     */
    @Override
    public void updateMetadata(final @NotNull Map<String, MediaMetadata> mediaMetadata) {
    }

    @Override
    public void updateCurrentPosition(int position) {
        // Position and buffering values go to the bar unchanged, so they share its scale with the
        // seek in onStopTrackingTouch.
        SeekBar seekBar = findViewById(R.id.seek_bar);
        if(seekBar != null)
            seekBar.setProgress(position);
        else
            Log.wtf(TAG, "Seek bar null?");
    }

    @Override
    public void updateBufferingProgress(int bufferingProgress) {
        SeekBar seekBar = findViewById(R.id.seek_bar);
        if(seekBar != null)
            seekBar.setSecondaryProgress(bufferingProgress);
        else
            Log.wtf(TAG, "Seek bar null?");
    }

    @Override
    public void updateHasNext(boolean hasNext) {
        ImageButton nextButton = findViewById(R.id.skip_next_btn);
        // INVISIBLE keeps the button's space, so the controls row does not shift when it appears.
        nextButton.setVisibility(hasNext ? View.VISIBLE : View.INVISIBLE);
        nextButton.setEnabled(hasNext);
    }

    @Override
    public void updateHasPrev(boolean hasPrev) {
        ImageButton prevButton = findViewById(R.id.skip_prev_btn);
        prevButton.setVisibility(hasPrev ? View.VISIBLE : View.INVISIBLE);
        prevButton.setEnabled(hasPrev);
    }

    @Override
    public void updateLooping(boolean enabled) {
        ImageButton loopButton = findViewById(R.id.loop_btn);
        if (loopButton != null) {
            // Green marks an active mode and white an inactive one; a missing button is skipped.
            loopButton.setColorFilter(enabled ? Color.GREEN : Color.WHITE);
        }
    }

    @Override
    public void updateShuffling(boolean enabled) {
        ImageButton shuffleButton = findViewById(R.id.shuffle_btn);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(enabled ? Color.GREEN : Color.WHITE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // TODO: Clean this up
        DropboxEntriesAdapter adapter = (DropboxEntriesAdapter) getListAdapter();
        // Called on every scroll step, and each visible row that still lacks metadata gets one
        // retrieval task.
        if (adapter == null) {
            Log.w(TAG, "ListViewAdapter is null");
        }
        else {
            // For example, first 3 and count 5 give rows 3 to 7 inclusive.
            int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;

            for(int i = Math.max(firstVisibleItem, 0); i <= lastVisibleItem; ++i) {
                // TODO: Implement some cancel mechanism, we don't need alLL files to be loaded in
                // TODO: Implement a reasonable limit on the tasks
                Metadata entry = (Metadata) adapter.getItem(i);
                // Skips missing rows, disabled rows, rows already being fetched and rows that have
                // metadata, so a row is requested only once while it is fetching.
                if (entry != null && adapter.isEnabled(i) && !adapter.isFetching(i) && adapter.getMetadata(i) == null) {
                    // Get metadata for the entry
                    MetadataRetrievalTask getMetadataTask = new MetadataRetrievalTask(this, m_api, entry,
                            m_mediaService.getModel(), m_taskManager);
                    try {
                        getMetadataTask.executeOnExecutor(m_mediaService.getExecutor());
                        m_taskManager.addDirSpecificTask(getMetadataTask);
                        // Marked only after the executor accepts the task, so a rejected row is
                        // tried again on a later scroll.
                        adapter.setFetching(i);
                    }
                    catch (RejectedExecutionException e) {
                        Log.e(TAG, "Rejected task, probably too many.");
                        Log.e(TAG, e.getMessage());
                        // The remaining visible rows wait for a later scroll event.
                        break;
                    }
                }
            }
        }
    }
}
