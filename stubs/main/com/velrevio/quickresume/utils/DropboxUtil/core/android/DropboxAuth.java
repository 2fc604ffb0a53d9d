package com.velrevio.quickresume.utils.DropboxUtil.core.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velrevio.quickresume.views.activity.setting.DropboxWebActivity;

import java.io.File;

/**
 * Stand-in for the Dropbox SDK's sign-in (Auth): there is no Dropbox account here. The "account"
 * is a local folder, the one named by the system property dropbox.root, else the app's own
 * "dropbox" folder (Context.getDir, beside files/, which a restore deletes). The access token the
 * stand-in makes is that folder's path, and the user id is the folder's name.
 * startOAuth opens the app's in-app sign-in page, DropboxWebActivity, on a local page whose
 * "Allow" link is the redirect "db-" + app key + "://1/connect?access_token=...&uid=...". That
 * redirect reaches AuthActivity, and the token and user id are read from it.
 */
public class DropboxAuth {

    public static void startOAuth(Context context, String appKey) {
        String rootPath = System.getProperty("dropbox.root");
        File folder = rootPath != null ? new File(rootPath) : context.getDir("dropbox", Context.MODE_PRIVATE);
        folder.mkdirs();
        Uri redirect = new Uri.Builder().scheme("db-" + appKey).authority("1").path("connect")
                .appendQueryParameter("access_token", folder.getAbsolutePath())
                .appendQueryParameter("uid", folder.getName())
                .build();
        String page = "<html><body><h3>Dropbox (local stand-in)</h3>"
                + "<p>Quick Resume asks to use the folder " + folder.getAbsolutePath() + "</p>"
                + "<p><a id=\"allow\" href=\"" + redirect.toString().replace("&", "&amp;") + "\">Allow</a></p>"
                + "</body></html>";
        Intent intent = new Intent(context, DropboxWebActivity.class);
        intent.setData(Uri.parse("data:text/html;charset=utf-8," + Uri.encode(page)));
        context.startActivity(intent);
    }

    public static String getAccessToken() {
        return redirectParameter("access_token");
    }

    public static String getUid() {
        return redirectParameter("uid");
    }

    private static String redirectParameter(String name) {
        if (AuthActivity.result == null || AuthActivity.result.getData() == null) {
            return null;
        }
        return AuthActivity.result.getData().getQueryParameter(name);
    }
}
