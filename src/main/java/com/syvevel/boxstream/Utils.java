/*
 * Stateless static helpers that wrap Android system services, shared preferences, a Dropbox client
 * call and a store intent for the rest of the app. Each method gets what it needs from the Context
 * or client it is passed. The ComponentName returned when registering the media-button receiver is
 * the value to hand back later when unregistering it.
 */
package com.syvevel.boxstream;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

public class Utils {
    public static boolean isAudioFile(String filename) {

        boolean isAudioFile = false;
        for (String extension : Constants.AUDIO_EXTENSIONS) {
            // The name is lower-cased before comparing, so "Song.MP3" matches only if the
            // extension list holds lower-case entries; the loop stops at the first match.
            if (filename.toLowerCase().endsWith(extension)) {
                isAudioFile = true;
                break;
            }
        }
        return isAudioFile;
    }

    public static boolean isUsingWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        SupplicantState supState = wifiInfo.getSupplicantState();
        // We're on Wifi if we're connected -> completed state.
        return supState == SupplicantState.COMPLETED;
    }

    public static void requestAudioFocus(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        Log.d("BoxStream", context.getString(R.string.request_audio_focus));

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Asks for long-term focus on the music stream.
        int result = am.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // A denial is only logged; the caller is not told and carries on.
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != result) {
            Log.e("BoxStream", context.getString(R.string.cannot_get_audiofocus));
        }
    }

    public static ComponentName becomePreferredMediaButtonHandler(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ComponentName rcEventReceiver = new ComponentName(context, RemoteControlReceiver.class);
        // Routes media-button broadcasts to RemoteControlReceiver; the returned name is what
        // unregisterMediaButtonEventReceiver needs later.
        am.registerMediaButtonEventReceiver(rcEventReceiver);
        return rcEventReceiver;
    }

    public static void unregisterMediaButtonEventReceiver(Context context, ComponentName rcEventReceiver) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.unregisterMediaButtonEventReceiver(rcEventReceiver);
    }

    public static String getMediaLink(DbxClientV2 api, String path) throws DbxException {
        // The link is a short-lived direct URL to the file; Dropbox errors propagate to the
        // caller.
        return api.files().getTemporaryLink(path).getLink();
    }

    public static void storeCurrentDir(Context context, String currentDir) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Stored under "CurrentDir" in the default shared preferences; apply writes
        // asynchronously.
        editor.putString("CurrentDir", currentDir);
        editor.apply();
    }

    public static void donate(Context context) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW) .setData(Uri.parse("market://details?id=" + Constants.DONATE_APP_PKGNAME));
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(goToMarket);
    }
}
