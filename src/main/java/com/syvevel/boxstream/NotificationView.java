/*
 * Mirrors the playback state, the current track and its metadata into one notification with a
 * fixed id. Model callbacks update the cached state, track, metadata and prev/next flags, and most
 * then call updateNotification. That method rebuilds the notification from the cached fields,
 * remembers it, and posts it unless the state is IDLE, in which case it cancels it. On Lollipop
 * and later the notification gets media-style buttons whose intents, like the delete intent, go
 * back to BackgroundPlayerService as action strings. Position, buffering, looping and shuffling
 * updates are ignored.
 */
package com.syvevel.boxstream;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * View responsible for displaying information to the user through the notifications
 * bar.
 * Notifications contain playback state information as well as metadata (e.g. album art)
 * for the current track.
 */
public class NotificationView implements BoxStreamView {
    /**
     * Starting as IDLE keeps any notification off screen until the state changes to PAUSED or
     * PLAYING.
     */
    public NotificationView(@NotNull BackgroundPlayerService service,
                            @NotNull BoxStreamModel model){
        m_service = service;
        m_model = model;
        m_hasPrev = false;
        m_hasNext = false;
        m_playbackState = BoxStreamModel.PlaybackState.IDLE;
    }

    @Override
    public void updateCurrentPosition(int playbackProgress) {
        // No notifications needed.
    }

    @Override
    public void updateBufferingProgress(int bufferingProgress) {
        // No notifications needed.
    }

    @Override
    public void updatePlaybackState(BoxStreamModel.PlaybackState state) {
        // Only a real change does anything; repeating the same state rebuilds nothing. IDLE
        // cancels directly without building a notification.
        if (m_playbackState != state) {
            m_playbackState = state;

            switch (state) {
                case IDLE:
                    {
                        NotificationManager service = (NotificationManager) m_service
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        // The id must match the one passed to notify in updateNotification, or
                        // the notification stays visible.
                        service.cancel(Constants.PLAYBACK_STATUS_NOTIFICATION_ID);
                    }
                    break;
                case PAUSED:
                    updateNotification();
                    break;
                case PLAYING:
                    updateNotification();
                    break;
            }
        }
    }

    private boolean isPlaying(){
        return m_playbackState == BoxStreamModel.PlaybackState.PLAYING;
    }

    @Override
    public void updateLooping(boolean looping) {
        // No notifications needed.
    }

    @Override
    public void updateShuffling(boolean shuffling) {
        // No notifications needed.
    }

    @Override
    public void updateCurrentTrack(String currentTrack) {
        m_currentTrack = currentTrack;

        // A null track removes the notification whatever the playback state is.
        if (currentTrack == null){
            NotificationManager service = (NotificationManager) m_service
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            service.cancel(Constants.PLAYBACK_STATUS_NOTIFICATION_ID);
            return;
        }
        else {
            Log.d("BoxStream", "Updating current track info...");


            // Update metadata, this needs to happen in order to update it when pressing next or prev.
            m_metadata = m_model.getMetadata(currentTrack);

            updateNotification();
        }
    }

    @Override
    public void updateHasNext(boolean hasNext) {
        // Each flag change rebuilds the notification so the Previous or Next button appears or
        // disappears.
        m_hasNext = hasNext;
        updateNotification();
    }

    @Override
    public void updateHasPrev(boolean hasPrev) {
        m_hasPrev = hasPrev;
        updateNotification();
    }

    @Override
    public void updateMetadata(@NotNull Map<String, MediaMetadata> mediaMetadata) {
        // The map argument is not read; metadata is looked up in the model for the current track.
        // The reference comparison skips the rebuild when the model returns the very object
        // already cached.
        MediaMetadata metadata = m_model.getMetadata(m_currentTrack);

        if (metadata != null && metadata != m_metadata) {
            m_metadata = metadata;
            updateNotification();
        }
    }

    /**
     * Null until the first rebuild; after that it is the most recently built notification, even
     * one built while IDLE and never posted.
     */
    public Notification getLastNotification() {
        return m_lastNotification;
    }

