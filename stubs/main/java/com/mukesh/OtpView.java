// Stand-in for com.mukesh.OtpView (that library is not served by the registries): a small EditText that
// shows a fixed number of digits as boxes.
package com.mukesh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Entry of a code of ITEM_COUNT digits, drawn as one outlined box per digit.
 */
public class OtpView extends AppCompatEditText {
    /**
     * The count is fixed at four, and itemCount and the other XML attributes are ignored here,
     * whereas the library's OtpView reads them from the layout.
     */
    private static final int ITEM_COUNT = 4;

    private int mItemWidth = 48;
    private int mItemHeight = 48;
    private int mItemSpacing = 0;
    private int mItemRadius = 0;
    private int mLineWidth = 2;
    private boolean mHideLineWhenFilled = false;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mItemRect = new RectF();

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(ITEM_COUNT) });
        setCursorVisible(false);
        setBackground(null);
        mLinePaint.setStyle(Paint.Style.STROKE);
    }

    public void setItemWidth(int width) {
        mItemWidth = width;
        requestLayout();
    }

    public void setItemHeight(int height) {
        mItemHeight = height;
        requestLayout();
    }

    public void setItemSpacing(int spacing) {
        mItemSpacing = spacing;
        requestLayout();
    }

    public void setItemRadius(int radius) {
        mItemRadius = radius;
        invalidate();
    }

    public void setLineWidth(int width) {
        mLineWidth = width;
        invalidate();
    }

    public void setHideLineWhenFilled(boolean hide) {
        mHideLineWhenFilled = hide;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = ITEM_COUNT * mItemWidth + (ITEM_COUNT - 1) * mItemSpacing + getPaddingLeft() + getPaddingRight();
        int height = mItemHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CharSequence text = getText();
        int length = text == null ? 0 : text.length();
        Paint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setColor(getCurrentTextColor());
        mLinePaint.setStrokeWidth(mLineWidth);

        for (int i = 0; i < ITEM_COUNT; i++) {
            float left = getPaddingLeft() + i * (mItemWidth + mItemSpacing);
            float top = getPaddingTop();
            mItemRect.set(left + mLineWidth / 2f, top + mLineWidth / 2f,
                    left + mItemWidth - mLineWidth / 2f, top + mItemHeight - mLineWidth / 2f);
            if (i >= length || !mHideLineWhenFilled) {
                canvas.drawRoundRect(mItemRect, mItemRadius, mItemRadius, mLinePaint);
            }
            if (i < length) {
                float baseline = mItemRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
                canvas.drawText(text, i, i + 1, mItemRect.centerX(), baseline, textPaint);
            }
        }
    }
}
