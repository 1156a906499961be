/*
 * Signs the user in to Dropbox, hands the resulting client to BoxStream, then moves on to
 * DonateActivity. onResume first tries a token stored in the "prefs" file, then one from the
 * Dropbox Auth flow, saving the latter; either way it builds a DbxClientV2 and passes it to
 * BoxStream.setDropboxApi. initializeUI runs next and, when a client exists, setLoggedIn starts
 * DonateActivity and finishes. An intent with ACTION_UNLINK makes onCreate sign out first,
 * revoking the token in the background and clearing stored credentials and the saved directory.
 */
package com.syvevel.boxstream;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.auth.DbxUserAuthRequests;

import junit.framework.Assert;

public class LinkActivity extends Activity
{
    /**
     * App key passed to Auth.startOAuth2Authentication when the link button is pressed.
     */
    final static private String APP_KEY = "YOUR_DROPBOX_APP_KEY";

    final static private String ACCOUNT_PREFS_NAME = "prefs";
    final static private String ACCESS_SECRET_NAME = "ACCESS_SECRET";

    /**
     * Static, so the client outlives instances of this activity within the process; logOut sets it
     * to null.
     */
    private static DbxClientV2 m_api;

    private boolean m_isLoggedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent != null && Constants.ACTION_UNLINK.equals(intent.getAction())) {
            Log.v(Constants.TAG, "Unlinking...");
            // Revoke the token and wipe Dropbox credentials from the app
            logOut();
        }

        setContentView(R.layout.activity_link);
        Log.v(Constants.TAG, "Set content view for link activity");

        // Here initializeUI can already find a client left by an earlier instance through the
        // static m_api, and then leaves straight for DonateActivity.
        initializeUI();

        if (m_isLoggedIn) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(Constants.TAG, getString(R.string.resume_activity));

        // Client identifier sent with each Dropbox request.
        DbxRequestConfig config = new DbxRequestConfig("BoxStream/2");

        String accessToken;

        // The token lives in the "prefs" file under ACCESS_SECRET.
        SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, MODE_PRIVATE);
        accessToken = prefs.getString(ACCESS_SECRET_NAME, null);

        if (accessToken == null) {
            Log.v(Constants.TAG, "No access token");
            // Auth.getOAuth2Token gives the token from a sign-in finished in this process, or null
            // if none finished.
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                Log.v(Constants.TAG, "No access token stored by Auth");
                prefs.edit().putString(LinkActivity.ACCESS_SECRET_NAME, accessToken).apply();
                m_api = new DbxClientV2(config, accessToken);
                BoxStream.setDropboxApi(m_api);

            } else {
                Log.v(Constants.TAG, "Retrieved access token from Auth");
            }
        } else {
            Log.v(Constants.TAG, "Retrieved access token from preferences");
            m_api = new DbxClientV2(config, accessToken);
            BoxStream.setDropboxApi(m_api);
        }

        // Called again so setLoggedIn sees the client built above; with one, this activity
        // finishes and DonateActivity starts.
        initializeUI();
    }

    private void initializeUI() {
        // Find the button in the UI and set an onClick listener to "link" it to the local app.
        ImageButton linkDropboxButton = findViewById(R.id.auth_button);
        Assert.assertNotNull(linkDropboxButton);
        linkDropboxButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Reaching here while logged in is treated as impossible, since setLoggedIn(true)
                // finishes the activity.
                if (m_isLoggedIn) {
                    Assert.fail();
                } else {

                    // Opens the Dropbox sign-in; the token is picked up through Auth on the next
                    // onResume.
                    Auth.startOAuth2Authentication(getBaseContext(), APP_KEY);
                }
            }
        });

        setLoggedIn(m_api != null);
    }

    private void clearKeys()
    {
        SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Clears the whole "prefs" file, which holds the access token, not just one key.
        edit.clear();
        edit.apply();
    }

    private void setLoggedIn(boolean isLoggedIn)
    {
        m_isLoggedIn = isLoggedIn;

        // Only the true case acts; false just records the state.
        if (isLoggedIn) {
            Log.d(Constants.TAG, "Starting donate activity");
            Intent intent = new Intent(LinkActivity.this, DonateActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void showToast(String msg)
    {
        Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        error.show();
    }

    private void logOut()
    {
        Log.i(Constants.TAG, "Revoking authentication token...");

        // Revocation runs in a background task; local state is cleared below without waiting for
        // it. With no client, as after a restart, there is nothing to revoke with.
        DbxUserAuthRequests auth = m_api != null ? m_api.auth() : null;
        if (auth != null) {
            RevokeToken revokeTask = new RevokeToken(getApplicationContext(), auth);
            revokeTask.execute();
        }

        m_api = null;
        // Auth keeps the last sign-in's result for the whole process; dropped so onResume does not
        // link the revoked token again.
        AuthActivity.result = null;

        // Update the UI state
        m_isLoggedIn = false;

        Log.i(Constants.TAG, "Clearing stored tokens and user preferences...");

        // Clear our stored keys
        clearKeys();
        clearAccountSpecificPrefs();
    }

    private void clearAccountSpecificPrefs() {
        // Works on the default preferences, separate from the "prefs" file, and removes only the
        // saved current directory.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(Constants.INST_STATE_CURRENT_DIR);
        edit.apply();
    }
}
