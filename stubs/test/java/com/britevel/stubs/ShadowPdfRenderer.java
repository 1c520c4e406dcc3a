/*
 * Stand-in for Android's PDF renderer (android.graphics.pdf.PdfRenderer and its Page), whose native
 * PDF library Robolectric does not have: a Robolectric shadow (registered with shadows= in
 * robolectric.properties, the page as ShadowPdfRenderer$ShadowPage) that reads the document from
 * the given file descriptor and draws its pages with Apache PDFBox. Only what AsyncFileHandler calls:
 * open, page count, page size in points, render scaled to the whole bitmap (no clip, no transform),
 * close.
 */
package com.britevel.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer mRealObject;
    private ParcelFileDescriptor mInput;
    private PDDocument mDocument;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        mInput = input;
        // Not closed here: the renderer owns the descriptor until close().
        mDocument = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return mDocument.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, mRealObject), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        mDocument.close();
        mInput.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer mRenderer;
        private int mIndex;
        private PDRectangle mSize;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            mRenderer = Shadow.extract(renderer);
            mIndex = index;
            mSize = mRenderer.mDocument.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth() {
            return (int) mSize.getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) mSize.getHeight();
        }

        /** Draws the page over the bitmap's pixels, stretched to the bitmap's size. */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            int width = destination.getWidth();
            int height = destination.getHeight();
            // PDFBox clears to the background colour first: the page goes on a transparent image.
            BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = page.createGraphics();
            graphics.setBackground(new Color(0, true));
            try {
                new PDFRenderer(mRenderer.mDocument).renderPageToGraphics(mIndex, graphics,
                        width / mSize.getWidth(), height / mSize.getHeight());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                graphics.dispose();
            }
            int[] pixels = new int[width * height];
            destination.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            graphics = image.createGraphics();
            graphics.drawImage(page, 0, 0, null);
            graphics.dispose();
            image.getRGB(0, 0, width, height, pixels, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {
        }
    }
}
