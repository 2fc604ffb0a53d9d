package com.velrevio.quickresume.utils.DropboxUtil.core.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Dropbox SDK's AuthActivity: the end of the sign-in. The sign-in page's redirect
 * to the scheme "db-" + app key (an ACTION_VIEW from DropboxWebActivity) opens this screen, which
 * keeps that intent in result for DropboxAuth to read, and closes.
 */
public class AuthActivity extends Activity {

    /** The last sign-in redirect; null before a sign-in and after sign-out. */
    public static Intent result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        result = getIntent();
        finish();
    }
}
