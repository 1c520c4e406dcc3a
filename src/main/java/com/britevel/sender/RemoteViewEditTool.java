/*
 * A toolbar view that drives a separate PaintView so the user can draw over a frame grabbed from a
 * TextureView and shown in an ImageView. Button clicks go through one listener. Opening edit mode
 * swaps the out menu for the main menu, resets the pen, marker and eraser settings, and fits the
 * captured bitmap. The tool buttons open submenus and push the stored size and colour to the
 * PaintView. The active tool is not kept in a field: it is read back from whichever tool button is
 * selected. The PaintView calls back to enable undo and redo, pan and zoom the image, and report
 * saves. setTextureView, setImageView, setPaintView and setEditToolCallback must be called before
 * the open button is used.
 */
package com.britevel.sender;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements PaintView.PaintCallback so initPaintValues can register this view with the paint
 * view. Undo and redo state, transforms and save results then arrive through the overridden
 * callbacks.
 */
public class RemoteViewEditTool extends ConstraintLayout implements PaintView.PaintCallback {
    private static final String TAG = "RemoteViewEditTool";

    /**
     * Reset size for all three tools, the preview dot and both seek bars; as seek bar progress it
     * is clamped to the min and max set in the constructor.
     */
    private static final int DEFAULT_PEN_SIZE = 10;
    /**
     * Status codes passed to EditToolCallback.onStatusChanged when edit mode is entered or left.
     */
    public static final int EDIT_TOOL_STATUS_OPEN = 1;
    public static final int EDIT_TOOL_STATUS_CLOSE = 2;

    private PaintView mPaintView;
    private TextureView mTextureView;
    private ImageView mEditImageView;
    private View mRootView;
    private EditToolCallback mCallback;

    /**
     * Maps each tool button id to its submenu. Pen and marker share mPenMenu, so there are three
     * keys but only two distinct menus. The keys are also the buttons whose selected state defines
     * the active tool.
     */
    private HashMap<Integer, ConstraintLayout> mMenuList = new HashMap<>();
    private ConstraintLayout mOutMenu;
    private ConstraintLayout mMainMenu;
    private ConstraintLayout mPenMenu;
    private ConstraintLayout mEraserMenu;

    private SeekBar mPenProgressBar;
    private SeekBar mEraserProgressBar;

    /**
     * Ids of the four colour buttons; position i here matches index i of whichever palette array
     * is active.
     */
    private int[] mColorList = new int[]{
            R.id.remote_view_edit_tool_color_1,
            R.id.remote_view_edit_tool_color_2,
            R.id.remote_view_edit_tool_color_3,
            R.id.remote_view_edit_tool_color_4};

    /**
     * Palettes of colour strings loaded from resources in initPaintValues; they are null until
     * that first call, so the colour handlers depend on it.
     */
    private String[] mPenColorSet;
    private String[] mMarkerPenColorSet;
    /**
     * One record per tool, so switching tools restores that tool's last size and colour.
     */
    private PenInfo mPenInfo = new PenInfo();
    private PenInfo mMarkerPenInfo = new PenInfo();
    private PenInfo mEraserInfo = new PenInfo();

    // Edit image info
    private float mScale = 1.0f;
    /**
     * Running pan offset in image units, seeded by initEditImage and accumulated by onTransform
     * together with mScale.
     */
    private PointF mMove = new PointF(0.0f, 0.0f);

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        // Recreated on each save click to build a file name from the local time.
        SimpleDateFormat dateFormat;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.remote_view_edit_tool_out_save:
                    Log.v(TAG, "onClick: remote_view_edit_tool_out_save");
                    dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
                    // The out-menu save hands the current raw texture frame to the PaintView; no
                    // strokes are involved.
                    mPaintView.saveBitmapImage(mTextureView.getBitmap(), dateFormat.format(new Date()) + ".jpg");
                    break;
                case R.id.remote_view_edit_tool_open:
                    Log.v(TAG, "onClick: remote_view_edit_tool_open");
                    mOutMenu.setVisibility(GONE);
                    mMainMenu.setVisibility(VISIBLE);
                    // mCallback has no null check, so setEditToolCallback must have been called
                    // first.
                    mCallback.onStatusChanged(EDIT_TOOL_STATUS_OPEN);

