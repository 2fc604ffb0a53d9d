package com.velrevio.quickresume.utils.DropboxUtil;

import android.content.Context;

import com.velrevio.quickresume.utils.DropboxUtil.core.v2.DropboxClient;

/**
 * The client the file list works with. The context is not kept: the client needs none.
 */
public class DropboxHelper {

    private static DropboxClient client;

    public static void init(Context context, DropboxClient dropboxClient) {
        client = dropboxClient;
    }

    public static DropboxClient getClient() {
        return client;
    }
}
