package com.velrevio.quickresume.utils.DropboxUtil;

import com.velrevio.quickresume.utils.DropboxUtil.core.v2.DropboxClient;

/**
 * Holds the one Dropbox client of the app, made from the stored access token.
 */
public class DropboxClientFactory {

    private static DropboxClient client;

    public static void setAccessToken(String accessToken) {
        client = new DropboxClient(accessToken);
    }

    /** Null before setAccessToken and after clearClient. */
    public static DropboxClient getClient() {
        return client;
    }

    public static void clearClient() {
        client = null;
    }
}
