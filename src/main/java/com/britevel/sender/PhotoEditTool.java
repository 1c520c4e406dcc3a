/*
 * Hosts the photo-editing controls (pen, marker pen, eraser, rotation, colour palette) and
 * forwards each choice to a PaintView and ImageView supplied from outside. The caller must call
 * setPaintView, setImageView and setImageUri before initPaintValues, because initPaintValues and
 * the click handlers use those views straight away. The selected state of the tool buttons is the
 * shared state. getActiveMenuRid reads it, and the dot preview, colour and seek bar logic branch
 * on its result. Each tool's size and colour are kept in a PenInfo and pushed to the PaintView
 * when the tool is picked. Buttons registered from outside run undo, redo, save and exit, and
 * PaintView callbacks enable undo and redo and report save results.
 */
package com.britevel.sender;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class PhotoEditTool extends ConstraintLayout implements PaintView.PaintCallback{
    private static final String TAG = "PhotoEditTool";
    /**
     * Serves as the starting size of every tool and also as a fixed pixel offset added to the
     * preview dot, so progress 0 still shows a 10 px dot.
     */
    private static final int DEFAULT_PEN_SIZE = 10;
    /**
     * Function codes for setExternalButton; the default branch of the click listener dispatches on
     * them.
     */
    public static final int EXTERNAL_FUNCTION_UNDO = 1;
    public static final int EXTERNAL_FUNCTION_REDO = 2;
    public static final int EXTERNAL_FUNCTION_SAVE = 3;
    public static final int EXTERNAL_FUNCTION_EXIT = 4;
    private ConstraintLayout mPenMenu, mColorMenu, mEraserMenu, mRotationMenu;
    /**
     * Maps each tool button id to the submenu it reveals. Pen and marker pen share mPenMenu, so
     * four keys point at three menus. The key set is also the list of buttons whose selected flag
     * marks the active tool.
     */
    private HashMap<Integer, ConstraintLayout> mMenuList = new HashMap<>();
    /**
     * Maps outside buttons to function codes. Registering the same view again replaces its earlier
     * code.
     */
    private HashMap<View, Integer> mExternalButtonList = new HashMap<>();
    private ImageButton mPaletteButton;
    private SeekBar mPenProgressBar, mEraserProgressBar;
    private View mRootView;
    private PaintView mPaintView;
    private ImageView mImageView;
    private Uri mUri;
    /**
     * Swatch ids in order; position i here matches index i in both colour arrays used by
     * setPenColor and getIndexByColor.
     */
    private int mColorList[] = {
            R.id.photo_edit_tool_color_1,
            R.id.photo_edit_tool_color_2,
            R.id.photo_edit_tool_color_3,
            R.id.photo_edit_tool_color_4};
    /**
     * Filled only by initPaintValues; palette and colour actions need it to have run first.
     */
    private String[] mPenColorSet, mMarkerPenColorSet;
    /**
     * One PenInfo per tool, so switching tools restores that tool's last size and colour.
     */
    private PenInfo mPenInfo = new PenInfo();
    private PenInfo mMarkerPenInfo = new PenInfo();
    private PenInfo mEraserInfo = new PenInfo();

    /**
     * Fixed tool and swatch ids are handled by their own cases; any other id is looked up among
     * the outside buttons.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.photo_edit_tool_pen:
                    Log.v(TAG, "onClick: photo_edit_tool_pen");
                    // The menu must be made active first, because setDotSize and setDotColor pick
                    // the preview dot from the active tool.
                    setActiveMenu(v);
                    mPaintView.setBrushSize(mPenInfo.size);
                    mPaintView.setColor(mPenInfo.color);
                    setDotSize((int)mPenInfo.size);
                    setDotColor(mPenInfo.color);
                    // If the value changes, setProgress fires onProgressChanged, which writes the
                    // same size back to mPenInfo because pen is now selected.
                    mPenProgressBar.setProgress((int)mPenInfo.size);
                    mPaletteButton.setBackground(getResources().getDrawable(R.drawable.ico_edit_pen_color, getContext().getTheme()));
                    break;
                case R.id.photo_edit_tool_markerpen:
                    Log.v(TAG, "onClick: photo_edit_tool_markerpen");
                    setActiveMenu(v);
                    mPaintView.setBrushSize(mMarkerPenInfo.size);
                    mPaintView.setColor(mMarkerPenInfo.color);
                    setDotSize((int)mMarkerPenInfo.size);
                    setDotColor(mMarkerPenInfo.color);
                    mPenProgressBar.setProgress((int)mMarkerPenInfo.size);
                    mPaletteButton.setBackground(getResources().getDrawable(R.drawable.ico_edit_highlight_color, getContext().getTheme()));
                    break;
                case R.id.photo_edit_tool_eraser:
                    Log.v(TAG, "onClick: photo_edit_tool_eraser");
                    setActiveMenu(v);
                    mPaintView.setEraserSize(mEraserInfo.size);
                    setDotSize((int)mEraserInfo.size);
                    mEraserProgressBar.setProgress((int)mEraserInfo.size);
                    break;
                case R.id.photo_edit_tool_rotation:
                    Log.v(TAG, "onClick: photo_edit_tool_rotation");
                    // Painting input is turned off before the rotation menu is shown.
                    mPaintView.setDisable(true);
                    setActiveMenu(v);
                    break;
                case R.id.photo_edit_tool_rotation_button:
                    Log.v(TAG, "onClick: photo_edit_tool_rotation_button");
                    // Worked example: a 1000x800 view showing a 1600x1200 bitmap fits at 1000x750.
                    // After rotation the bitmap is 1200x1600 and fits at 600x800, so both path
                    // scales are 600/750 and 800/1000, which equal 0.8. The PaintView is then
                    // resized to 600x800.
                    Point oldImageViewSize = getActualImageSize(mImageView);
                    rotateImage(mImageView);
                    Point newImageViewSize =  getActualImageSize(mImageView);
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mPaintView.getLayoutParams();
                    params.width = newImageViewSize.x;
                    params.height = newImageViewSize.y;
                    mPaintView.setLayoutParams(params);
                    // width and height swap on a 90 degree turn, so scale each axis against the other old one
                    mPaintView.setPathRotation(90,(float)newImageViewSize.x/oldImageViewSize.y,(float)newImageViewSize.y/oldImageViewSize.x);
                    break;
                case R.id.photo_edit_tool_pen_palette:
                    Log.v(TAG, "onClick: photo_edit_tool_pen_palette");
                    // The swatches take the skin of whichever pen tool is active, and its current
                    // colour is highlighted. A colour missing from the set gives -1 and no
                    // highlight. Eraser or rotation returns before the menus are switched.
                    int activeMenuRid = getActiveMenuRid();
                    if (activeMenuRid == R.id.photo_edit_tool_pen){
                        findViewById(mColorList[0]).setBackground(getResources().getDrawable(R.drawable.button_photo_edit_pen_color_1, getContext().getTheme()));
                        findViewById(mColorList[1]).setBackground(getResources().getDrawable(R.drawable.button_photo_edit_pen_color_2, getContext().getTheme()));
                        findViewById(mColorList[2]).setBackground(getResources().getDrawable(R.drawable.button_photo_edit_pen_color_3, getContext().getTheme()));
                        findViewById(mColorList[3]).setBackground(getResources().getDrawable(R.drawable.button_photo_edit_pen_color_4, getContext().getTheme()));
                        int index = getIndexByColor(mPenInfo.color);
                        if (index != -1)
                            setActiveColor(mColorList[index]);
                    }else if(activeMenuRid == R.id.photo_edit_tool_markerpen) {
                        findViewById(mColorList[0]).setBackground(getResources().getDrawable(R.drawable.button_photo_edit_markerpen_color_1, getContext().getTheme()));
                        findViewById(mColorList[1]).setBackground(getResources().getDrawable(R.drawable.button_photo_edit_markerpen_color_2, getContext().getTheme()));
                        findViewById(mColorList[2]).setBackground(getResources().getDrawable(R.drawable.button_photo_edit_markerpen_color_3, getContext().getTheme()));
                        findViewById(mColorList[3]).setBackground(getResources().getDrawable(R.drawable.button_photo_edit_markerpen_color_4, getContext().getTheme()));
                        int index = getIndexByColor(mMarkerPenInfo.color);
                        if (index != -1)
                            setActiveColor(mColorList[index]);
                    }else
                        return;
                    // The colour menu replaces the pen menu in the same space; the close button
                    // swaps them back.
                    mPenMenu.setVisibility(View.GONE);
                    mColorMenu.setVisibility(View.VISIBLE);
                    break;
                case R.id.photo_edit_tool_color_close:
                    Log.v(TAG, "onClick: photo_edit_tool_color_cancel");
                    mPenMenu.setVisibility(View.VISIBLE);
                    mColorMenu.setVisibility(View.GONE);
                    break;
                // Swatches 1 to 4 map to colour indexes 0 to 3.
                case R.id.photo_edit_tool_color_1:
                    Log.v(TAG, "onClick: photo_edit_tool_color_1");
                    setActiveColor(v.getId());
                    setPenColor(0);
                    break;
                case R.id.photo_edit_tool_color_2:
                    Log.v(TAG, "onClick: photo_edit_tool_color_2");
                    setActiveColor(v.getId());
                    setPenColor(1);
                    break;
                case R.id.photo_edit_tool_color_3:
                    Log.v(TAG, "onClick: photo_edit_tool_color_3");
                    setActiveColor(v.getId());
                    setPenColor(2);
                    break;
                case R.id.photo_edit_tool_color_4:
                    Log.v(TAG, "onClick: photo_edit_tool_color_4");
                    setActiveColor(v.getId());
                    setPenColor(3);
                    break;
                default:
                    // Matches by view id rather than by reference, rebuilding the key array on
                    // each pass. The inner break stops at the first match.
                    for (int i = 0; i < mExternalButtonList.size(); i++) {
                        View key = (View)mExternalButtonList.keySet().toArray()[i];
                        if (key != null && v.getId() == key.getId()) {
                            switch (mExternalButtonList.get(key)) {
                                case EXTERNAL_FUNCTION_UNDO:
                                    Log.v(TAG, "onClick: EXTERNAL_FUNCTION_UNDO");
                                    mPaintView.undo();
                                    break;
                                case EXTERNAL_FUNCTION_REDO:
                                    Log.v(TAG, "onClick: EXTERNAL_FUNCTION_REDO");
                                    mPaintView.redo();
                                    break;
                                case EXTERNAL_FUNCTION_SAVE:
                                    Log.v(TAG, "onClick: EXTERNAL_FUNCTION_SAVE");
                                    // The PaintView's current size is the output size. The file
                                    // name is a yyyyMMdd-HHmmss timestamp plus .jpg, so two saves
                                    // in the same second get the same name.
                                    Point imageViewSize = new Point(mPaintView.getWidth(),mPaintView.getHeight());
                                    SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
                                    mPaintView.saveImage((View) mPaintView.getParent(),imageViewSize,mUri,sdFormat.format(new Date()) + ".jpg");
                                    // Posting defers the list refresh and the broadcast to a later
                                    // pass of the UI thread, after this click returns. The context
                                    // must be a MainActivity, or the cast throws
                                    // ClassCastException.
                                    mPaintView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((MainActivity)(getContext())).updateFileShareList();
                                            getContext().sendBroadcast(new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN"));
                                        }
                                    });
                                    break;
                                case EXTERNAL_FUNCTION_EXIT:
                                    Log.v(TAG, "onClick: EXTERNAL_FUNCTION_EXIT");
                                    // Sends the same return broadcast as save, without saving.
                                    getContext().sendBroadcast(new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN"));
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * fromUser is ignored, so setProgress calls from code update the stored sizes just as dragging
     * does.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int id = seekBar.getId();
            switch (id){
                case R.id.photo_edit_tool_pen_progress:
                    Log.v(TAG, "onProgressChanged: photo_edit_tool_pen_progress");
                    // The pen seek bar is shared by pen and marker pen, so the size goes to
                    // whichever is selected; with neither selected the change is not stored or
                    // applied.
                    int activeMenuRid = getActiveMenuRid();
                    if (activeMenuRid == R.id.photo_edit_tool_pen)
                        mPenInfo.size = progress;
                    else if(activeMenuRid == R.id.photo_edit_tool_markerpen)
                        mMarkerPenInfo.size = progress;
                    else
                        return;
                    setDotSize(progress);
                    mPaintView.setBrushSize(progress);
                    break;
                case R.id.photo_edit_tool_eraser_progress:
                    Log.v(TAG, "onProgressChanged: photo_edit_tool_eraser_progress");
                    // The eraser bar always updates the eraser. The dot is resized only when
                    // eraser is the active tool, because setDotSize checks that itself.
                    mEraserInfo.size = progress;
                    setDotSize(progress);
                    mPaintView.setEraserSize(progress);
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Log.v(TAG, "onStartTrackingTouch");
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.v(TAG, "onStopTrackingTouch");
        }
    };

    public PhotoEditTool(Context context) {
        this(context,null);
    }

    public PhotoEditTool(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    /**
     * The layout is inflated into this view and the listeners and menu map are set up. The
     * PaintView and ImageView are not known yet, so no painting state is touched here.
     */
    public PhotoEditTool(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRootView = inflate(context,R.layout.photo_edit_tool,this);
        mRootView.findViewById(R.id.photo_edit_tool_pen).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.photo_edit_tool_markerpen).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.photo_edit_tool_eraser).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.photo_edit_tool_rotation).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.photo_edit_tool_pen_palette).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.photo_edit_tool_color_close).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.photo_edit_tool_color_1).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.photo_edit_tool_color_2).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.photo_edit_tool_color_3).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.photo_edit_tool_color_4).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.photo_edit_tool_rotation_button).setOnClickListener(mClickListener);
        mPaletteButton = mRootView.findViewById(R.id.photo_edit_tool_pen_palette);
        mPenMenu = mRootView.findViewById(R.id.photo_edit_tool_pen_menu);
        mColorMenu = mRootView.findViewById(R.id.photo_edit_tool_color_menu);
        mEraserMenu = mRootView.findViewById(R.id.photo_edit_tool_eraser_menu);
        mRotationMenu = mRootView.findViewById(R.id.photo_edit_tool_rotation_menu);
        mMenuList.put(R.id.photo_edit_tool_pen, mPenMenu);
        mMenuList.put(R.id.photo_edit_tool_markerpen, mPenMenu);
        mMenuList.put(R.id.photo_edit_tool_eraser, mEraserMenu);
        mMenuList.put(R.id.photo_edit_tool_rotation, mRotationMenu);
        mPenProgressBar = findViewById(R.id.photo_edit_tool_pen_progress);
        mEraserProgressBar = findViewById(R.id.photo_edit_tool_eraser_progress);
        mPenProgressBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        mEraserProgressBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
    }

    /**
     * Transform events from the PaintView are ignored.
     */
    @Override
    public void onTransform(float focusX, float focusY, float distanceX, float distanceY, float scaleFactor) {}

    /**
     * The undo button follows the PaintView's undo state. Nothing happens if no undo button was
     * registered.
     */
    @Override
    public void onUndoable(boolean undoable) {
        if (getExternalViewByFunction(EXTERNAL_FUNCTION_UNDO) != null)
            getExternalViewByFunction(EXTERNAL_FUNCTION_UNDO).setEnabled(undoable);
    }

    @Override
    public void onRedoable(boolean redoable) {
        if (getExternalViewByFunction(EXTERNAL_FUNCTION_REDO) != null)
            getExternalViewByFunction(EXTERNAL_FUNCTION_REDO).setEnabled(redoable);
    }

    @Override
    public void onSaveImageResult(boolean result) {
        Log.v(TAG, "onSaveImageResult: success = " + result);
        if (result){
            new CustomToast(getContext(),getResources().getString(R.string.toast_photo_saved_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Views not in mMenuList are ignored. Every submenu and the colour menu are hidden and every
     * tool deselected, then the mapped menu is shown and the view selected. Exactly one tool stays
     * selected, which getActiveMenuRid depends on. The shared pen menu is hidden and reshown when
     * switching between the pen tools.
     */
    private void setActiveMenu(View view) {
        if (!mMenuList.containsKey(view.getId()))
            return;
        mColorMenu.setVisibility(GONE);
        for (Iterator iterator = mMenuList.keySet().iterator(); iterator.hasNext();) {
            int key = (int) iterator.next();
            mMenuList.get(key).setVisibility(GONE);
            findViewById(key).setSelected(false);
        }
        mMenuList.get(view.getId()).setVisibility(VISIBLE);
        view.setSelected(true);
    }

    /**
     * Selects only the swatch with this id and clears the rest; an id not in mColorList clears
     * them all.
     */
    private void setActiveColor(int rid) {
        for (int id : mColorList){
            if(rid == id)
                findViewById(id).setSelected(true);
            else
                findViewById(id).setSelected(false);
        }
    }

    /**
     * Sets the preview dot to progress plus 10 px on each side, so progress 25 gives 35x35.
     * requestLayout is needed because editing the params alone does not trigger a new layout. With
     * rotation or no tool active, nothing changes.
     */
    private void setDotSize(int size) {
        View v;
        int activeMenuRid = getActiveMenuRid();
        if (activeMenuRid == R.id.photo_edit_tool_pen || activeMenuRid == R.id.photo_edit_tool_markerpen)
            v = findViewById(R.id.photo_edit_tool_pen_dot);
        else if (activeMenuRid == R.id.photo_edit_tool_eraser)
            v = findViewById(R.id.photo_edit_tool_eraser_dot);
        else
            return;
        size += DEFAULT_PEN_SIZE;
        v.getLayoutParams().height = size;
        v.getLayoutParams().width = size;
        v.requestLayout();
    }

    /**
     * Expects "#" followed by hex digits; substring(1) drops the "#". Example: "#3366cc" becomes
     * "ff3366cc" and then 0xff3366cc. The string is parsed as a long because that value is above
     * the int range. The OR with the sign-extended int literal sets the top byte of the low 32
     * bits, the only bits the int cast keeps, so the tint is always opaque. SRC_ATOP tints the
     * dot's background while keeping its shape.
     */
    private void setDotColor(String color) {
        View v;
        int activeMenuRid = getActiveMenuRid();
        if (activeMenuRid == R.id.photo_edit_tool_pen || activeMenuRid == R.id.photo_edit_tool_markerpen)
            v = findViewById(R.id.photo_edit_tool_pen_dot);
        else
            return;
        // the dot is always drawn fully opaque
        String alphaStr = "ff";
        String colorStr = alphaStr + color.substring(1);
        long parsedColor = Long.parseLong(colorStr, 16) | 0xFF000000;
        v.getBackground().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat((int) parsedColor, BlendModeCompat.SRC_ATOP));
    }

    /**
     * Applies colour number index of the active pen tool's set to the PaintView, its PenInfo and
     * the dot. The index must be within the array loaded by initPaintValues. Eraser or rotation
     * changes nothing.
     */
    private void setPenColor(int index) {
        int activeMenuRid = getActiveMenuRid();
        if (activeMenuRid == R.id.photo_edit_tool_pen){
            mPaintView.setColor(mPenColorSet[index]);
            mPenInfo.color = mPenColorSet[index];
            setDotColor(mPenInfo.color);
        }else if (activeMenuRid == R.id.photo_edit_tool_markerpen){
            mPaintView.setColor(mMarkerPenColorSet[index]);
            mMarkerPenInfo.color = mMarkerPenColorSet[index];
            setDotColor(mMarkerPenInfo.color);
        }
    }

    /**
     * The empty default array makes the result -1 when no pen tool is active. Matching is exact
     * and case-sensitive, so "#FF0000" does not match "#ff0000".
     */
    private int getIndexByColor(String colorStr) {
        int index = -1;
        String[] colorSet = new String[]{};
        int activeMenuRid = getActiveMenuRid();
        if (activeMenuRid == R.id.photo_edit_tool_pen)
            colorSet = mPenColorSet;
        else if (activeMenuRid == R.id.photo_edit_tool_markerpen)
            colorSet = mMarkerPenColorSet;
        for (int i = 0; i < colorSet.length; i++) {
            if (colorSet[i].equals(colorStr)){
                index = i;
                break;
            }
        }
        return index;
    }
    
    /**
     * Returns the first selected tool id in HashMap order, or -1 when none is selected, as before
     * initPaintValues.
     */
    private int getActiveMenuRid() {
        for (Iterator iterator = mMenuList.keySet().iterator(); iterator.hasNext();) {
            int key = (int) iterator.next();
            if (findViewById(key).isSelected()){
                return key;
            }
        }
        return -1;
    }

    /**
     * Finds the largest size with the drawable's aspect ratio that fits in the view, comparing
     * ratios by cross-multiplying in ints. Example: a 1080x1920 view and 4000x3000 image give
     * 1920*4000 > 1080*3000, so the width stays 1080 and the height becomes 1080*3000/4000 = 810.
     * Integer division truncates, and a drawable must be set.
     */
    private Point getActualImageSize(ImageView imageView){
        int imageViewHeight = imageView.getHeight();
        int imageViewWidth = imageView.getWidth();

        int drawableHeight = imageView.getDrawable().getIntrinsicHeight();
        int drawableWidth = imageView.getDrawable().getIntrinsicWidth();
        Log.d(TAG, "getScaledImageSize: imageViewHeight = " + imageViewHeight + ", imageViewWidth = " + imageViewWidth);
        int actualWidth = imageViewWidth;
        int actualHeight = imageViewHeight;
        if (imageViewHeight * drawableWidth <= imageViewWidth * drawableHeight) {
            actualWidth = imageViewHeight * drawableWidth / drawableHeight;
        } else {
            actualHeight = imageViewWidth * drawableHeight / drawableWidth;
        }
        Log.d(TAG, "getScaledImageSize: actualWidth = " + actualWidth + ", actualHeight = " + actualHeight);
        return new Point(actualWidth, actualHeight);
    }

    /**
     * The drawable must be a BitmapDrawable. A positive angle turns the image clockwise, so width
     * and height swap. Each call builds a new bitmap without filtering.
     */
    private void rotateImage(ImageView imageView){
        Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
        Matrix m = new Matrix();
        m.postRotate(90);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
        imageView.setImageBitmap(rotatedBitmap);
    }

    /**
     * Returns the first view mapped to the function in HashMap order, or null if none is.
     */
    private View getExternalViewByFunction(int function){
        for (int i = 0; i < mExternalButtonList.size(); i++) {
            View key = (View)mExternalButtonList.keySet().toArray()[i];
            if (mExternalButtonList.get(key) == function)
                return key;
        }
        return null;
    }

    /**
     * Resets all three tools to size 10 and the first colour of their set. The pen button is
     * selected before setDotSize and setDotColor so they update the pen dot.
     */
    public void initPaintValues() {
        mPenColorSet = getResources().getStringArray(R.array.PhotoEditPenColorSet);
        mMarkerPenColorSet = getResources().getStringArray(R.array.PhotoEditMarkerPenColorSet);
        mPenInfo.size = DEFAULT_PEN_SIZE;
        mPenInfo.color = mPenColorSet[0];
        mMarkerPenInfo.size = DEFAULT_PEN_SIZE;
        mMarkerPenInfo.color = mMarkerPenColorSet[0];
        mEraserInfo.size = DEFAULT_PEN_SIZE;
        mRootView.findViewById(R.id.photo_edit_tool_pen).setSelected(true);
        mPenMenu.setVisibility(VISIBLE);
        setDotSize(DEFAULT_PEN_SIZE);
        setDotColor(mPenInfo.color);
        // These calls can fire onProgressChanged, which writes 10 back into mPenInfo and
        // mEraserInfo.
        mPenProgressBar.setProgress(DEFAULT_PEN_SIZE);
        mEraserProgressBar.setProgress(DEFAULT_PEN_SIZE);
        mPaintView.setPaintCallback(this);
        mPaintView.setBrushSize(mPenInfo.size);
        mPaintView.setColor(mPenInfo.color);
        mImageView.setImageURI(mUri);
        // Runs after the ImageView has loaded the URI and been laid out, so getWidth and getHeight
        // are set before the PaintView is sized to the image.
        mImageView.post(new Runnable() {
            @Override
            public void run() {
                Point imageViewSize = getActualImageSize(mImageView);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mPaintView.getLayoutParams();
                params.width = imageViewSize.x;
                params.height = imageViewSize.y;
                mPaintView.setLayoutParams(params);
            }
        });
    }
    public void setPaintView(PaintView paintView){
        mPaintView = paintView;
    }

    public void setImageView(ImageView imageView) {
        mImageView = imageView;
    }

    public void setImageUri(Uri uri) {
        mUri = uri;
    }

    /**
     * Replaces any click listener the button already had. Undo and redo start disabled until the
     * PaintView reports otherwise through onUndoable and onRedoable.
     */
    public void setExternalButton(View button, int function){
        mExternalButtonList.put(button,function);
        button.setOnClickListener(mClickListener);
        switch (function){
            case EXTERNAL_FUNCTION_UNDO:
            case EXTERNAL_FUNCTION_REDO:
                button.setEnabled(false);
        }
    }
    /**
     * The colour uses the "#" hex form that setDotColor expects. The size is cast to int for the
     * dot and seek bars, which drops any fraction.
     */
    public class PenInfo {
        String color = "#000000";
        float size = DEFAULT_PEN_SIZE;
    }
}
