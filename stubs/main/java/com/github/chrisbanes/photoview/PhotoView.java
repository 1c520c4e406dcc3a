// Stand-in for com.github.chrisbanes.photoview.PhotoView (that library is not served by the registries):
// an ImageView whose zoom and pan come from io.getstream.photoview's PhotoViewAttacher (its own PhotoView
// class is final).
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import io.getstream.photoview.PhotoViewAttacher;

/**
 * An ImageView that can be zoomed and panned by touch.
 */
public class PhotoView extends AppCompatImageView {
    private final PhotoViewAttacher mAttacher;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAttacher = new PhotoViewAttacher(this);
    }

    /**
     * Unlike the library's PhotoView, setImageDrawable and setImageResource don't refresh the zoom
     * here.
     */
    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        mAttacher.update();
    }

    public void setZoomable(boolean zoomable) {
        mAttacher.setZoomable(zoomable);
    }

    public void getSuppMatrix(Matrix matrix) {
        mAttacher.getSuppMatrix(matrix);
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        mAttacher.setOnMatrixChangeListener(listener);
    }
}