    private Notification buildNotification() {
        Log.v("BoxStream", "Building notification");

        // Tapping the notification brings an existing BoxStream activity to the front instead of
        // starting a new one.
        Intent notificationIntent = new Intent(m_service, BoxStream.class);
        notificationIntent.addFlags(
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(m_service, 0,
                notificationIntent, 0);

        // We want the delete intent to hit the same service,
        // this way we can stop playback when the notification is deleted
        Intent deleteIntent = new Intent(m_service, BackgroundPlayerService.class);
        // The "stop" action keeps this PendingIntent distinct from the button intents, which share
        // request code 0 but carry other actions.
        deleteIntent.setAction("stop");
        PendingIntent pendingDeleteIntent = PendingIntent.getService(m_service, 0,
                deleteIntent, 0);

        String track = "";
        String artist = "";
        if (m_metadata != null ) {
            if (m_metadata.containsKey(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)) {
                track = m_metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
                // A missing title tag is stored as null, so it is reset to empty to trigger the
                // file-name fallback below.
                if (track == null) {
                    track = "";
                }
            }

            if (m_metadata.containsKey(MediaMetadata.METADATA_KEY_ARTIST)) {
                artist = m_metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
            }
        }

        // Fallback title is the last path segment, e.g. "/music/a/song.mp3" becomes "song.mp3".
        if (track.isEmpty() && m_currentTrack != null){
            track = new File(m_currentTrack).getName();
        }

        Notification.Builder notificationBuilder = new Notification.Builder(m_service)
                .setShowWhen(false)
                        .setSmallIcon(R.drawable.boxstream_icon)
                        .setContentTitle(track)
                        .setContentText(artist)
                        .setContentIntent(pendingIntent)
                        .setDeleteIntent(pendingDeleteIntent);

        if (m_metadata != null) {

            // The description's icon bitmap picks up the album art stored under
            // METADATA_KEY_ALBUM_ART by the metadata task.
            Bitmap cover = m_metadata.getDescription().getIconBitmap();
            if (cover != null) {
                notificationBuilder.setLargeIcon(cover);
            }
        }

        // MediaStyle, lock-screen visibility and Notification.Action.Builder need API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            applyMediaStyle(notificationBuilder);
        }

        return notificationBuilder.build();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyMediaStyle(Notification.Builder notificationBuilder) {
        // Lock screen visibility to display pause/play and track information
        // on the lock screen
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        // Starts at 1 for the play/pause button, which is always added; prev and next add one
        // each, so actions ranges from 1 to 3. Example: prev present and next absent gives 2, so
        // compact view shows indices 0 and 1.
        int actions = 1;

        if (m_hasPrev) {
            notificationBuilder.addAction(
                    generateAction(m_service,
                            android.R.drawable.ic_media_previous,
                            "Previous",
                            "skip_prev"));
            actions++;
        }

        // Icon, label and action all follow the same flag: the service receives "pause" while
        // playing and "play" otherwise.
        boolean playing = isPlaying();
        notificationBuilder.addAction(
                generateAction(m_service,
                        playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play",
                        playing ? "pause" : "play"));

        if (m_hasNext) {
            notificationBuilder.addAction(
                    generateAction(m_service,
                            android.R.drawable.ic_media_next,
                            "Next",
                            "skip_next"));
            actions++;
        }

        Notification.MediaStyle mediaStyle = new Notification.MediaStyle();

        switch (actions) {
            case 1:
                mediaStyle.setShowActionsInCompactView(0);
                break;
            case 2:
                mediaStyle.setShowActionsInCompactView(0, 1);
                break;
            case 3:
                mediaStyle.setShowActionsInCompactView(0, 1, 2);
                break;
        }

        // The session token is attached as the EXTRA_MEDIA_SESSION extra rather than through the
        // style, linking the notification to the service's media session.
        MediaSession.Token token = m_service.getMediaSessionToken();
        Bundle extras = new Bundle();
        extras.putParcelable(Notification.EXTRA_MEDIA_SESSION, token);

        notificationBuilder.setStyle(mediaStyle);
        notificationBuilder.addExtras(extras);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Notification.Action generateAction(
            Context context,
            int icon, String title,
            String intentAction) {
        // Every action intent targets the service with request code 0; they stay separate
        // PendingIntents because their actions differ.
        Intent intent = new Intent(context, BackgroundPlayerService.class);
        intent.setAction(intentAction);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        return new Notification.Action.Builder(icon, title, pendingIntent).build();
    }

    private void updateNotification() {
        NotificationManager notificationManager = (NotificationManager) m_service
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Built even when IDLE, so getLastNotification reflects the latest fields.
        m_lastNotification = buildNotification();
        if (m_playbackState == BoxStreamModel.PlaybackState.IDLE){
            notificationManager.cancel(Constants.PLAYBACK_STATUS_NOTIFICATION_ID);
        }
        else {
            // Notifying with the same id replaces the earlier notification instead of adding
            // another.
            notificationManager.notify(Constants.PLAYBACK_STATUS_NOTIFICATION_ID, m_lastNotification);
        }
    }

    @NotNull private final BackgroundPlayerService m_service;
    @NotNull private final BoxStreamModel m_model;
    Notification m_lastNotification;
    private MediaMetadata m_metadata;
    private String m_currentTrack;
    /**
     * Mirror the model's prev/next availability and decide which skip buttons applyMediaStyle
     * adds.
     */
    boolean m_hasPrev, m_hasNext;
    BoxStreamModel.PlaybackState m_playbackState;

}
