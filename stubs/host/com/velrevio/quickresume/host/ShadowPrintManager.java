/*
 * Stand-in for the device's print system on the Robolectric host: android.print.PrintManager.
 * Robolectric has no print service (print() only logs that printing is unavailable). Here print()
 * runs the app's PrintDocumentAdapter as the print spooler does: onStart, onLayout with the chosen
 * attributes (US Letter when the app gives none), onWrite of all pages into a spool file, then
 * onFinish. The spool files of the jobs written so far are kept in order.
 */
package com.velrevio.quickresume.host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class ShadowPrintManager {

    private static final List<File> spooledJobs = new ArrayList<>();

    /** The spool files of the jobs that were written, oldest first. */
    public static List<File> getSpooledJobs() {
        return spooledJobs;
    }

    @Implementation
    protected PrintJob print(String printJobName, final PrintDocumentAdapter documentAdapter,
                             PrintAttributes attributes) {
        if (documentAdapter == null) {
            throw new IllegalArgumentException("documentAdapter cannot be null");
        }
        final PrintAttributes chosen = attributes != null ? attributes : new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setResolution(new PrintAttributes.Resolution("default", "default", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build();
        final File spool;
        final ParcelFileDescriptor destination;
        try {
            spool = File.createTempFile("print-job-", ".pdf");
            destination = ParcelFileDescriptor.open(spool, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        documentAdapter.onStart();
        documentAdapter.onLayout(null, chosen, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                documentAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                close(destination);
                                spooledJobs.add(spool);
                                documentAdapter.onFinish();
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                close(destination);
                                documentAdapter.onFinish();
                            }

                            @Override
                            public void onWriteCancelled() {
                                close(destination);
                                documentAdapter.onFinish();
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                close(destination);
                documentAdapter.onFinish();
            }

            @Override
            public void onLayoutCancelled() {
                close(destination);
                documentAdapter.onFinish();
            }
        }, new Bundle());
        // The app does not look at the job; none is tracked here.
        return null;
    }

    private static void close(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException e) {
            // Closing quietly, as the spooler does.
        }
    }
}
