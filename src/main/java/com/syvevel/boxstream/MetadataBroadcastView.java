/*
 * Announces track changes to other apps by broadcasting the new track's title, artist and album
 * with the com.android.music.metachanged action. Only updateCurrentTrack acts, reading the
 * metadata from the model at that moment, so a track whose metadata has not loaded yet is not
 * announced, and a later metadata update does not send it either.
 */
package com.syvevel.boxstream;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class MetadataBroadcastView implements BoxStreamView {
    private final Context m_context;
    private final BoxStreamModel m_model;

    public MetadataBroadcastView(Context context, BoxStreamModel model) {
        m_context = context;
        m_model = model;
    }

    @Override
    public void updatePlaybackState(BoxStreamModel.PlaybackState state) {

    }

    @Override
    public void updateCurrentTrack(String currentTrackPath) {
        MediaMetadata mediaMetadata = m_model.getMetadata(currentTrackPath);

        if (mediaMetadata != null) {
            // Extras use the keys "track", "artist" and "album"; a value missing from the metadata
            // is put as null.
            Intent i = new Intent("com.android.music.metachanged");
            i.putExtra("track", mediaMetadata.getString("android.media.metadata.TITLE"));
            i.putExtra("artist", mediaMetadata.getString("android.media.metadata.ARTIST"));
            i.putExtra("album", mediaMetadata.getString("android.media.metadata.ALBUM"));

            m_context.sendBroadcast(i);
        }
    }

    @Override
    public void updateHasNext(boolean hasNext) {

    }

    @Override
    public void updateHasPrev(boolean hasPrev) {

    }

    @Override
    public void updateMetadata(@NotNull Map<String, MediaMetadata> metadataMap) {

    }

    @Override
    public void updateCurrentPosition(int currentPosition) {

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
