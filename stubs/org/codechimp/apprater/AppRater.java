/*
 * Counts each launch in private preferences and shows the rate dialog from the seventh on; Rate or
 * No thanks stop it for good, and Later sets the count back to zero.
 */
package org.codechimp.apprater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Stand-in for the AppRater library, which Maven Central does not serve. It counts launches and,
 * after a few, asks the user to rate the app on its store page, unless the user rated it already
 * or said no thanks.
 */
public class AppRater {
    private static final String PREFS_NAME = "apprater";
    private static final String PREF_LAUNCH_COUNT = "launch_count";
    private static final String PREF_DONT_SHOW_AGAIN = "dont_show_again";
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false))
            return;

        long launches = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
        prefs.edit().putLong(PREF_LAUNCH_COUNT, launches).apply();
        if (launches >= LAUNCHES_UNTIL_PROMPT)
            showRateDialog(context);
    }

    public static void showRateDialog(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        new AlertDialog.Builder(context)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy " + appName + ", please take a moment to rate it.")
                .setPositiveButton("Rate", (dialog, which) -> {
                    prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply();
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                })
                .setNeutralButton("Later", (dialog, which) ->
                        prefs.edit().putLong(PREF_LAUNCH_COUNT, 0).apply())
                .setNegativeButton("No thanks", (dialog, which) ->
                        prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply())
                .show();
    }
}
