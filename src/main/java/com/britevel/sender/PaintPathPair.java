package com.britevel.sender;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * One stroke of PaintView: the path and the paint it is drawn with. The references are kept as
 * given, so changes PaintView makes to them in place show on the next draw.
 */
public class PaintPathPair {
    private final Paint mPaint;
    private final Path mPath;

    /**
     * Neither argument is checked, so a null paint or path is stored and returned unchanged.
     */
    public PaintPathPair(Paint paint, Path path) {
        mPaint = paint;
        mPath = path;
    }

    public Paint getPaint() {
        return mPaint;
    }

    public Path getPath() {
        return mPath;
    }
}
