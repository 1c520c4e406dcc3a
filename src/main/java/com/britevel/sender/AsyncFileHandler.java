package com.britevel.sender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Worker thread that prepares the files of a photo or document share: each picked image is copied
 * into the given folder as image_<i>.jpg, or each page of a PDF is rendered there as
 * image_<i>.jpg. The listener is called on this worker thread: onSaveOneDone per saved file, then
 * onSaveAllDone once.
 */
public class AsyncFileHandler extends Thread {
    private static final String TAG = "AsyncFileHandler";

    // PDF pages are measured in points (1/72 inch); rendered at twice that for a readable image.
    private static final int PDF_RENDER_SCALE = 2;

    public interface OnSaveListener {
        void onSaveOneDone(Uri uri);
        void onSaveAllDone();
    }

    private Context mContext;
    private OnSaveListener mListener;
    private String mPath;
    private List<Uri> mImageUris;
    private Uri mPdfUri;

    public AsyncFileHandler(Context context) {
        super(TAG);
        mContext = context.getApplicationContext();
    }

    public void setOnSaveListener(OnSaveListener listener) {
        mListener = listener;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public void setImageUris(List<Uri> uris) {
        mImageUris = uris;
    }

    public void setPdfUri(Uri uri) {
        mPdfUri = uri;
    }

    /** False when there is nothing to save. */
    public boolean isReady() {
        // True when either images or a PDF are set; run prefers the images when both are.
        return (mImageUris != null && !mImageUris.isEmpty()) || mPdfUri != null;
    }

    @Override
    public void run() {
        // When both are set, only the images are saved and the PDF is ignored.
        if (mImageUris != null) {
            for (int i = 0; i < mImageUris.size(); i++) {
                try {
                    // The index comes from the list position, so a skipped file leaves a gap: if
                    // the second image fails, the files are image_0.jpg and image_2.jpg.
                    saveDone(copyImage(mImageUris.get(i), getFile(i)));
                } catch (IOException e) {
                    // A file that cannot be read is skipped; the others are still shared.
                    Log.e(TAG, "run: cannot copy " + mImageUris.get(i) + ": " + e);
                }
            }
        } else if (mPdfUri != null) {
            try {
                renderPdf(mPdfUri);
            } catch (IOException e) {
                Log.e(TAG, "run: cannot render " + mPdfUri + ": " + e);
            }
        }
        // Called even when nothing was saved or the PDF failed partway, so the listener cannot
        // rely on a count of onSaveOneDone calls.
        Log.d(TAG, "run: all saved");
        if (mListener != null) {
            mListener.onSaveAllDone();
        }
    }

    private File getFile(int index) {
        // Names repeat on every run, so reusing a folder overwrites earlier files with the same
        // index.
        return new File(mPath, "image_" + index + ".jpg");
    }

    private void saveDone(File file) {
        Log.v(TAG, "saveDone: " + file.getPath());
        if (mListener != null) {
            mListener.onSaveOneDone(Uri.fromFile(file));
        }
    }

    private File copyImage(Uri uri, File file) throws IOException {
        try (InputStream in = mContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("no stream");
            }
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
        return file;
    }

    /**
     * Renders every page on a white background (PDF pages may be transparent) and saves it as
     * JPEG.
     */
    private void renderPdf(Uri uri) throws IOException {
        ParcelFileDescriptor fd = mContext.getContentResolver().openFileDescriptor(uri, "r");
        if (fd == null) {
            throw new IOException("no file descriptor");
        }
        // The renderer owns the descriptor and closes it.
        try (PdfRenderer renderer = new PdfRenderer(fd)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                File file = getFile(i);
                try (PdfRenderer.Page page = renderer.openPage(i);
                     OutputStream out = new FileOutputStream(file)) {
                    // Example: an A4 page of 595 x 842 points becomes a 1190 x 1684 bitmap, about
                    // 8 MB at 4 bytes per pixel.
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * PDF_RENDER_SCALE,
                            page.getHeight() * PDF_RENDER_SCALE, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    // Frees the pixels before the next page, so at most one page bitmap is held at
                    // a time.
                    bitmap.recycle();
                }
                // Reported only after the page and the stream are closed, so the listener always
                // sees a complete file.
                saveDone(file);
            }
        }
    }
}
