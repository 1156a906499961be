package com.syvevel.boxstream.stubs;

import android.content.Intent;

import com.dropbox.core.android.AuthActivity;

/**
 * Stand-in for Dropbox sign-in, a sign-in service that is not rebuilt here. Once the app has
 * started AuthActivity, a finished sign-in leaves its result where Auth.getOAuth2Token reads it;
 * this sets that result with a token that the local Dropbox server accepts.
 */
public class DropboxSignIn {
    public static String complete(LocalDropboxServer server) {
        String token = server.issueToken();
        Intent result = new Intent();
        result.putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:");
        result.putExtra(AuthActivity.EXTRA_ACCESS_SECRET, token);
        result.putExtra(AuthActivity.EXTRA_UID, "1");
        AuthActivity.result = result;
        return token;
    }
}
