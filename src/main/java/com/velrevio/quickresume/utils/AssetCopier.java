/*
 * Copies a packaged asset to a file on a background thread and reports the result on the main
 * thread, and also offers static helpers that copy and delete files. getInstance keeps one shared
 * instance holding the context of its first call. copyAssetAsync runs copyAsset, which sets
 * success and errorMessage, and then posts message 1 or message 0 with the error text to handler.
 * The handler calls the listener only if one is set when the message arrives, so setListener has
 * to run before the copy finishes. The static helpers report failure through return codes or
 * booleans.
 */
package com.velrevio.quickresume.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AssetCopier {

    /**
     * Created lazily without locking; only the first caller's context is stored, and contexts
     * passed later are ignored.
     */
    private static AssetCopier instance;

    private Context context;
    /**
     * Written by copyAsset and read straight after it inside the same synchronized block.
     */
    private volatile boolean success;
    private String errorMessage;

    public static AssetCopier getInstance(Context context) {
        if(instance == null) {
            instance = new AssetCopier(context);
        }
        return instance;
    }

    private AssetCopier(Context context) {
        this.context = context;
    }

    /**
     * targetPath must be a file path
     * */
    public AssetCopier copyAssetAsync(final String assetName, final String targetPath) {
        // Copies on a new thread and reports through handler on the main looper. success and
        // errorMessage are shared fields, so overlapping calls take turns to copy and report.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (AssetCopier.this) {
                    copyAsset(context, assetName, targetPath);
                    if(success) {
                        // Message 1 carries no object; message 0 carries the error text as obj.
                        handler.obtainMessage(1).sendToTarget();
                    } else {
                        handler.obtainMessage(0, errorMessage).sendToTarget();
                    }
                }
            }
        }).start();
        // Returns before the copy starts, so a call can be chained straight into setListener.
        return this;
    }

    /**
     * Returns 0 on success and -1 on any exception, such as a missing source; an existing target
     * is truncated and overwritten.
     */
    public static int copyFile(String oldPath, String newPath) {
        try (InputStream inStream = new FileInputStream(oldPath); //读入原文件
             FileOutputStream fs = new FileOutputStream(newPath)) {
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ( (length = inStream.read(buffer)) > 0) {
                fs.write(buffer, 0, length);
            }
            return 0;

        }
        catch (Exception e) {
            return -1;
        }

    }

    // 删除指定目录下文件及目录
    // Returns -1 also when an entry cannot be deleted, such as a subdirectory that is not empty.
    public static int clearDirectory(File dirPath) {
        // A path that is not a directory returns 0 and deletes nothing; a null listFiles result,
        // as on an I/O error, throws here and is turned into -1.
        try {
            int result = 0;
            if (dirPath.isDirectory()) {
                File[] files = dirPath.listFiles();
                for (int i = 0; i < files.length; i++) {
                    // Keeps looping after a failed delete, so every entry that can be deleted is
                    // still removed.
                    if (!files[i].delete())
                        result = -1;
                }
            }
            return result;

        }
        catch (Exception e) {
            return -1;
        }
    }

    //删除文件
    public static boolean deleteFile(String filePath) {
        // Returns false for a missing path or a directory; otherwise it returns what File.delete
        // returns.
        File file = new File(filePath);
        if ( (!file.exists()) || (!file.isFile())) {
            return false;
        }
        return file.delete() ? true : false;
    }

    //删除目录及目录下的文件
    public static boolean deleteDirectory(String dirPath) {
        // File drops the trailing separator again, so dirFile.toString() below has no trailing
        // slash.
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        File dirFile = new File(dirPath);
        if ( (!dirFile.exists()) || (!dirFile.isDirectory())) {
            return false;
        }
        // Holds the result of the latest child delete; the first failure stops the loop and the
        // method returns false, leaving the remaining entries in place.
        boolean flag = true;

        //删除文件夹中的所有文件包括子目录
        File[] files = dirFile.listFiles();
        // Unlike clearDirectory, this method catches no exceptions, so any thrown here reach the
        // caller.
        for (int i = 0; i < files.length; i++) {

            //删除子文件
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }

            //删除子目录
            else if (files[i].isDirectory()) {
                // The recursion empties and removes each subdirectory before this directory itself
                // is deleted.
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }
        if (!flag) {
            return false;
        }

        // The app's files directory is emptied but kept: called on that path, the method returns
        // true once its contents are gone.
        if (dirFile.toString().equals("/data/data/com.velrevio.quickresume/files")) {
            return true;
        }

        if (dirFile.delete()) {
            return true;
        }
        else {
            return false;
        }

    }

    private ResultListener listener;
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread posts
     * the message.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive while no listener is set are dropped.
            if(listener != null) {
                if(msg.what == 1) {
                    listener.onSuccess();
                }
                if(msg.what == 0) {
                    listener.onError(msg.obj.toString());
                }
            }
        }
    };

    /**
     * Both callbacks are delivered by handler on the main thread.
     */
    public interface ResultListener {
        void onSuccess();
        void onError(String err);
    }


    /**
     * Copies only when the target does not exist. An existing file counts as success without any
     * check of its contents, so a failed copy deletes the file it started. The parent directory
     * must already exist for createNewFile.
     */
    private void copyAsset(Context context, String assetName, String targetPath) {
        try {
            File file = new File(targetPath);
            if (!file.exists()) {

                // Creates the empty file first, so if the asset fails to open afterwards, the
                // catch block removes it.
                file.createNewFile();

                try (InputStream is = context.getAssets().open(assetName);
                     FileOutputStream fos = new FileOutputStream(file)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    // Copies in 1024-byte chunks until read returns -1.
                    while ( (length = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, length);
                    }
                    fos.flush();
                }
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            new File(targetPath).delete();
            // copyAssetAsync reads this value under the same lock as soon as copyAsset returns.
            this.errorMessage = e.getMessage();
            success = false;
        }
    }

}
