/*
 * Callbacks through which the model pushes playback state, track, metadata, position, buffering
 * and the next, previous, loop and shuffle flags; the activity and the list adapter both implement
 * them.
 */
package com.syvevel.boxstream;

import android.media.MediaMetadata;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface BoxStreamView {
    void updatePlaybackState(BoxStreamModel.PlaybackState state);
    void updateCurrentTrack(String path);
    void updateMetadata(final @NotNull Map<String, MediaMetadata> metadata);
    void updateCurrentPosition(int position);
    void updateBufferingProgress(int bufferingProgress);
    void updateHasNext(boolean hasNext);
    void updateHasPrev(boolean hasPrev);
    void updateLooping(boolean enabled);
    void updateShuffling(boolean enabled);
}
