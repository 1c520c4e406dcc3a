/*
 * A title bar with a centre caption, left and right image buttons, and left and right text buttons
 * that are shown only when given text, all inflated from one layout into this view. The
 * constructor applies styled attributes: caption, button texts, backgrounds, rotations and bar
 * colour. It also gives both image buttons a pressed-state tint. Callers then address the four
 * buttons by the integer constants through setButtonBackground, setButtonOnClickListener and
 * getButton.
 */
package com.britevel.sender;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

public class WpsPageTitleView extends ConstraintLayout {
    /**
     * These selector values are shared by the button methods below; setButtonBackground acts only
     * on the two image-button values.
     */
    public static final int LEFT_IMAGE_BUTTON = 0;
    public static final int RIGHT_IMAGE_BUTTON = 1;
    public static final int LEFT_TEXT_BUTTON = 2;
    public static final int RIGHT_TEXT_BUTTON = 3;

    private View mRootView;
    private ConstraintLayout mMainLayout;
    private TextView mCenterTextView;
    private TextView mLeftTextButton;
    private TextView mRightTextButton;
    private ImageButton mLeftImageButton;
    private ImageButton mRightImageButton;

    public WpsPageTitleView(Context context) {
        this(context,null);
    }

    public WpsPageTitleView(Context context, @Nullable AttributeSet attrs) {
        this(context,attrs,0);
    }

    public WpsPageTitleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflating with this view as the root attaches the layout as its children, so the
        // findViewById calls below search that layout.
        mRootView = inflate(context, R.layout.wps_page_title_view,this);

        mMainLayout = mRootView.findViewById(R.id.ptv_main_layout);
        mCenterTextView = mRootView.findViewById(R.id.ptv_center_text);
        mLeftTextButton = mRootView.findViewById(R.id.ptv_left_text);
        mRightTextButton = mRootView.findViewById(R.id.ptv_right_text);

        mLeftImageButton = mRootView.findViewById(R.id.ptv_left_button);
        mRightImageButton = mRootView.findViewById(R.id.ptv_right_button);

        try{
            Resources.Theme theme = context.getTheme();
            // Values come from the XML attributes first, then from the default style. The numeric
            // indexes are positions in the generated WpsPageTitleView styleable array and must
            // match its index constants.
            TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.WpsPageTitleView, defStyleAttr, 0);

            String centerText       = a.getString(0);
            String leftButtonText   = a.getString(3);
            String rightButtonText  = a.getString(7);
            // The bar colour defaults to the pageTitle colour and rotations default to 0 degrees.
            // A missing drawable gives null, which leaves that button with no background.
            int mainBackgroundColor = a.getColor(4, getContext().getColor(R.color.pageTitle));
            Drawable leftButtonBg   = a.getDrawable(1);
            Drawable rightButtonBg  = a.getDrawable(5);
            int  LRotation          = a.getInt(2, 0);
            int  RRotation          = a.getInt(6, 0);

            mCenterTextView.setText(centerText);
            // A text button keeps the layout's own visibility unless a non-empty text is supplied.
            if(leftButtonText != null && !leftButtonText.isEmpty()){
                mLeftTextButton.setText(leftButtonText);
                mLeftTextButton.setVisibility(VISIBLE);
            }
            if(rightButtonText != null && !rightButtonText.isEmpty()){
                mRightTextButton.setText(rightButtonText);
                mRightTextButton.setVisibility(VISIBLE);
            }
            mMainLayout.setBackgroundColor(mainBackgroundColor);
            mLeftImageButton.setBackground(leftButtonBg);
            mRightImageButton.setBackground(rightButtonBg);
            mLeftImageButton.setRotation(LRotation);
            mRightImageButton.setRotation(RRotation);

            // The pressed state gets the first tint and every other state the second: lists are
            // searched in order, and the empty state set matches anything.
            ColorStateList csl = new ColorStateList(
                    new int[][] {
                            new int[] { android.R.attr.state_pressed },
                            new int[] {}
                    },
                    new int[] {
                            0xFFF2F2F2,
                            0xFFFFFFFF
                    }
            );

            mLeftImageButton.setBackgroundTintList(csl);
            mRightImageButton.setBackgroundTintList(csl);

            // Recycling returns the TypedArray for reuse; it must not be read after this.
            a.recycle();
        } catch (Exception e){
            // A failure while styling is printed, and the view keeps whatever was applied before
            // the exception.
            e.printStackTrace();
            return;
        }
    }

    // Set the button's background or image with specific resource
    public void setButtonBackground(int buttonID, int src) {
        // Other IDs, including the two text-button values, are ignored.
        switch (buttonID) {
            case LEFT_IMAGE_BUTTON: {
                mLeftImageButton.setBackgroundResource(src);
            }
            break;
            case RIGHT_IMAGE_BUTTON: {
                mRightImageButton.setBackgroundResource(src);
            }
            break;
        }
    }

    //Set the Center TextView's text.
    public void setCenterText(String s){
        // Looks the caption up by its id again instead of using mCenterTextView; both refer to the
        // same id in this view's layout.
        TextView textView = mRootView.findViewById(R.id.ptv_center_text);
        textView.setText(s);
    }

    // Set the button's listener with TextButton & ImageButton
    public void setButtonOnClickListener(int buttonID, View.OnClickListener listener){
        // Unknown IDs leave every listener unchanged.
        switch(buttonID){
            case LEFT_IMAGE_BUTTON:
                mLeftImageButton.setOnClickListener(listener);
                break;
            case RIGHT_IMAGE_BUTTON:
                mRightImageButton.setOnClickListener(listener);
                break;
            case LEFT_TEXT_BUTTON:
                mLeftTextButton.setOnClickListener(listener);
                break;
            case RIGHT_TEXT_BUTTON:
                mRightTextButton.setOnClickListener(listener);
                break;
        }
    }

    // Get the button view from 4 buttons; unknown IDs fall back to the left image button
    public View getButton(int buttonID)
    {
        View  button = mLeftImageButton;

        switch(buttonID)
        {
            case LEFT_IMAGE_BUTTON:
                button = mLeftImageButton;
                break;
            case RIGHT_IMAGE_BUTTON:
                button = mRightImageButton;
                break;
            case LEFT_TEXT_BUTTON:
                button = mLeftTextButton;
                break;
            case RIGHT_TEXT_BUTTON:
                button = mRightTextButton;
                break;
        }

        return  button;
    }
}
