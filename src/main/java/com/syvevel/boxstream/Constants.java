/*
 * Holds shared values for the app: the notification id and position-update period, volume levels
 * for ducking, intent action strings, preference and saved-state keys, task priorities, list
 * colours, accepted audio extensions and context-menu item ids. Every member is public static
 * final, so other classes read them directly and nothing here holds mutable state.
 */
package com.syvevel.boxstream;

import android.graphics.Color;

public class Constants {
    public static final String TAG = "BoxStream";

    // Services Constants
    public static final int PLAYBACK_STATUS_NOTIFICATION_ID = 1;
    public static final int POS_UPDATE_PERIOD = 2000;

    // Media Constants
    public static final float VOLUME_DUCK = 0.2f;
    public static final float VOLUME_NORMAL = 1.0f;

    /**
     * Action strings compared with Intent.getAction(); LinkActivity checks ACTION_UNLINK this way
     * to decide whether to sign out before showing its layout.
     */
    public static final String ACTION_PLAY = "play";
    public static final String ACTION_PAUSE = "pause";
    public static final String ACTION_STOP = "stop";
    public static final String ACTION_UNLINK = "unlink";

    public static final String ACTION_SKIP_PREV = "skip_prev";
    public static final String ACTION_SKIP_NEXT = "skip_next";

    public static final String DEFAULT_MUSIC_DIR = "/";
    public static final int PREPARE_NEXT_PERCENTAGE = 0;

    /**
     * Default-preferences key that DonateActivity reads and then sets to false on each create, so
     * only the first launch sees true.
     */
    public static final String PREF_FIRST_TIME = "PrefFirstTime";

    public static final String ACTION_START_DROPBOX_AUTH = "StartDropboxAuth";

    public static final String ACTION_SHARE = "Share";
    public static final String ACTION_RATE = "Rate";

    public static final String ACTION_DONATE = "Donate";
    /**
     * Package name DonateActivity looks up with PackageManager; when it is installed the donate
     * screen is skipped.
     */
    public static final String DONATE_APP_PKGNAME = "com.syvevel.boxstreamdonate";

    public static final String ACTION_SETTINGS = "Settings";
    public static final String ACTION_FAVORITES = "Favorites";

    public static final String CATEGORY_ACTION = "Action";
    public static final String CATEGORY_MEDIA = "Media";

    public static final boolean SHOWCASE = true;

    public static final String PLAYLIST_STARRED = "Starred Tracks";

    /**
     * INST_STATE_CURRENT_DIR is also a default-preferences key that LinkActivity removes on
     * unlink, so the stored directory does not outlive the account.
     */
    public static final String INST_STATE_CURRENT_DIR = "CurrentDir";
    public static final String INST_STATE_SHOW_FAVORITES = "ShowFavorites";

    /**
     * Priorities handed to AsyncTaskWithPriority; directory listing uses 5, playlist update 10,
     * metadata and position monitoring 0.
     */
    public static final int TASK_LIST_DIR_PRIO = 5;
    public static final int TASK_METADATA_PRIO = 0;
    public static final int TASK_POS_MON_PRIO = 0;
    public static final int TASK_PLAYLIST_UPDATE_PRIO = 10;

    public static final String EVENT_RESUME = "Resume";
    public static final String EVENT_FILE_CLICK = "File click";
    public static final int KITKAT_DIRECTORY_ITEM_COLOR = Color.LTGRAY;

    /**
     * Lower-case extensions with their leading dots.
     */
    public static final String[] AUDIO_EXTENSIONS = {".mp3", ".ogg", ".m4a", ".aac", ".flac", ".wav"};

    public static final int SHOWCASE_ID_LINK = 1;

    public static final int CONTEXT_ITEM_ADD_FAVORITES = 0;
    public static final int CONTEXT_ITEM_REMOVE_FAVORITES = 1;
}
