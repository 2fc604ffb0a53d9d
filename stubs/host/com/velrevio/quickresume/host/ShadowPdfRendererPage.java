/*
 * Stand-in for the device's PDF renderer on the Robolectric host: android.graphics.pdf.PdfRenderer.Page.
 * A page of the PDF that ShadowPdfRenderer read with Apache PDFBox: its size in points, and
 * render() draws the page, rendered by PDFBox, into the caller's Bitmap (scaled to the Bitmap, or
 * to destClip, when no transform is given, as on the device).
 */
package com.velrevio.quickresume.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {

    private ShadowPdfRenderer renderer;
    private int index;
    private int width;
    private int height;
    private boolean closed;

    @Implementation
    protected void __constructor__(PdfRenderer pdfRenderer, int index) {
        this.renderer = Shadow.extract(pdfRenderer);
        this.index = index;
        PDRectangle box = renderer.document.getPage(index).getCropBox();
        this.width = (int) box.getWidth();
        this.height = (int) box.getHeight();
    }

    @Implementation
    protected int getWidth() {
        throwIfClosed();
        return width;
    }

    @Implementation
    protected int getHeight() {
        throwIfClosed();
        return height;
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        throwIfClosed();
        Rect clip = destClip != null ? destClip
                : new Rect(0, 0, destination.getWidth(), destination.getHeight());
        Matrix matrix = new Matrix();
        if (transform != null) {
            matrix.set(transform);
        } else {
            matrix.postScale((float) clip.width() / width, (float) clip.height() / height);
            matrix.postTranslate(clip.left, clip.top);
        }
        // PDFBox renders the page at the matrix's scale; the result is drawn through the matrix.
        float[] values = new float[9];
        matrix.getValues(values);
        float scale = Math.max(Math.abs(values[Matrix.MSCALE_X]), Math.abs(values[Matrix.MSCALE_Y]));
        if (scale <= 0) {
            scale = 1;
        }
        BufferedImage image;
        try {
            image = renderer.pageRenderer.renderImage(index, scale, ImageType.ARGB);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        Bitmap pageBitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(destination);
        canvas.setDensity(Bitmap.DENSITY_NONE);
        canvas.clipRect(clip);
        canvas.concat(matrix);
        canvas.scale(1 / scale, 1 / scale);
        canvas.drawBitmap(pageBitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        pageBitmap.recycle();
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        closed = true;
        renderer.currentPage = null;
    }

    private void throwIfClosed() {
        if (closed) {
            throw new IllegalStateException("Already closed");
        }
    }
}
