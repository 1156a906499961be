/*
 * Holds the shared playback state and pushes every change to the registered views. Each update
 * setter stores its value, then calls the matching view method on every view while holding the
 * view-list lock. Registration adds a view and at once replays the whole state through refresh, so
 * a new view starts in sync. It also caches per-track metadata and media links keyed by URI;
 * storing a media link does not notify views.
 */
package com.syvevel.boxstream;

import android.media.MediaMetadata;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class BoxStreamModel {

    public static enum PlaybackState {
        IDLE, PLAYING, PAUSED
    }

    /**
     * Starts IDLE, which the activity shows as disabled, hidden controls.
     */
    private PlaybackState m_playbackState = PlaybackState.IDLE;

    /**
     * Also the lock for every change and iteration of the list; a view registered twice receives
     * each update twice, and unregisterView removes one copy.
     */
    private final ArrayList<BoxStreamView> m_views = new ArrayList<>();

    /**
     * Null until the first track update, and refresh passes it on as it is.
     */
    private String m_currentTrack;
    private boolean m_hasNext = false;
    private boolean m_hasPrev = false;
    private int m_currentPos = 0;
    private int m_bufferingProgress = 0;
    private boolean m_isLooping = false;
    private boolean m_isShuffling = false;

    /**
     * Keyed by URI and handed whole to views on every change, not just the new entry.
     */
    private final @NotNull Map<String, MediaMetadata> m_mediaMetadata = new HashMap<>();
    private final @NotNull Map<String, String> m_mediaLinks = new HashMap<>();  // TODO: refactor to store dropbox entries

    public BoxStreamModel() {
    }

    public PlaybackState getPlaybackState() { return m_playbackState; }

    public boolean isLooping() { return m_isLooping; }

    public boolean isShuffling() { return m_isShuffling; }

    public void updateLooping(boolean enabled) {
        m_isLooping = enabled;
        synchronized (m_views) {
            for(BoxStreamView view : m_views)
                view.updateLooping(m_isLooping);
        }
    }

    public void updateShuffling(final boolean enabled) {
        m_isShuffling = enabled;
        synchronized (m_views) {
            for(BoxStreamView view : m_views)
                view.updateShuffling(m_isShuffling);
        }
    }

    public void updateMetadata(final String uri, final MediaMetadata metadata) {
        // Each call sends the complete map, so views see all known metadata at once.
        m_mediaMetadata.put(uri, metadata);

        synchronized (m_views) {
            for(BoxStreamView view : m_views)
                view.updateMetadata(m_mediaMetadata);
        }
    }

    public void storeMediaLink(final String uri, final String mediaLink) {
        // Only caches the link; views are not told.
        m_mediaLinks.put(uri, mediaLink);
    }

    public void updateHasNext(boolean hasNext) {
        m_hasNext = hasNext;
        synchronized (m_views) {
            for(BoxStreamView view : m_views)
                view.updateHasNext(hasNext);
        }
    }

    public void updateHasPrev(boolean hasPrev) {
        m_hasPrev = hasPrev;
        synchronized (m_views) {
            for(BoxStreamView view : m_views)
                view.updateHasPrev(hasPrev);
        }
    }

    public void updatePlaybackState(PlaybackState state) {
        m_playbackState = state;
        synchronized (m_views) {
            for (BoxStreamView view : m_views)
                view.updatePlaybackState(state);
        }
    }

    public void updateCurrentTrack(String path) {
        m_currentTrack = path;
        synchronized (m_views) {
            for (BoxStreamView view : m_views)
                view.updateCurrentTrack(path);
        }
    }

    public void updateCurrentPosition(int position) {
        m_currentPos = position;
        synchronized (m_views) {
            for (BoxStreamView view : m_views)
                view.updateCurrentPosition(position);
        }
    }

    public void updateBufferingProgress(int bufferedPercentage) {
        m_bufferingProgress = bufferedPercentage;
        synchronized (m_views) {
            for (BoxStreamView view : m_views)
                view.updateBufferingProgress(m_bufferingProgress);
        }
    }

    public void registerView(BoxStreamView view) {
        synchronized (m_views) {
            m_views.add(view);
        }

        // The replay runs after the lock is released and reaches only the new view.
        refresh(view);
    }

    public void refresh(BoxStreamView view) {
        // Pushes every field to one view in a fixed order, starting with the playback state.
        view.updatePlaybackState(m_playbackState);
        view.updateCurrentTrack(m_currentTrack);
        view.updateHasNext(m_hasNext);
        view.updateHasPrev(m_hasPrev);
        view.updateCurrentPosition(m_currentPos);
        view.updateBufferingProgress(m_bufferingProgress);
        view.updateMetadata(m_mediaMetadata);
        view.updateLooping(m_isLooping);
        view.updateShuffling(m_isShuffling);
    }

    public void unregisterView(BoxStreamView view) {
        synchronized (m_views) {
            m_views.remove(view);
        }
    }

    public MediaMetadata getMetadata(String uri) {
        // Null for a URI with no stored metadata.
        return m_mediaMetadata.get(uri);
    }

    public String getMediaLink(String uri) {
        String dbLink = m_mediaLinks.get(uri);

        // A cache miss is only logged at verbose level, and null is returned.
        if(dbLink == null)
            Log.v(BoxStream.TAG, "Media link not found in cache");

        return dbLink;
    }
}
