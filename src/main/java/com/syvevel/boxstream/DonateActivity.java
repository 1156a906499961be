/*
 * Shows a donation prompt between linking and the main BoxStream screen. onCreate wires two
 * buttons that both launch BoxStream and close this activity, the donate one also calling
 * Utils.donate. It then decides whether the prompt is needed: on the first run, or when the donate
 * package is installed, it launches BoxStream at once and finishes. The first-run flag is cleared
 * in the same step, so the prompt can appear only from the second launch on.
 */
package com.syvevel.boxstream;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class DonateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);

        final Button buttonDonate = findViewById(R.id.button_donate);
        buttonDonate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBoxStream();
                Utils.donate(getBaseContext());
                finish();
            }
        });

        final Button buttonSkip = findViewById(R.id.button_skip);
        buttonSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBoxStream();
                finish();
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is read before it is written, so firstTime is true only on the run that finds
        // no stored value.
        final boolean firstTime = prefs.getBoolean(Constants.PREF_FIRST_TIME, true);
        prefs.edit().putBoolean(Constants.PREF_FIRST_TIME, false).apply();

        boolean installed = false;
        PackageManager pm = getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which leaves
            // installed false.
            pm.getPackageInfo(Constants.DONATE_APP_PKGNAME, PackageManager.GET_UNINSTALLED_PACKAGES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // The listeners above matter only when neither condition holds, because after finish()
        // here the layout is never shown.
        if (firstTime || installed) {
            startBoxStream();
            finish();
        }
    }

    private void startBoxStream() {
        Intent intent = new Intent(DonateActivity.this, BoxStream.class);
        startActivity(intent);
    }
}
