/*
 * doInBackground calls DropboxClient.listFolder with the one path argument and keeps any
 * exception. onPostExecute then calls onFailed with that exception or onListed with the result.
 */
package com.velrevio.quickresume.utils.DropboxUtil;

import android.os.AsyncTask;

import com.velrevio.quickresume.utils.DropboxUtil.core.api.files.ListFolderResult;
import com.velrevio.quickresume.utils.DropboxUtil.core.v2.DropboxClient;

/**
 * Lists one Dropbox folder off the main thread; execute(path), "" for the root. The callback runs
 * on the main thread.
 */
public class FolderListTask extends AsyncTask<String, Void, ListFolderResult> {

    private final DropboxClient client;
    private final FolderListCallback callback;
    private Exception exception;

    public interface FolderListCallback {
        void onListed(ListFolderResult result);

        void onFailed(Exception e);
    }

    public FolderListTask(DropboxClient client, FolderListCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        try {
            // Calling execute() with no argument throws ArrayIndexOutOfBoundsException here, which
            // the catch turns into onFailed.
            return client.listFolder(params[0]);
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        super.onPostExecute(result);
        // The stored exception, not a null result, marks failure, so a null listing with no
        // exception still reaches onListed.
        if (exception != null) {
            callback.onFailed(exception);
        } else {
            callback.onListed(result);
        }
    }
}
