/*
 * A ConstraintLayout that inflates image_text_button into itself and acts as one clickable,
 * focusable button. XML attributes pick one of two looks: a normal button, whose background is an
 * attribute drawable and whose label is itb_text_view, or a function button, which shows an image
 * and uses itb_function_text_view as its label. mTextView points at the label in use, so
 * setButtonText, setTextSize and setTextHorizontalMargin act on the right view after construction.
 */
package com.britevel.sender;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;

public class ImageTextButton extends ConstraintLayout {
    private static final int IS_NORMAL_BUTTON = 1;
    private static final int IS_FUNCTION_BUTTON = 2;
    private View mRootView;
    private TextView mTextView;

    public ImageTextButton(@NonNull Context context) {
        this(context, null);
    }

    public ImageTextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRootView = inflate(context, R.layout.image_text_button, this);
        mTextView = mRootView.findViewById(R.id.itb_text_view);
        setClickable(true);
        setFocusable(true);

        try {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.ImageTextButton, defStyleAttr, 0);

            // Attributes are read by position in the ImageTextButton styleable; position 1 is not
            // read here.
            Drawable buttonBackgroundImage = typedArray.getDrawable(0);
            Drawable functionButtonImage = typedArray.getDrawable(2);

            String btnText = typedArray.getString(3);
            // Defaults: 20 px text size, color 0 (fully transparent), no font resource, and the
            // normal button type.
            float textSize = typedArray.getDimensionPixelSize(6, 20);
            int textColor = typedArray.getColor(4, 0);
            int fontFamilyResId = typedArray.getResourceId(5, 0);
            int buttonType = typedArray.getInt(7, IS_NORMAL_BUTTON);

            // A null typeface leaves the text view on its default font.
            Typeface typeface = fontFamilyResId == 0 ? null : ResourcesCompat.getFont(context, fontFamilyResId);

            if (buttonType == IS_NORMAL_BUTTON) {
                mRootView.findViewById(R.id.itb_function_image_view).setVisibility(GONE);
                mRootView.findViewById(R.id.itb_function_text_view).setVisibility(GONE);
                setBackground(buttonBackgroundImage);
            } else if (buttonType == IS_FUNCTION_BUTTON) {
                mRootView.findViewById(R.id.itb_text_view).setVisibility(GONE);
                ImageView imageView = mRootView.findViewById(R.id.itb_function_image_view);
                imageView.setImageDrawable(functionButtonImage);

                // From here on, the label is the function text view. A buttonType other than 1 or
                // 2 takes neither branch, so all views stay visible and the label stays
                // itb_text_view.
                mTextView = mRootView.findViewById(R.id.itb_function_text_view);
            }

            mTextView.setText(btnText);
            mTextView.setTypeface(typeface);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            mTextView.setTextColor(textColor);

            typedArray.recycle();
        } catch (Exception e) {
            // Any failure while reading attributes is only printed, leaving the button set up as
            // far as it got.
            e.printStackTrace();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled buttons are drawn at half opacity over the whole inflated content.
        mRootView.setAlpha(enabled ? 1.0F : 0.5F);
    }

    public void setButtonText(String text) {
        mTextView.setText(text);
    }

    /**
     * The value is applied in pixels.
     */
    public void setTextSize(int px) {
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    public void setTextHorizontalMargin(int margin) {
        // The label's parent must be a ConstraintLayout; its constraints are cloned, given equal
        // start and end margins in pixels, and applied back.
        ConstraintLayout constraintLayout = (ConstraintLayout) mTextView.getParent();
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        constraintSet.setMargin(mTextView.getId(), ConstraintSet.START, margin);
        constraintSet.setMargin(mTextView.getId(), ConstraintSet.END, margin);
        constraintSet.applyTo(constraintLayout);
    }
}
