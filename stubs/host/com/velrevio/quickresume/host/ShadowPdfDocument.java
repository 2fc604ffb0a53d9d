/*
 * Stand-in for the device's PDF renderer on the Robolectric host: android.graphics.pdf.PdfDocument.
 * Robolectric has no implementation of it (startPage throws "document is closed!"). Here each page
 * is drawn on a real Canvas over a Bitmap of the page size (Robolectric's NATIVE graphics mode
 * draws for real), and writeTo writes a real PDF file with Apache PDFBox: one PDF page per page,
 * of the page's size in points, holding the page's image.
 */
package com.velrevio.quickresume.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import dalvik.system.CloseGuard;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    /** Pixels per point of the page images, so that text stays readable when rendered at 2x. */
    static final int PIXELS_PER_POINT = 2;

    @RealObject
    private PdfDocument realDocument;

    private final List<PdfDocument.PageInfo> pageInfos = new ArrayList<>();
    private final List<Bitmap> pageBitmaps = new ArrayList<>();
    private PdfDocument.Page currentPage;
    private Bitmap currentBitmap;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        throwIfClosed();
        if (currentPage != null) {
            throw new IllegalStateException("Previous page not finished!");
        }
        if (pageInfo == null) {
            throw new IllegalArgumentException("page cannot be null");
        }
        currentBitmap = Bitmap.createBitmap(pageInfo.getPageWidth() * PIXELS_PER_POINT,
                pageInfo.getPageHeight() * PIXELS_PER_POINT, Bitmap.Config.ARGB_8888);
        currentBitmap.eraseColor(Color.WHITE);
        // As on the device: the canvas is in points, its origin is the content rect's top left
        // and drawing is clipped to the content rect.
        Rect content = pageInfo.getContentRect();
        Canvas canvas = new PageCanvas(currentBitmap, content.width(), content.height());
        canvas.setDensity(Bitmap.DENSITY_NONE);
        canvas.scale(PIXELS_PER_POINT, PIXELS_PER_POINT);
        canvas.clipRect(content);
        canvas.translate(content.left, content.top);
        currentPage = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        return currentPage;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        if (page == null) {
            throw new IllegalArgumentException("page cannot be null");
        }
        if (page != currentPage) {
            throw new IllegalStateException("invalid page");
        }
        pageInfos.add(page.getInfo());
        pageBitmaps.add(currentBitmap);
        currentPage = null;
        currentBitmap = null;
        ReflectionHelpers.callInstanceMethod(page, "finish");
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        throwIfClosed();
        if (currentPage != null) {
            throw new IllegalStateException("Current page not finished!");
        }
        if (out == null) {
            throw new IllegalArgumentException("out cannot be null!");
        }
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 0; i < pageInfos.size(); i++) {
                PdfDocument.PageInfo info = pageInfos.get(i);
                Bitmap bitmap = pageBitmaps.get(i);
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                int[] pixels = new int[w * h];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, w, h, pixels, 0, w);

                PDPage pdfPage = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
                pdf.addPage(pdfPage);
                PDImageXObject pageImage = LosslessFactory.createFromImage(pdf, image);
                try (PDPageContentStream content = new PDPageContentStream(pdf, pdfPage)) {
                    content.drawImage(pageImage, 0, 0, info.getPageWidth(), info.getPageHeight());
                }
            }
            pdf.save(out);
        }
    }

    @Implementation
    protected void close() {
        if (currentPage != null) {
            throw new IllegalStateException("Current page not finished!");
        }
        for (Bitmap bitmap : pageBitmaps) {
            bitmap.recycle();
        }
        pageBitmaps.clear();
        pageInfos.clear();
        closed = true;
        // The real constructor opened its CloseGuard; closed here so it does not report a leak.
        CloseGuard closeGuard = ReflectionHelpers.getField(realDocument, "mCloseGuard");
        closeGuard.close();
    }

    private void throwIfClosed() {
        if (closed) {
            throw new IllegalStateException("document is closed!");
        }
    }

    /** The page's canvas reports the content rect's size in points, as the device's does. */
    private static class PageCanvas extends Canvas {
        private final int width;
        private final int height;

        PageCanvas(Bitmap bitmap, int width, int height) {
            super(bitmap);
            this.width = width;
            this.height = height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }
    }
}
