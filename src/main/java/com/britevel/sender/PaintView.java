/*
 * Implements a finger-drawing surface. A single finger builds a Path that is shown live through a
 * per-finger list that onDraw drains; on lift the path is committed, with a copy of the paint, to
 * a stroke list that supports bounded undo and redo. An optional background bitmap is drawn
 * underneath, and eraser mode switches the paint to a clearing transfer mode and outlines the
 * eraser under the finger. With transforms enabled, a two-finger pinch pauses drawing, then scales
 * and pans every stored stroke about the view centre; rotation reshapes them the same way on
 * request. Saving captures a view's drawing cache, crops it centred and writes a JPEG to the
 * shared Pictures collection; the callback is used without a null check everywhere except on
 * stroke commit.
 */
package com.britevel.sender;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Self-defined view for drawing objects.
 * It controls the path and color operations of the painting.
 */
public class PaintView extends View {

    /***************************************************************************
     *
     * Interface.
     *
     **************************************************************************/

    /**
    * Define Interface PaintCallback.
    */
    public interface PaintCallback {
        /**
         * Reports whether an undo is available: true on commit and after redo, false once the
         * stroke list is empty or twenty undos have been made in a row.
         */
        void onUndoable(boolean undoable);
        /**
         * Called with true after each undo and with false when redo leaves the undo count at zero.
         */
        void onRedoable(boolean redoable);
        /**
         * Receives the result of the JPEG compress in saveImageToAppFolder, reported before the
         * stream is closed.
         */
        void onSaveImageResult(boolean success);
        /**
         * Receives the arguments of each setTransform call synchronously, before the stored
         * strokes are moved on the UI queue.
         */
        void onTransform(float focusX, float focusY, float distanceX, float distanceY, float scaleFactor);
    }

