/*
 * Mirrors the model's playback into an Android MediaSession so the system and external controllers
 * see state, position and track details. State and position updates both rebuild a full
 * PlaybackState from the last stored state and position, so each relies on the value the other
 * stored. Track changes and metadata updates copy the model's metadata for the current track into
 * the session, skipping the copy when nothing new is available.
 */
package com.syvevel.boxstream;

import android.annotation.TargetApi;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaSessionView implements BoxStreamView {
    @NotNull private final MediaSession  m_mediaSession;
    private String            m_currentTrack;
    private MediaMetadata     m_metadata;
    @NotNull private final BoxStreamModel m_model;
    /**
     * Starts at -1 until the first position update; updatePlaybackState reports whatever value was
     * stored last.
     */
    private long              m_position;
    /**
     * updateCurrentPosition switches on this, so the model must send a playback state before the
     * first position.
     */
    private BoxStreamModel.PlaybackState m_state;

    public MediaSessionView(BoxStreamModel model, MediaSession mediaSession) {
        m_model         = model;
        m_mediaSession  = mediaSession;
        m_position      = -1;
    }

    @Override
    public void updatePlaybackState(BoxStreamModel.PlaybackState state) {
        m_state = state;
        PlaybackState.Builder playbackState = new PlaybackState.Builder();
        // Speed is given as 1.0 whatever the state.
        playbackState.setState(getStateEnumValue(state), m_position, 1.0f);
        setActions(playbackState, state);

        m_mediaSession.setPlaybackState(playbackState.build());
    }

    private static void setActions(PlaybackState.Builder playbackState, BoxStreamModel.PlaybackState state) {
        // Only PAUSED and PLAYING enable actions: both allow skipping either way, plus play when
        // paused or pause when playing; any other state leaves the mask at 0.
        long actions = 0;

        switch (state) {
            case PAUSED:
                actions |= PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY;
                break;

            case PLAYING:
                actions |= PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PAUSE;
                break;
        }

        playbackState.setActions(actions);
    }

    private int getStateEnumValue(BoxStreamModel.PlaybackState state) {
        // Any state other than PAUSED or PLAYING maps to STATE_NONE.
        int stateVal = PlaybackState.STATE_NONE;

        switch (state) {
            case PAUSED:
                stateVal = PlaybackState.STATE_PAUSED;
                break;

            case PLAYING:
                stateVal = PlaybackState.STATE_PLAYING;
                break;
        }

        return stateVal;
    }

    @Override
    public void updateCurrentTrack(String currentTrackPath) {
        m_currentTrack = currentTrackPath;
        // Metadata may not be loaded yet; when it is null the session keeps its old metadata until
        // updateMetadata supplies it.
        m_metadata = m_model.getMetadata(currentTrackPath);

        if (m_metadata != null) {
            android.media.MediaMetadata mediaMetadata = getAndroidMediaMetadata(m_metadata);

            m_mediaSession.setMetadata(mediaMetadata);
        }
    }

    private static android.media.MediaMetadata getAndroidMediaMetadata(@NotNull MediaMetadata metadata) {
        android.media.MediaMetadata.Builder androidMediaMetadataBuilder = new android.media.MediaMetadata.Builder();

        // Each key is copied with a typed getter: the two art keys as bitmaps, duration as a long,
        // every other key as a string.
        for (String key : metadata.keySet()) {
            if (key.equals("android.media.metadata.ALBUM_ART") || key.equals("android.media.metadata.ART")) {
                androidMediaMetadataBuilder.putBitmap(key, metadata.getBitmap(key));
            } else if (key.equals("android.media.metadata.DURATION")) {
                androidMediaMetadataBuilder.putLong(key, metadata.getLong(key));
            } else {
                androidMediaMetadataBuilder.putString(key, metadata.getString(key));
            }
        }

        return androidMediaMetadataBuilder.build();
    }

    @Override
    public void updateHasNext(boolean hasNext) {

    }

    @Override
    public void updateHasPrev(boolean hasPrev) {

    }

    @Override
    public void updateMetadata(@NotNull Map<String, MediaMetadata> metadataMap) {
        MediaMetadata metadata = m_model.getMetadata(m_currentTrack);
        // Identity comparison: the copy is skipped while the model returns the same object already
        // sent, so map updates for other tracks do no work.
        if (metadata == null || m_metadata == metadata) return;

        m_metadata = metadata;
        android.media.MediaMetadata mediaMetadata = getAndroidMediaMetadata(metadata);
        m_mediaSession.setMetadata(mediaMetadata);
    }

    @Override
    public void updateCurrentPosition(int currentPosition) {
        m_position = currentPosition;
        PlaybackState.Builder playbackState = new PlaybackState.Builder();
        playbackState.setState(getStateEnumValue(m_state), m_position, 1.0f);
        setActions(playbackState, m_state);

        m_mediaSession.setPlaybackState(playbackState.build());
    }

    @Override
    public void updateBufferingProgress(int bufferingProgress) {

    }

    @Override
    public void updateLooping(boolean enabled) {

    }

    @Override
    public void updateShuffling(boolean enabled) {

    }
}
