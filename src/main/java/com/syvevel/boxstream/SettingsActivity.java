/*
 * Shows the general preferences and wires the "unlink_dropbox" preference to a confirmation
 * dialog. Confirming asks BackgroundPlayerService to stop, opens LinkActivity with the "unlink"
 * action in a freshly cleared task, and closes this screen; cancelling only dismisses the dialog.
 * The action bar gets an up arrow where the API exists, and the two-pane layout is used only on
 * extra-large screens.
 */
package com.syvevel.boxstream;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import junit.framework.Assert;

/**
 * A {@link PreferenceActivity} that presents a set of application settings.
 */
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setupActionBar();
        // Must come before setUnlinkDropboxHandler, because findPreference only finds preferences
        // already loaded from this resource.
        addPreferencesFromResource(R.xml.pref_general);
        setUnlinkDropboxHandler();
    }

    private void setUnlinkDropboxHandler() {
        Preference unlinkDbPref = findPreference("unlink_dropbox");
        // Fails at once if the resource has no preference with this key.
        Assert.assertNotNull(unlinkDbPref);

        unlinkDbPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(SettingsActivity.this);
                confirmationDialog.setCancelable(true);
                confirmationDialog.setTitle(R.string.unlink_dialog_title);

                confirmationDialog.setPositiveButton("Unlink", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Playback is told to stop before the unlink intent goes out, so the
                        // player is not left streaming from the account being unlinked.
                        stopPlayback();
                        sendUnlinkDropboxIntent();
                        finish();
                    }
                });
                confirmationDialog.setNegativeButton("Cancel", null);

                AlertDialog dialog = confirmationDialog.create();
                dialog.show();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    private void stopPlayback() {
        Intent i = new Intent(this, BackgroundPlayerService.class);
        // startService delivers this action to the service, creating the service first if it is
        // not running.
        i.setAction("stop");
        startService(i);
    }

    private void sendUnlinkDropboxIntent() {

        Log.d("BoxStream", "Unlinking Dropbox account");

        Intent intent = new Intent(this, LinkActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity of the task before LinkActivity
        // starts, so Back cannot return to earlier screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction("unlink");
        startActivity(intent);
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onIsMultiPane() {
        return isXLargeTablet(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen.
     */
    private static boolean isXLargeTablet(Context context) {
        // The masked bits give the size class; for example a large screen yields
        // SCREENLAYOUT_SIZE_LARGE, which is below XLARGE, so the single-pane layout is used.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

}
