/*
 * Hands a file already on disk to the Android print framework as a print document. onLayout
 * finishes at once with document-type info and no page count. onWrite copies the file's bytes
 * unchanged into the descriptor the framework supplies and reports every page as written.
 */
package com.velrevio.quickresume.utils.pdf;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDocumentAdapter extends PrintDocumentAdapter {

    /**
     * Read again on every onWrite call, so the file must exist at write time; a missing file ends
     * in onWriteFailed.
     */
    private String filePath;

    public FileDocumentAdapter(String path) {
        filePath = path;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle extras) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return; 
        }
        // Passing true marks the layout as changed, so the framework asks for a fresh write after
        // each layout.
        callback.onLayoutFinished(new PrintDocumentInfo.Builder("name").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(filePath);
            output = new FileOutputStream(destination.getFileDescriptor());
            byte[] buf = new byte[1024];
            int bytesRead;
            // read returns -1 at end of file, which stops the loop; each chunk of up to 1024 bytes
            // is written as soon as it is read.
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
            // ALL_PAGES is reported whatever ranges were requested, because the whole file was
            // copied.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch(FileNotFoundException f) {
            f.printStackTrace();
            callback.onWriteFailed(f.getMessage());
        } catch(Exception e) {
            e.printStackTrace();
            callback.onWriteFailed(e.getMessage());
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch ( IOException e) {
                e.printStackTrace();
            }
        }
    }
}
