/*
 * Drives the sign-in, donate and unlink screens through Robolectric and checks which activity each
 * one starts next, read from the application's queue of started intents. The link test and the
 * unlink test run against the local Dropbox server that AppHost creates, and check the access
 * token kept in the "prefs" shared preferences. Each call to nextActivity consumes one queued
 * intent, so the order of assertions follows the order in which the app starts screens.
 */
package com.syvevel.boxstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import com.dropbox.core.InvalidAccessTokenException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Linking, the donate screen and unlinking. */
public class AccountTest extends AppTestBase {
    /**
     * Removes and returns the oldest activity intent not yet read, or null when the app started
     * nothing since the last call.
     */
    private Intent nextActivity() {
        return shadowOf(host.app).getNextStartedActivity();
    }

    /**
     * Compares only the component's class name, so extras and actions on the intent are not
     * checked here.
     */
    private static void assertStarts(Class<?> activity, Intent intent) {
        assertEquals(activity.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void linkButtonSignsInAndAStoredTokenGoesStraightOn() throws Exception {
        // linkAccount returns whatever LinkActivity started after sign-in; listing the root with
        // the stored token then proves the token is one the local server accepts.
        assertStarts(DonateActivity.class, host.linkAccount());
        host.server.client(host.storedToken()).files().listFolder("");

        // A fresh LinkActivity with a token already stored shows no link button and goes on to
        // DonateActivity by itself.
        Robolectric.buildActivity(LinkActivity.class).setup();
        assertStarts(DonateActivity.class, nextActivity());
    }

    @Test
    public void donateScreenIsSkippedOnFirstLaunchThenOffersSkipAndDonate() {
        // On the first launch DonateActivity finishes at once and opens BoxStream.
        assertTrue(Robolectric.buildActivity(DonateActivity.class).setup().get().isFinishing());
        assertStarts(BoxStream.class, nextActivity());

        // The second launch shows the screen and starts nothing until a button is pressed, so the
        // first launch must have changed the state that made it skip.
        DonateActivity skip = Robolectric.buildActivity(DonateActivity.class).setup().get();
        assertFalse(skip.isFinishing());
        assertNull(nextActivity());
        skip.findViewById(R.id.button_skip).performClick();
        assertStarts(BoxStream.class, nextActivity());
        assertTrue(skip.isFinishing());

        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class).setup().get();
        donate.findViewById(R.id.button_donate).performClick();
        // The donate button queues two starts in order, the store page for the donate app and then
        // BoxStream.
        assertEquals("market://details?id=com.syvevel.boxstreamdonate", nextActivity().getDataString());
        assertStarts(BoxStream.class, nextActivity());
    }

    @Test
    public void installedDonateAppSkipsTheDonateScreen() {
        // Clears the first-launch flag, so only the installed package can be what makes the screen
        // finish.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(Constants.PREF_FIRST_TIME, false).commit();
        PackageInfo donateApp = new PackageInfo();
        donateApp.packageName = Constants.DONATE_APP_PKGNAME;
        shadowOf(host.app.getPackageManager()).installPackage(donateApp);

        assertTrue(Robolectric.buildActivity(DonateActivity.class).setup().get().isFinishing());
        assertStarts(BoxStream.class, nextActivity());
    }

    @Test
    public void unlinkStopsPlaybackRevokesTheTokenAndShowsTheLinkButton() throws Exception {
        BackgroundPlayerService service = play(host.start(), "A.mp3");
        String token = host.storedToken();
        // Points LinkActivity's static client at the local server with the live token, so the
        // revoke performed after unlinking reaches that server.
        AppHost.setStatic(LinkActivity.class, "m_api", host.server.client(token));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference unlink = settings.findPreference("unlink_dropbox");
        unlink.getOnPreferenceClickListener().onPreferenceClick(unlink);
        // Unlinking asks for confirmation; the positive button of the latest dialog confirms it,
        // and the settings screen finishes once the work is done.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(settings::isFinishing);

        Intent stopIntent = shadowOf(host.app).getNextStartedService();
        // Service starts without an action are skipped, leaving the first one that carries one,
        // which must be the stop request.
        while (stopIntent.getAction() == null)
            stopIntent = shadowOf(host.app).getNextStartedService();
        assertEquals(Constants.ACTION_STOP, stopIntent.getAction());
        // Robolectric does not hand started intents to the service, so the stop intent is
        // delivered to it by hand and must leave playback paused.
        host.serviceController.withIntent(stopIntent).startCommand(0, 1);
        assertEquals(BoxStreamModel.PlaybackState.PAUSED, service.getModel().getPlaybackState());

        Intent unlinkIntent = nextActivity();
        assertStarts(LinkActivity.class, unlinkIntent);
        ActivityController<LinkActivity> link = Robolectric.buildActivity(LinkActivity.class, unlinkIntent).setup();
        // Polls until the server rejects the old token, which shows LinkActivity revoked it rather
        // than only forgetting it locally.
        AppHost.waitFor(() -> {
            try {
                host.server.client(token).files().listFolder("");
                return false;
            } catch (InvalidAccessTokenException e) {
                return true;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertNull(host.storedToken());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).contains(Constants.INST_STATE_CURRENT_DIR));
        // After unlinking, LinkActivity stays open with its link button shown and starts nothing.
        assertFalse(link.get().isFinishing());
        assertEquals(View.VISIBLE, link.get().findViewById(R.id.auth_button).getVisibility());
        assertNull(nextActivity());

        // Writes the revoked token back into preferences and opens the unlink intent again; the
        // token is still cleared, so with that intent LinkActivity drops a stored token instead of
        // going on with it.
        host.app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("ACCESS_SECRET", token).commit();
        Robolectric.buildActivity(LinkActivity.class, unlinkIntent).setup();
        assertNull(host.storedToken());
    }
}
