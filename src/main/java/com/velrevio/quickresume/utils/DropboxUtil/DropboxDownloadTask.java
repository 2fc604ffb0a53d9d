package com.velrevio.quickresume.utils.DropboxUtil;

import android.content.Context;
import android.os.AsyncTask;

import com.velrevio.quickresume.utils.DropboxUtil.core.api.files.DropboxFile;
import com.velrevio.quickresume.utils.DropboxUtil.core.v2.DropboxClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Downloads one Dropbox file off the main thread into files/QuickResume_Android.zip, the archive
 * DropBoxActivity unzips and checks, whatever the file's own name. The callback runs on the main
 * thread with that local file.
 */
public class DropboxDownloadTask extends AsyncTask<DropboxFile, Void, File> {

    private final DropboxClient client;
    private final DownloadCallback callback;
    private Exception exception;

    public interface DownloadCallback {
        void onSuccess(File result);

        void onFailure(Exception e);
    }

    public DropboxDownloadTask(Context context, DropboxClient client, DownloadCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected File doInBackground(DropboxFile... params) {
        // files/ is deleted after each restore, so it is made again here.
        File file = new File("/data/data/com.velrevio.quickresume/files" + File.separator + "QuickResume_Android.zip");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            client.download(params[0].getPath(), out);
            return file;
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (exception != null) {
            callback.onFailure(exception);
        } else {
            callback.onSuccess(result);
        }
    }
}