    private static final String TAG = "PaintView";
    /**
     * Only pointer id 0 draws, because onTouchEvent drops events for higher ids; this also sizes
     * mDrawPath and the inner lists of mCurrentMoveList.
     */
    private static final int MAX_SUPPORTED_FINGERS = 1;
    /**
     * Upper bound on undos since the last commit; with 25 strokes, twenty undos leave five and
     * undo is then reported unavailable.
     */
    private static final int MAX_UNDO_COUNT = 20;
    private boolean mIsErasing = false;
    private boolean mIsImageLoaded = false;
    private boolean mIsDisabled = false;
    private int mPaintColor;
    private int mPreviousPaintColor;
    private float mFactor = 1.0f;
    private float mBrushSize;
    private float mLastBrushSize;
    private float mEraserSize;
    /**
     * Undos not yet redone; reset to zero by a new stroke or clearBrushes.
     */
    private float mUndoCount = 0;
    /**
     * Live path per finger; replaced with a fresh Path on lift so the committed stroke keeps its
     * geometry.
     */
    private Path[] mDrawPath;
    private Paint mDrawPaint;
    private Paint mCanvasPaint;
    private Canvas mDrawCanvas;
    private Bitmap mCanvasBitmap;
    /**
     * Undone strokes, with the most recently undone at the end; cleared by each new stroke, so
     * redo only restores strokes undone since then.
     */
    private CopyOnWriteArrayList<PaintPathPair> mUndoList = null;
    /**
     * Per-finger segments queued by ACTION_MOVE; each entry shares the live path and mDrawPaint,
     * and onDraw removes entries once drawn.
     */
    private CopyOnWriteArrayList<CopyOnWriteArrayList<PaintPathPair>> mCurrentMoveList = null;
    /**
     * Committed strokes in drawing order, each with its own paint copy.
     */
    private CopyOnWriteArrayList<PaintPathPair> mMoveList = null;
    private PaintCallback  mCallback;
    private Context mContext;
    /**
     * Last touch position per pointer id, used only to place the eraser outline.
     */
    private SparseArray<Point> mPointMap;
    private SparseBooleanArray mActivatedPointers;
    private boolean mEnableTransform = false;
    /**
     * Set when a pinch ends so the rest of that touch sequence neither draws nor commits; cleared
     * on the next up event.
     */
    private boolean mIgnoreOnceTouchEvent = false;
    private ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(
            getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            PointF preMove;
            float preScale;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = detector.getScaleFactor();
                // onScale returns false, so the detector keeps measuring from the gesture start
                // and getScaleFactor is cumulative; dividing by the previous value gives the step,
                // e.g. 1.2 then 1.5 yields steps 1.2 and 1.25.
                float updateScale = 1.f / preScale * scale;
                preScale = scale;
                PointF mid = new PointF(detector.getFocusX(), detector.getFocusY());
                // The pan step is the focus movement since the previous scale event, while the
                // scale pivots on the view centre rather than on the focus.
                PointF trans = new PointF(mid.x - preMove.x, mid.y - preMove.y);
                preMove = mid;
                setTransform(getWidth()/2, getHeight()/2, trans.x, trans.y, updateScale);
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Block drawing while the scale gesture is in progress
                mIsDisabled = true;
                // Resets the per-gesture baselines that onScale divides and subtracts against.
                preScale = 1.f;
                preMove = new PointF(detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Skip the pending up event so it does not commit a stroke
                mIsDisabled = false;
                // Moves after this point are ignored too, until the up event clears the flag.
                mIgnoreOnceTouchEvent = true;
            }
        });

    /***************************************************************************
     *
     * Class Functions.
     *
     **************************************************************************/

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mMoveList = new CopyOnWriteArrayList<>();
        mUndoList = new CopyOnWriteArrayList<>();
        mCurrentMoveList =  new CopyOnWriteArrayList<>();
        mCanvasPaint = new Paint(Paint.DITHER_FLAG);
        setLayerType(View.LAYER_TYPE_SOFTWARE, mDrawPaint);
        // Must follow the creation of mCurrentMoveList, to which setupDrawing adds one inner list
        // per finger; clearBrushes and onTouchEvent index those lists by pointer id.
        setupDrawing();
        mPointMap = new SparseArray<>();
    }

    /**
     * Empties committed, undone and in-progress strokes and the undo counter; the background flag
     * is left to the callers.
     */
    private void clearBrushes() {
        mUndoCount = 0;
        mMoveList.clear();
        mUndoList.clear();
        for (int idx = 0; idx < PaintView.MAX_SUPPORTED_FINGERS; idx++) {
            mCurrentMoveList.get(idx).clear();
        }
    }
    /**
     * Builds the stroke paint plus one path and one segment list per finger; mFactor is still 1
     * here, so the width is 10, and mPaintColor stays zero until a setColor call, since onDraw
     * copies it into the paint on each frame.
     */
    private void setupDrawing() {
        mActivatedPointers = new SparseBooleanArray();
        mDrawPaint = new Paint();
        mDrawPath = new Path[PaintView.MAX_SUPPORTED_FINGERS];
        for (int idx = 0; idx < PaintView.MAX_SUPPORTED_FINGERS; idx++) {
            mDrawPath[idx] = new Path();
            mCurrentMoveList.add(new CopyOnWriteArrayList<>());
        }
        mBrushSize = 10 * mFactor;
        mLastBrushSize = mBrushSize;
        mDrawPaint.setColor(mPaintColor);
        mDrawPaint.setAntiAlias(true);
        mDrawPaint.setStrokeWidth(mBrushSize * mFactor);
        mDrawPaint.setStyle(Paint.Style.STROKE);
        mDrawPaint.setStrokeJoin(Paint.Join.ROUND);
        mDrawPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        // A fresh RGB_565 bitmap and canvas are made on every size change; setBackgroundImage
        // draws through mDrawCanvas, so it needs this to have run first.
        mCanvasBitmap = Bitmap.createBitmap(newWidth, newHeight,
                Bitmap.Config.RGB_565);
        mDrawCanvas = new Canvas(mCanvasBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bitmap is drawn only once a background image is set; until then the bitmap made in
        // onSizeChanged is never shown.
        if (mIsImageLoaded) {
            canvas.drawBitmap(mCanvasBitmap, 0, 0, mCanvasPaint);
        }

        // Fill up all the strokes
        mDrawPaint.setColor(mPaintColor);
        // Committed strokes draw with their own paint copies, so the colour just set affects only
        // strokes in progress and later ones.
        for (PaintPathPair paintPathPair : mMoveList) {
            canvas.drawPath(paintPathPair.getPath(), paintPathPair.getPaint());
        }
        for (CopyOnWriteArrayList<PaintPathPair> currentList : mCurrentMoveList) {
            for (PaintPathPair paintPathPair : currentList) {
                canvas.drawPath(paintPathPair.getPath(), paintPathPair.getPaint());
                // CopyOnWriteArrayList iterates a snapshot, so removing during the loop is
                // allowed; each entry holds the whole live path so far, and removing it means it
                // is drawn on one frame only.
                currentList.remove(paintPathPair);
            }
        }

        // Draw circles for eraser
        if (mIsErasing) {
            mCanvasPaint.setStyle(Paint.Style.STROKE);
            mCanvasPaint.setStrokeWidth(3);
            // Loops by position but reads by key; the two match because pointer id 0 is the only
            // key ever stored.
            for (int idx = 0; idx < mPointMap.size(); idx++) {
                Point point = mPointMap.get(idx);
                if (point != null) {
                    // The radius is half the eraser size, which setEraserSize also uses as the
                    // stroke width, so the ring outlines what the eraser clears.
                    canvas.drawCircle(point.x, point.y, getEraserSize()/2, mCanvasPaint);
                }
            }
        }
    }

    /**
     * Clear all the drawings, reset the undo/redo list,
     * and set the view to redraw itself again.
    */
    public void startNewDrawing() {
        clearBrushes();
        // Dropping the flag hides the background image on the next draw.
        mIsImageLoaded = false;
        invalidate();        //refresh screen
    }

    /**
     * Make the latest stroke invisible temporarily,
     * and also handle the undo-button states.
    */
    public void undo() {
        if (mMoveList.size() > 0) {
            if (mUndoCount < MAX_UNDO_COUNT) {
                mUndoCount += 1;
                // Moves the newest committed stroke to the end of mUndoList.
                mUndoList.add(mMoveList.remove(mMoveList.size() - 1));
                invalidate();       //refresh screen
                mCallback.onRedoable(true);
            }
        }
        // Reached even when nothing was undone, so an undo on an empty list still reports undo as
        // unavailable.
        if (mMoveList.isEmpty() || mUndoCount == MAX_UNDO_COUNT) {
            mCallback.onUndoable(false);
        }
    }

    /**
     * Make the latest stroke visible temporarily,
     * and also handles the redo-button states.
     */
    public void redo() {
        if (mUndoList.size() > 0) {
            // After three undos the count is 3; three redos bring it back to 0, and the last one
            // reports redo as unavailable.
            mUndoCount -= 1;
            mMoveList.add(mUndoList.remove(mUndoList.size() - 1));
            invalidate();       //refresh screen
            mCallback.onUndoable(true);
        }
        if (mUndoCount == 0) {
            mCallback.onRedoable(false);
        }
    }

    /**
     * Detect user's touch event and draw paths following the movement of the touch point.
     * For every new touch down event. The new path follows finger's movement.
    */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // For ACTION_MOVE the action index is 0, so this is the first pointer's id; the MOVE
        // branch looks up each active pointer itself.
        int pointerIndex = motionEvent.getActionIndex();
        int pointerID = motionEvent.getPointerId(pointerIndex);
        // dispatch event to ScaleGestureDetector
        if (mEnableTransform) {
            // The detector is fed before the finger filter below, so the second finger of a pinch
            // still reaches it even though id 1 never draws.
            if (motionEvent.getPointerCount() <= 2)  mScaleDetector.onTouchEvent(motionEvent);
        }

        // Check whether touch event exceed maximum limit.
        if (pointerID >= MAX_SUPPORTED_FINGERS || mIsDisabled) return false;
        // Past the filter, the pointer id is 0 and drawing is enabled; when false is returned for
        // an initial ACTION_DOWN, Android does not deliver the rest of that gesture.
        try {
            float touchX = motionEvent.getX(pointerIndex);
            float touchY = motionEvent.getY(pointerIndex);
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    mActivatedPointers.put(pointerID, true);
                    // Starts the stroke at the touch point; nothing is drawn until the first move.
                    mDrawPath[pointerID].moveTo(touchX, touchY);
                    mPointMap.put(pointerID, new Point((int) touchX, (int) touchY));
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mIgnoreOnceTouchEvent) {
                        for (int idx = 0; idx < mActivatedPointers.size(); idx++) {
                            int key = mActivatedPointers.keyAt(idx);
                            int eventIndex = motionEvent.findPointerIndex(key);
                            if (eventIndex >= 0) {
                                mDrawPath[key].lineTo(motionEvent.getX(eventIndex), motionEvent.getY(eventIndex));
                                // Each move queues an entry pointing at the same live path and
                                // shared paint, so a colour or eraser change mid-stroke shows in
                                // the live drawing.
                                mCurrentMoveList.get(key).add(new PaintPathPair(mDrawPaint, mDrawPath[key]));
                                // setValueAt takes an index, which equals the key here because id
                                // 0 is the only entry.
                                mPointMap.setValueAt(key, new Point((int) motionEvent.getX(eventIndex), (int) motionEvent.getY(eventIndex)));
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    mActivatedPointers.delete(pointerID);
                    mPointMap.delete(pointerID);
                    // After a pinch, the stroke begun before it is dropped: its path is replaced
                    // below without being committed.
                    if (mIgnoreOnceTouchEvent) {
                        mIgnoreOnceTouchEvent = false;
                    } else {
                        // The paint is copied so later colour, size or eraser changes leave this
                        // stroke alone; the path object itself is kept, and the live slot gets a
                        // new one below.
                        mMoveList.add(new PaintPathPair(new Paint(mDrawPaint), mDrawPath[pointerID]));
                        // A new stroke ends the redo history.
                        mUndoList.clear();
                        mUndoCount = 0;
                        if (mCallback != null) mCallback.onUndoable(true);
                    }
                    mDrawPath[pointerID] = new Path();
                    mCurrentMoveList.get(pointerID).clear();
                    break;
                default:
                    // Other actions, such as cancel, return false without a redraw.
                    return false;
            }
        }catch(IllegalArgumentException error) {
            // getX and findPointerIndex throw on a bad pointer index; the error is logged and the
            // event still counts as handled.
            Log.e(TAG, "onTouchEvent: IllegalArgumentException");
        }
        invalidate();
        return true;
    }

    private void setIsErasing(boolean erasing) {
        mIsErasing = erasing;
        // The current paint colour is recorded as the previous colour before the mode switch.
        mPreviousPaintColor = mDrawPaint.getColor();
        int restoreColor = mPreviousPaintColor;
        // Restore latest color of pen while previous tool is eraser.
        if (restoreColor <= 0)
            restoreColor = mContext.getResources().getColor(R.color.red);

        // Set color "0" while mode transition from copy brush to eraser. Nothing changed within the flow except COPY brush.
        if (mIsErasing) {
            // CLEAR writes transparent pixels whatever the colour, so strokes drawn with this
            // paint wipe what they cover.
            mDrawPaint.setColor(0);
            PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
            mDrawPaint.setXfermode(xfermode);
        } else {
            // onDraw overwrites the paint colour with mPaintColor on each frame, so the colour set
            // here holds only until the next draw.
            mDrawPaint.setColor(restoreColor);
            mDrawPaint.setXfermode(null);
        }
    }

    public void setColor(String newColor) {
        mPreviousPaintColor = mDrawPaint.getColor();
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse; invalidate
        // lets onDraw copy the new colour into the paint.
        mPaintColor = Color.parseColor(newColor);
        invalidate();
    }

    public void setColor(int newColor) {
        mPreviousPaintColor = mDrawPaint.getColor();
        mPaintColor = newColor;
        invalidate();
    }

    public void setColor(int newColor, int mask) {
        mPreviousPaintColor = mDrawPaint.getColor();
        // For example, 0xFF123456 with mask 0x00FFFFFF gives 0x00123456, a fully transparent
        // colour.
        mPaintColor = newColor & mask;
        invalidate();
    }

    public float getBrushSize() {
        return mBrushSize;
    }

    public void setBrushSize(float newSize) {
        // Picking a brush re-enables drawing and leaves eraser mode; with mFactor 2, a size of 5
        // gives a stroke width of 10.
        setDisable(false);
        mBrushSize = newSize * mFactor;
        mDrawPaint.setStrokeWidth(mBrushSize);
        setIsErasing(false);
    }

    public float getEraserSize() {
        return mEraserSize;
    }

    public void setEraserSize(float size) {
        // Picking an eraser size re-enables drawing and enters eraser mode; the scaled size also
        // sets the outline radius in onDraw.
        setDisable(false);
        mEraserSize = size * mFactor;
        mDrawPaint.setStrokeWidth(mEraserSize);
        setIsErasing(true);
    }

    public float getLastBrushSize() {
        return mLastBrushSize;
    }

    public void setLastBrushSize(float lastSize) {
        // The value is only stored; the paint width is not changed here.
        mLastBrushSize = lastSize  * mFactor;
    }

    // Since most of the case the screen will clear-up after onResume() or onPause().
    // When the user wants to use the image as the background, the new drawing
    // is added to the canvas with the background image.
    public void setBackgroundImage(Bitmap bitmap) {
        mIsImageLoaded = true;
        // Strokes are cleared so drawing starts fresh over the image; mDrawCanvas comes from
        // onSizeChanged, so the view must have been sized first.
        clearBrushes();
        mCanvasBitmap = bitmap;
        mDrawCanvas.drawBitmap(mCanvasBitmap, new Matrix(), null);
        invalidate();
    }

    public void setFactor(float factor) {
        // Affects only later size setters; existing strokes and the current width keep their old
        // scale.
        mFactor = factor;
    }

    /***************************************************************************
     *
     * Image save operations.
     *
     **************************************************************************/

    public void setDisable(boolean disable){
        // The pinch detector also toggles this flag and the size setters reset it, so an external
        // disable lasts only until one of those runs.
        mIsDisabled = disable;
    }

    public boolean isEraseMode() {
        return mIsErasing;
    }

    public boolean isClean() {
        // Undone strokes don't count, so a drawing whose strokes were all undone is reported
        // clean.
        return mMoveList.size() == 0;
    }

    /**
     * Save the screen as an image and insert to the picture gallery.
     *
     * @param rootView The last displayed root view before saving.
     * @param canvasSize The size of image should be saved.
     * @param uri The url of the image file we want to write.
     */
    public void saveImage(View rootView, Point canvasSize, Uri uri, String fileName) {
        // Posted to the view's message queue, so the capture runs on the UI thread after events
        // already queued.
        this.post(new Runnable() {
            @SuppressWarnings("ResultOfMethodCallIgnored")
            @Override
            public void run() {
                Log.d(TAG, "saveImage++");
                try {
                    rootView.setDrawingCacheEnabled(true);
                    // Crop the drawing cache to the center
                    Bitmap drawingCache = rootView.getDrawingCache();
                    // Crops a canvasSize region centred in the cache: a 1080x1920 cache and a
                    // 1080x1080 canvas give offsets 0 and 420.
                    Bitmap capture = Bitmap.createBitmap(drawingCache, (drawingCache.getWidth() - canvasSize.x) / 2, (drawingCache.getHeight() - canvasSize.y) / 2, canvasSize.x, canvasSize.y);
                    rootView.setDrawingCacheEnabled(false);
                    if (uri != null) {
                        Log.v(TAG, "saveImage: uri = " + uri.getPath());
                        // The URI's path is opened as a plain file and receives a JPEG at quality
                        // 85; the same capture is then also stored in the shared Pictures
                        // collection.
                        try (FileOutputStream outputStream = new FileOutputStream(new File(uri.getPath()))) {
                            capture.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
                            outputStream.flush();
                        }
                    }
                    saveImageToAppFolder(capture, fileName);
                } catch (FileNotFoundException err) {
                    Log.e(TAG, "File not found: " + err.getMessage());
                } catch (IOException err) {
                    Log.e(TAG, "Error accessing file: " + err.getMessage());
                }
                Log.d(TAG, "saveImage--");
            }
        });
    }

    public void saveBitmapImage(Bitmap textureBitmap, String fileName) {
        this.post(new Runnable() {
            @SuppressWarnings("ResultOfMethodCallIgnored")
            @Override
            public void run() {
                Log.d(TAG, "saveBitmapImage++");
                try {
                    saveImageToAppFolder(textureBitmap, fileName);
                } catch (FileNotFoundException err) {
                    Log.e(TAG, "saveBitmapImage: File not found: " + err.getMessage());
                } catch (IOException err) {
                    Log.e(TAG, "saveBitmapImage: Error accessing file: " + err.getMessage());
                }
                Log.d(TAG, "saveBitmapImage--");
            }
        });
    }

    /**
     * Save edited drawing to gallery
     * @param rootView The last displayed root view before saving.
     */
    public void saveEditedImage(View rootView, String fileName) {
        this.post(new Runnable() {
            @SuppressWarnings("ResultOfMethodCallIgnored")
            @Override
            public void run() {
                Log.d(TAG, "saveEditedImage++");
                try {
                    rootView.setDrawingCacheEnabled(true);
                    // Crop the drawing cache to the center
                    Bitmap drawingCache = rootView.getDrawingCache();
                    // Crops to the root view's own size, centred in the same way as saveImage.
                    Bitmap capture = Bitmap.createBitmap(drawingCache, (drawingCache.getWidth() - rootView.getWidth()) / 2, (drawingCache.getHeight() - rootView.getHeight()) / 2, rootView.getWidth(), rootView.getHeight());
                    rootView.setDrawingCacheEnabled(false);
                    saveImageToAppFolder(capture, fileName);
                } catch (FileNotFoundException err) {
                    Log.e(TAG, "saveEditedImage: File not found: " + err.getMessage());
                } catch (IOException err) {
                    Log.e(TAG, "saveEditedImage: Error accessing file: " + err.getMessage());
                }
                Log.d(TAG, "saveEditedImage--");
            }
        });
    }

    /**
     * On Android 10 and later the image goes through MediaStore into a subfolder of Pictures;
     * earlier versions write straight into the public Pictures directory, replacing any file with
     * the same name.
     */
    private void saveImageToAppFolder(Bitmap image, String fileName) throws IOException {
        OutputStream outputStream;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = getContext().getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/CollaVision");
            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            // insert returns null on failure, which the callers hear of as an IOException.
            if (imageUri == null) throw new IOException("MediaStore insert failed");
            outputStream = resolver.openOutputStream(imageUri);
        } else {
            String imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
            File file = new File(imagesDir, fileName);
            outputStream = new FileOutputStream(file);
        }
        boolean success = image.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
        // The result is reported before the stream is closed; an error from close reaches the
        // caller's catch blocks instead.
        mCallback.onSaveImageResult(success);
        Objects.requireNonNull(outputStream).close();
    }

    /***************************************************************************
     *
     * Path operations based on Matrix transformer.
     *
     **************************************************************************/

    public void setPathRotation(int rotation, float xScale, float yScale) {
        // Posted so the change runs on the UI thread; committed and undone strokes are turned, but
        // in-progress ones are not.
        this.post(new Runnable() {
            @Override
            public void run() {
                // Undone strokes turn too, so a redo puts them back in line with the drawing.
                List<PaintPathPair> strokes = new ArrayList<>(mMoveList);
                strokes.addAll(mUndoList);
                for (PaintPathPair paintPathPair : strokes) {
                    Path path = paintPathPair.getPath();
                    Matrix transform = new Matrix();
                    RectF mapRect = new RectF(); // path before rotate
                    RectF trgRect = new RectF(); // path after rotate
                    path.computeBounds(mapRect, true);
                    // Rotates each stroke about the centre of its own bounds.
                    transform.postRotate(rotation, mapRect.centerX(), mapRect.centerY());
                    path.transform(transform);
                    path.computeBounds(trgRect, true);
                    transform.reset();
                    float dy = -trgRect.bottom + mapRect.right;
                    // For a quarter turn, this places each stroke where (x, y) → (width − y, x)
                    // would: left edge at width minus old bottom, bottom at old right. With width
                    // 1000 and bounds 100,200,300,250, rotation gives left 175 and bottom 325; dx
                    // 575 and dy −25 move them to 750 and 300.
                    float dx = -trgRect.left + getWidth() - mapRect.bottom;
                    transform.postTranslate(dx, dy);
                    // Scales about the top-right corner (width, 0); stroke widths are left
                    // unchanged.
                    transform.postScale(xScale, yScale, getWidth(), 0);
                    path.transform(transform);
                }
                invalidate();
            }
        });
    }

    public void setTransform(float focusX, float focusY, float distanceX, float distanceY, float scaleFactor) {
        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
        // preTranslate applies the pan before the scale, so a point p maps to focus + s·(p + d −
        // focus); with focus (500, 500), d (10, 0) and s 2, the point (500, 500) goes to (520,
        // 500).
        matrix.preTranslate(distanceX, distanceY);
        // Called synchronously and without a null check, before the posted stroke update.
        mCallback.onTransform(focusX, focusY, distanceX, distanceY, scaleFactor);
        this.post(new Runnable() {
            @Override
            public void run() {
                // Undone strokes move too, so a redo puts them back in line with the drawing.
                List<PaintPathPair> strokes = new ArrayList<>(mMoveList);
                strokes.addAll(mUndoList);
                for (PaintPathPair paintPathPair : strokes) {
                    Path path = paintPathPair.getPath();
                    Paint paint = paintPathPair.getPaint();
                    // Widths scale with the geometry; each committed stroke has its own paint
                    // copy, so the live paint's width is unaffected.
                    paint.setStrokeWidth(paint.getStrokeWidth() * scaleFactor);
                    path.transform(matrix);
                }
                invalidate();
            }
        });
    }

    /***************************************************************************
     *
     * Callback functions.
     *
     **************************************************************************/

    public void setPaintCallback(PaintCallback callback) {
        mCallback = callback;
    }

    public void enableTransform(boolean enable) {
        // Only controls whether touch events reach the pinch detector.
        mEnableTransform = enable;
    }
}