                    // Init values
                    initPaintValues();
                    // initPaintValues runs first so the palettes and the selected pen button exist
                    // before the image is refitted.
                    initEditImage();
                    break;
                case R.id.remote_view_edit_tool_close:
                    Log.v(TAG, "onClick: remote_view_edit_tool_close");
                    // showClearAllDialog returns false when nothing has been drawn, so edit mode
                    // closes at once. Otherwise the dialog's positive button does the closing.
                    if (!showClearAllDialog(false)) {
                        mOutMenu.setVisibility(VISIBLE);
                        mMainMenu.setVisibility(GONE);
                        hideSubMenus();
                        mCallback.onStatusChanged(EDIT_TOOL_STATUS_CLOSE);
                    }
                    break;
                case R.id.remote_view_edit_tool_pen:
                    Log.v(TAG, "onClick: remote_view_edit_tool_pen");
                    // setActiveMenu must come first, because setDotSize, setDotColor,
                    // updateColorSet and the seek bar listener all read the active tool from the
                    // selected button.
                    setActiveMenu(v);
                    mPaintView.setBrushSize(mPenInfo.size);
                    mPaintView.setColor(mPenInfo.color);
                    // The float size is truncated to whole pixels for the dot and the progress.
                    setDotSize((int) mPenInfo.size);
                    setDotColor(mPenInfo.color);
                    // Pen and marker share this seek bar; setting it here fires the listener,
                    // which stores the value into the active tool's info.
                    mPenProgressBar.setProgress((int) mPenInfo.size);
                    updateColorSet();
                    break;
                case R.id.remote_view_edit_tool_markerpen:
                    Log.v(TAG, "onClick: remote_view_edit_tool_markerpen");
                    setActiveMenu(v);
                    mPaintView.setBrushSize(mMarkerPenInfo.size);
                    mPaintView.setColor(mMarkerPenInfo.color);
                    setDotSize((int) mMarkerPenInfo.size);
                    setDotColor(mMarkerPenInfo.color);
                    mPenProgressBar.setProgress((int) mMarkerPenInfo.size);
                    updateColorSet();
                    break;
                case R.id.remote_view_edit_tool_eraser:
                    Log.v(TAG, "onClick: remote_view_edit_tool_eraser");
                    setActiveMenu(v);
                    // The eraser has only a size, so no colour is sent to the PaintView or the
                    // dot.
                    mPaintView.setEraserSize(mEraserInfo.size);
                    setDotSize((int) mEraserInfo.size);
                    mEraserProgressBar.setProgress((int) mEraserInfo.size);
                    break;
                case R.id.remote_view_edit_tool_clear_all:
                    Log.v(TAG, "onClick: remote_view_edit_tool_clear_all");
                    showClearAllDialog(true);
                    break;
                case R.id.remote_view_edit_tool_undo:
                    Log.v(TAG, "onClick: remote_view_edit_tool_undo");
                    mPaintView.undo();
                    break;
                case R.id.remote_view_edit_tool_redo:
                    Log.v(TAG, "onClick: remote_view_edit_tool_redo");
                    mPaintView.redo();
                    break;
                case R.id.remote_view_edit_tool_save:
                    Log.v(TAG, "onClick: remote_view_edit_tool_save");
                    dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
                    // Saves the PaintView's parent view, so the output holds whatever that parent
                    // draws, strokes included.
                    mPaintView.saveEditedImage((View) mPaintView.getParent(), dateFormat.format(new Date()) + ".jpg");
                    break;
                case R.id.remote_view_edit_tool_color_1:
                    Log.v(TAG, "onClick: remote_view_edit_tool_color_1");
                    // Each colour case selects its button and then applies the palette entry at
                    // the same position (0 to 3) in mColorList.
                    setActiveColor(v.getId());
                    setPenColor(0);
                    break;
                case R.id.remote_view_edit_tool_color_2:
                    Log.v(TAG, "onClick: remote_view_edit_tool_color_2");
                    setActiveColor(v.getId());
                    setPenColor(1);
                    break;
                case R.id.remote_view_edit_tool_color_3:
                    Log.v(TAG, "onClick: remote_view_edit_tool_color_3");
                    setActiveColor(v.getId());
                    setPenColor(2);
                    break;
                case R.id.remote_view_edit_tool_color_4:
                    Log.v(TAG, "onClick: remote_view_edit_tool_color_4");
                    setActiveColor(v.getId());
                    setPenColor(3);
                    break;
                default:
                    Log.i(TAG, "onClick: unsupported function");
                    break;
            }
        }
    };

    /**
     * The fromUser flag is ignored, so programmatic setProgress calls during tool switching and
     * reset run through here too.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.remote_view_edit_tool_pen_progress:
                    Log.v(TAG, "onProgressChanged: remote_view_edit_tool_pen_progress");

                    // The shared pen bar updates the pen or the marker, depending on which button
                    // is selected. If neither is, the inner break leaves the switch without
                    // changing anything.
                    int activeMenuId = getActiveMenuRid();
                    if (activeMenuId == R.id.remote_view_edit_tool_pen) {
                        mPenInfo.size = progress;
                    } else if (activeMenuId == R.id.remote_view_edit_tool_markerpen) {
                        mMarkerPenInfo.size = progress;
                    } else {
                        break;
                    }
                    setDotSize(progress);
                    mPaintView.setBrushSize(progress);
                    break;
                case R.id.remote_view_edit_tool_eraser_progress:
                    Log.v(TAG, "onProgressChanged: remote_view_edit_tool_eraser_progress");
                    // The chained assignment stores the int progress into the float size and
                    // reuses it for the PaintView.
                    float eraserSize = mEraserInfo.size = progress;
                    setDotSize(progress);
                    mPaintView.setEraserSize(eraserSize);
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

    public RemoteViewEditTool(Context context) {
        this(context, null);
    }

    public RemoteViewEditTool(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout into this view, wires every button to the one click listener, and builds
     * the tool-to-submenu map. It then bounds both seek bars by the dot dimensions.
     */
    public RemoteViewEditTool(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mRootView = inflate(context, R.layout.remote_view_edit_tool, this);
        mRootView.findViewById(R.id.remote_view_edit_tool_out_save).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.remote_view_edit_tool_open).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.remote_view_edit_tool_close).setOnClickListener(mClickListener);

        mRootView.findViewById(R.id.remote_view_edit_tool_pen).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.remote_view_edit_tool_markerpen).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.remote_view_edit_tool_eraser).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.remote_view_edit_tool_clear_all).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.remote_view_edit_tool_undo).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.remote_view_edit_tool_redo).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.remote_view_edit_tool_save).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.remote_view_edit_tool_color_1).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.remote_view_edit_tool_color_2).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.remote_view_edit_tool_color_3).setOnClickListener(mClickListener);
        mRootView.findViewById(R.id.remote_view_edit_tool_color_4).setOnClickListener(mClickListener);

        mOutMenu = mRootView.findViewById(R.id.remote_view_edit_tool_out_menu_layout);
        mMainMenu = mRootView.findViewById(R.id.remote_view_edit_tool_main_menu_layout);

        mPenMenu = mRootView.findViewById(R.id.remote_view_edit_tool_pen_menu);
        mEraserMenu = mRootView.findViewById(R.id.remote_view_edit_tool_eraser_menu);

        mMenuList.put(R.id.remote_view_edit_tool_pen, mPenMenu);
        mMenuList.put(R.id.remote_view_edit_tool_markerpen, mPenMenu);
        mMenuList.put(R.id.remote_view_edit_tool_eraser, mEraserMenu);

        mPenProgressBar = findViewById(R.id.remote_view_edit_tool_pen_progress);
        mEraserProgressBar = findViewById(R.id.remote_view_edit_tool_eraser_progress);

        // getDimension yields pixels, truncated here. The max uses 80% of the max dot, so a 50 px
        // max dimension gives a max progress of 40.
        int minProgress = (int) getResources().getDimension(R.dimen.remoteViewEditMinDot);
        int maxProgress = (int) (getResources().getDimension(R.dimen.remoteViewEditMaxDot) * 0.8);
        mPenProgressBar.setMin(minProgress);
        mEraserProgressBar.setMin(minProgress);
        mPenProgressBar.setMax(maxProgress);
        mEraserProgressBar.setMax(maxProgress);

        mPenProgressBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        mEraserProgressBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
    }

    @Override
    public void onUndoable(boolean undoable) {
        View btn = findViewById(R.id.remote_view_edit_tool_undo);
        btn.setEnabled(undoable);
        btn.setAlpha(undoable ? 1.0f : 0.5f);
    }

    @Override
    public void onRedoable(boolean redoable) {
        View btn = findViewById(R.id.remote_view_edit_tool_redo);
        btn.setEnabled(redoable);
        btn.setAlpha(redoable ? 1.0f : 0.5f);
    }

    @Override
    public void onTransform(float focusX, float focusY, float transX, float transY, float scaleFactor) {
        if (mEditImageView != null) {
            mEditImageView.post(new Runnable() {
                @Override
                public void run() {
                    // calculate scale
                    mScale = mScale * scaleFactor;
                    mMove = new PointF(mMove.x + (transX * (1.0f / mScale)),
                            mMove.y + (transY * (1.0f / mScale)));

                    // Built from identity, postScale then preTranslate gives scale times
                    // translate. Points are first shifted by mMove, then scaled around the current
                    // focus.
                    Matrix matrix = new Matrix();
                    matrix.postScale(mScale, mScale, focusX, focusY);
                    matrix.preTranslate(mMove.x, mMove.y);

                    mEditImageView.setImageMatrix(matrix);
                }
            });
        }
    }

    @Override
    public void onSaveImageResult(boolean success) {
        Log.v(TAG, "onSaveImageResult: success = " + success);
        if (success) {
            CustomToast toast = new CustomToast(getContext(),
                    getResources().getString(R.string.toast_photo_saved_message), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    public void setEditToolCallback(EditToolCallback callback) {
        mCallback = callback;
    }

    /**
     * Swaps the four colour icons to the active tool's palette, then highlights the button whose
     * index matches the stored colour. If the colour is not in the palette, the selection is left
     * as is. With the eraser active, nothing changes.
     */
    private void updateColorSet() {
        switch (getActiveMenuRid()) {
            case R.id.remote_view_edit_tool_pen:
                ((ImageButton) findViewById(mColorList[0])).setImageDrawable(getResources().getDrawable(R.drawable.ico_edit_pen_color_red_n, getContext().getTheme()));
                ((ImageButton) findViewById(mColorList[1])).setImageDrawable(getResources().getDrawable(R.drawable.ico_edit_pen_color_blk_n, getContext().getTheme()));
                ((ImageButton) findViewById(mColorList[2])).setImageDrawable(getResources().getDrawable(R.drawable.ico_edit_pen_color_blue_n, getContext().getTheme()));
                ((ImageButton) findViewById(mColorList[3])).setImageDrawable(getResources().getDrawable(R.drawable.ico_edit_pen_color_green_n, getContext().getTheme()));
                int indexPen = getIndexByColor(mPenInfo.color);
                if (indexPen != -1) {
                    setActiveColor(mColorList[indexPen]);
                }
                break;
            case R.id.remote_view_edit_tool_markerpen:
                ((ImageButton) findViewById(mColorList[0])).setImageDrawable(getResources().getDrawable(R.drawable.ico_edit_highlight_color_yellow_n, getContext().getTheme()));
                ((ImageButton) findViewById(mColorList[1])).setImageDrawable(getResources().getDrawable(R.drawable.ico_edit_highlight_color_pink_n, getContext().getTheme()));
                ((ImageButton) findViewById(mColorList[2])).setImageDrawable(getResources().getDrawable(R.drawable.ico_edit_highlight_color_green_n, getContext().getTheme()));
                ((ImageButton) findViewById(mColorList[3])).setImageDrawable(getResources().getDrawable(R.drawable.ico_edit_highlight_color_blue_n, getContext().getTheme()));
                int indexMarkerPen = getIndexByColor(mMarkerPenInfo.color);
                if (indexMarkerPen != -1) {
                    setActiveColor(mColorList[indexMarkerPen]);
                }
                break;
        }
    }

    /**
     * Hides every submenu and the container that holds them, leaving the tool buttons' selected
     * state untouched.
     */
    private void hideSubMenus() {
        for (Integer key : mMenuList.keySet()) {
            mMenuList.get(key).setVisibility(GONE);
        }
        findViewById(R.id.remote_view_edit_tool_sub_menu_layout).setVisibility(GONE);
    }

    /**
     * Ignores views that are not tool buttons. Tapping the selected tool while its menu shows
     * hides the menu. Any other tap shows it, so going from pen to marker keeps the shared menu
     * open. In both cases the tapped button ends up the only selected tool.
     */
    private void setActiveMenu(View view) {
        if (!mMenuList.containsKey(view.getId())) {
            return;
        }

        ConstraintLayout menu = mMenuList.get(view.getId());
        int visibility;
        if (menu.getVisibility() == View.VISIBLE && view.isSelected()) {
            visibility = GONE;
        } else {
            visibility = VISIBLE;
        }

        // Change menu visible status
        for (Integer key : mMenuList.keySet()) {
            mMenuList.get(key).setVisibility(GONE);
            findViewById(key).setSelected(false);
        }
        findViewById(R.id.remote_view_edit_tool_sub_menu_layout).setVisibility(visibility);
        menu.setVisibility(visibility);
        view.setSelected(true);

        // Align menu
        if (visibility == VISIBLE) {
            // Pen alignment is the fallback if the id matches no case.
            int guidelineId = R.id.remote_view_edit_tool_guideline_align_pen;
            switch (view.getId()) {
                case R.id.remote_view_edit_tool_pen:
                    guidelineId = R.id.remote_view_edit_tool_guideline_align_pen;
                    break;
                case R.id.remote_view_edit_tool_markerpen:
                    guidelineId = R.id.remote_view_edit_tool_guideline_align_markerpen;
                    break;
                case R.id.remote_view_edit_tool_eraser:
                    guidelineId = R.id.remote_view_edit_tool_guideline_align_eraser;
                    break;
            }

            // Clones the main layout's current constraints, reattaches the submenu container's
            // start to the chosen guideline and applies them back. This moves the submenu under
            // the tapped tool.
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone((ConstraintLayout) findViewById(R.id.remote_view_edit_tool_main_layout));
            constraintSet.connect(R.id.remote_view_edit_tool_sub_menu_layout, ConstraintSet.START, guidelineId, ConstraintSet.START);
            constraintSet.applyTo((ConstraintLayout) findViewById(R.id.remote_view_edit_tool_main_layout));
        }
    }

    /**
     * Selects exactly the matching colour button and clears the others; an id outside mColorList
     * clears all four.
     */
    private void setActiveColor(int rid) {
        for (int id : mColorList) {
            if (rid == id) {
                findViewById(id).setSelected(true);
            } else {
                findViewById(id).setSelected(false);
            }
        }
    }

    /**
     * Resizes the preview dot of the active tool to size by size pixels. requestLayout is needed
     * for the changed LayoutParams to take effect. With no tool active, nothing happens.
     */
    private void setDotSize(int size) {
        View dotView;
        switch (getActiveMenuRid()) {
            case R.id.remote_view_edit_tool_pen:
            case R.id.remote_view_edit_tool_markerpen:
                dotView = findViewById(R.id.remote_view_edit_tool_pen_dot);
                break;
            case R.id.remote_view_edit_tool_eraser:
                dotView = findViewById(R.id.remote_view_edit_tool_eraser_dot);
                break;
            default:
                return;
        }
        dotView.getLayoutParams().height = size;
        dotView.getLayoutParams().width = size;
        dotView.requestLayout();
    }

    /**
     * Expects a colour written as '#' plus hex digits; anything else makes parseLong throw. Only
     * pen and marker have a tinted dot.
     */
    private void setDotColor(String color) {
        View dotView;
        switch (getActiveMenuRid()) {
            case R.id.remote_view_edit_tool_pen:
            case R.id.remote_view_edit_tool_markerpen:
                dotView = findViewById(R.id.remote_view_edit_tool_pen_dot);
                break;
            default:
                return;
        }

        color = color.substring(1);
        // The OR forces the alpha byte to opaque. For example, "#FF0000" becomes 0xFF0000, and the
        // int cast gives 0xFFFF0000. SRC_ATOP then tints the dot background while keeping its
        // shape.
        long parsedColor = Long.parseLong(color, 16) | 0xFFFFFFFFFF000000L;
        dotView.getBackground().setColorFilter(BlendModeColorFilterCompat
                .createBlendModeColorFilterCompat((int) parsedColor, BlendModeCompat.SRC_ATOP));
    }

    /**
     * Applies palette entry index of the active tool to the PaintView, the stored info and the
     * dot. With the eraser active, it does nothing.
     */
    private void setPenColor(int index) {
        if (getActiveMenuRid() == R.id.remote_view_edit_tool_pen) {
            mPaintView.setColor(mPenColorSet[index]);
            mPenInfo.color = mPenColorSet[index];
            setDotColor(mPenInfo.color);
        } else if (getActiveMenuRid() == R.id.remote_view_edit_tool_markerpen) {
            mPaintView.setColor(mMarkerPenColorSet[index]);
            mMarkerPenInfo.color = mMarkerPenColorSet[index];
            setDotColor(mMarkerPenInfo.color);
        }
    }

    /**
     * Finds the position of color in the active tool's palette by exact, case-sensitive string
     * match. It returns -1 when there is no match or when neither pen nor marker is active, since
     * the empty array is searched then.
     */
    private int getIndexByColor(String color) {
        String[] colorSet = new String[]{};

        if (getActiveMenuRid() == R.id.remote_view_edit_tool_pen) {
            colorSet = mPenColorSet;
        } else if (getActiveMenuRid() == R.id.remote_view_edit_tool_markerpen) {
            colorSet = mMarkerPenColorSet;
        }

        for (int index = 0; index < colorSet.length; index++) {
            if (colorSet[index].equals(color)) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Returns the first selected tool button found while iterating the HashMap, whose order is
     * unspecified. setActiveMenu and initPaintValues keep at most one selected. -1 means no tool
     * is active.
     */
    private int getActiveMenuRid() {
        for (Integer key : mMenuList.keySet()) {
            if (findViewById(key).isSelected()) {
                return key;
            }
        }
        return -1;
    }

    /**
     * Shows the current texture frame, then posts the fitting so it runs on the UI thread after
     * the view has a size. A fit-centre matrix is computed and its translation seeds mMove. For
     * example, a 1920x1080 frame in a 960x720 view scales by 0.5 to 960x540, giving mMove (0, 90).
     */
    private void initEditImage() {
        mEditImageView.setImageBitmap(mTextureView.getBitmap());
        mEditImageView.post(new Runnable() {
            @Override
            public void run() {
                // Calculate draw
                mScale = 1.0f;
                Drawable drawable = mEditImageView.getDrawable();
                RectF rectSrc = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                RectF rectDst = new RectF(0, 0, mEditImageView.getWidth(), mEditImageView.getHeight());

                Matrix matrix = new Matrix();
                matrix.setRectToRect(rectSrc, rectDst, Matrix.ScaleToFit.CENTER);
                float[] values = new float[9];
                matrix.getValues(values);
                mMove = new PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);

                // Draw
                mEditImageView.setImageMatrix(matrix);
            }
        });
    }

    /**
     * Restores the defaults: the palettes, sizes, first colours, pen selection, dot, colour
     * buttons and seek bars. It then registers the callback, enables transforms, starts a fresh
     * drawing and disables undo and redo. The pen is selected before the dot and progress calls so
     * they resolve to the pen.
     */
    public void initPaintValues() {
        // Read Defaults Array
        mPenColorSet = getResources().getStringArray(R.array.PhotoEditPenColorSet);
        mMarkerPenColorSet = getResources().getStringArray(R.array.PhotoEditMarkerPenColorSet);

        // Setup Defaults
        mPenInfo.size = DEFAULT_PEN_SIZE;
        mPenInfo.color = mPenColorSet[0];

        mMarkerPenInfo.size = DEFAULT_PEN_SIZE;
        mMarkerPenInfo.color = mMarkerPenColorSet[0];

        mEraserInfo.size = DEFAULT_PEN_SIZE;

        // Reset Menu UI
        for (Integer key : mMenuList.keySet()) {
            findViewById(key).setSelected(false);
        }
        // The selected state is set directly, not through setActiveMenu, so no submenu opens on
        // reset.
        mRootView.findViewById(R.id.remote_view_edit_tool_pen).setSelected(true);

        // Reset Dot UI
        setDotSize(DEFAULT_PEN_SIZE);
        setDotColor(mPenInfo.color);

        // Reset Color UI
        setActiveColor(R.id.remote_view_edit_tool_color_1);

        // Reset Progress Bar
        mPenProgressBar.setProgress(DEFAULT_PEN_SIZE);
        mEraserProgressBar.setProgress(DEFAULT_PEN_SIZE);

        // Init Buttons status
        mPaintView.setPaintCallback(this);
        mPaintView.enableTransform(true);
        mPaintView.setBrushSize(mPenInfo.size);
        mPaintView.setColor(mPenInfo.color);
        mPaintView.startNewDrawing();

        // The buttons are disabled explicitly rather than waiting for a callback from the fresh
        // drawing.
        onUndoable(false);
        onRedoable(false);
    }

    public void setTextureView(TextureView textureView) {
        mTextureView = textureView;
    }

    public void setImageView(ImageView imageView) {
        mEditImageView = imageView;
    }

    public void setPaintView(PaintView paintView) {
        mPaintView = paintView;
    }

    /**
     * Returns false without a dialog when the PaintView reports nothing drawn. Otherwise it shows
     * a confirmation and returns true right away, before the user answers. Confirming from the
     * close button also leaves edit mode and notifies the callback. Either way, submenus hide and
     * paint values and the image are reset.
     */
    public boolean showClearAllDialog(boolean isClearAllButton) {
        if (mPaintView.isClean()) {
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.wps_dialog);
        builder.setMessage(getContext().getString(R.string.generic_dialog_clear_edit_message));

        builder.setPositiveButton(getContext().getString(R.string.generic_dialog_positive),
                (dialog, which) -> {
                    if (!isClearAllButton) {
                        mOutMenu.setVisibility(VISIBLE);
                        mMainMenu.setVisibility(GONE);

                        // Post status to parent page
                        mCallback.onStatusChanged(EDIT_TOOL_STATUS_CLOSE);
                    }
                    hideSubMenus();

                    // Init values
                    initPaintValues();
                    initEditImage();
                });

        builder.setNegativeButton(getContext().getString(R.string.generic_dialog_negative), null);
        // Back presses and outside touches do not dismiss the dialog, so one of the two buttons
        // must be chosen; the negative button only dismisses.
        builder.setCancelable(false);
        builder.show();

        return true;
    }

    /**
     * Receives EDIT_TOOL_STATUS_OPEN or EDIT_TOOL_STATUS_CLOSE when edit mode is entered or left.
     */
    public interface EditToolCallback {
        void onStatusChanged(int status);
    }

    /**
     * Size and colour string of one tool. These defaults apply only until initPaintValues
     * overwrites them with the palettes' first entries.
     */
    public class PenInfo {
        float size = DEFAULT_PEN_SIZE;
        String color = "#000000";
    }
}
