/*
 * Opens the local file as a stream in doInBackground and hands it, with the target path, to
 * DropboxClient.upload. onPostExecute then routes to exactly one callback method. The Context
 * argument is not stored.
 */
package com.velrevio.quickresume.utils.DropboxUtil;

import android.content.Context;
import android.os.AsyncTask;

import com.velrevio.quickresume.utils.DropboxUtil.core.api.files.DropboxFile;
import com.velrevio.quickresume.utils.DropboxUtil.core.v2.DropboxClient;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Uploads one local file off the main thread: execute(localPath, dropboxPath). A file already at
 * dropboxPath is replaced. The callback runs on the main thread.
 */
public class DropboxUploadTask extends AsyncTask<String, Void, DropboxFile> {

    private final DropboxClient client;
    private final UploadCallback callback;
    /**
     * Set only in doInBackground and read in onPostExecute, which AsyncTask runs afterwards; it
     * alone decides which callback fires.
     */
    private Exception exception;

    public interface UploadCallback {
        void onSuccess(DropboxFile result);

        void onFailure(Exception e);
    }

    public DropboxUploadTask(Context context, DropboxClient client, UploadCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected DropboxFile doInBackground(String... params) {
        // Both params are read inside the try, so a missing argument or a missing local file ends
        // in onFailure. Try-with-resources closes the stream either way.
        try (InputStream in = new FileInputStream(params[0])) {
            return client.upload(in, params[1]);
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(DropboxFile result) {
        super.onPostExecute(result);
        if (exception != null) {
            callback.onFailure(exception);
        } else {
            callback.onSuccess(result);
        }
    }
}
