/*
 * Revokes the current Dropbox access token through the given auth requests object on a background
 * thread, keeping the network call off the UI thread.
 */
package com.syvevel.boxstream;

import android.content.Context;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.auth.DbxUserAuthRequests;

import junit.framework.Assert;

// Used to asynchronously revoke the Dropbox access token.
public class RevokeToken extends AsyncTaskWithPriority<Void, Long, Boolean> {

    DbxUserAuthRequests m_auth;

    public RevokeToken(Context context, DbxUserAuthRequests auth) {
        super(10);
        m_auth = auth;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Assert.assertNotNull(m_auth);
        try {
            m_auth.tokenRevoke();
        } catch (DbxException e) {
            Log.e("BoxStream", e.getMessage());
        }
        // The result is true even when tokenRevoke threw; failures are only logged.
        return true;
    }
}
