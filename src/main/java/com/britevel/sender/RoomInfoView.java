/*
 * Draws one room as a row of one or two colour dots, a hostname and an optional level column
 * inside a ConstraintLayout. The constructor inflates the row and applies the styled attributes:
 * background, text, text size, colour and font, and whether the last column is kept. Without the
 * last column the row becomes a compact, non-clickable strip sized to its content. The setters
 * then fill in the hostname, the level, which is visible only in debug mode, and the dot colours.
 */
package com.britevel.sender;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;

public class RoomInfoView extends ConstraintLayout {
    private ImageView mColor1;
    private ImageView mColor2;
    private TextView mHostname;
    private TextView mLevel;

    public RoomInfoView(Context context) {
        this(context, null);
    }

    public RoomInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoomInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final View view = inflate(context, R.layout.room_info_view, this);
        mColor1 = view.findViewById(R.id.riv_color1);
        mColor2 = view.findViewById(R.id.riv_color2);
        mHostname = view.findViewById(R.id.riv_hostname);
        mLevel = view.findViewById(R.id.riv_level);

        try {
            TypedArray a = context.getTheme()
                    .obtainStyledAttributes(attrs, R.styleable.RoomInfoView, defStyleAttr, 0);

            Drawable background = a.getDrawable(R.styleable.RoomInfoView_riv_background);
            boolean showLastColumn = a.getBoolean(R.styleable.RoomInfoView_riv_last_column_visibility, true);
            String text = a.getString(R.styleable.RoomInfoView_riv_text);
            // The default of 20 is already in pixels; the size goes to the hostname in px and also
            // sets the dot size below.
            float textSize = a.getDimensionPixelSize(R.styleable.RoomInfoView_riv_text_size, 20);
            int textColor = a.getColor(R.styleable.RoomInfoView_riv_text_color, 0);
            int font = a.getResourceId(R.styleable.RoomInfoView_riv_text_font, 0);
            Typeface typeface = font == 0 ? null : ResourcesCompat.getFont(context, font);

            // Only the full row with the level column takes clicks and focus.
            setClickable(showLastColumn);
            setFocusable(showLastColumn);

            // Weights are cleared and widths set to wrap content so the dots and the hostname pack
            // to their own sizes with a 20 px gap, instead of spreading across the row.
            if (!showLastColumn) {  //Compact layout without the level column
                ConstraintLayout viewGroup = findViewById(R.id.riv_root);
                ConstraintSet set = new ConstraintSet();
                set.clone(viewGroup);
                set.constrainWidth(viewGroup.getId(), ConstraintSet.WRAP_CONTENT);
                set.setHorizontalWeight(R.id.riv_colors, 0);
                set.setHorizontalWeight(R.id.riv_hostname, 0);
                set.constrainWidth(R.id.riv_colors, ConstraintSet.WRAP_CONTENT);
                set.constrainWidth(R.id.riv_hostname, ConstraintSet.WRAP_CONTENT);
                set.setVisibility(R.id.riv_level, View.GONE);
                set.setMargin(R.id.riv_colors, ConstraintSet.END, 20);
                set.applyTo(viewGroup);
            }

            // The dots are 10 px larger than the text in the full row. Example: a text size of 20
            // gives 30 px dots, and the second dot is shifted left by 18 px (0.61 * 30), so the
            // two overlap.
            int colorIconSize = showLastColumn ? (int)textSize + 10 : (int)textSize;
            view.setBackground(background);
            mHostname.setText(text);
            mHostname.setTypeface(typeface);
            mHostname.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            mHostname.setTextColor(textColor);
            mColor1.setLayoutParams(new RelativeLayout.LayoutParams(colorIconSize, colorIconSize));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(colorIconSize, colorIconSize);
            lp.leftMargin = (int)(0.61 * colorIconSize);
            mColor2.setLayoutParams(lp);

            a.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setHostname(String hostname) {
        mHostname.setText(hostname);
    }

    public void setLevel(String level) {
        mLevel.setText(level);
        // Casts the context to MainActivity to read the debug mode, so the view must be inflated
        // with that activity as its context.
        mLevel.setVisibility(((MainActivity)getContext())
                .getSettingsManager().getDebugMode() ? View.VISIBLE : View.GONE);
    }

    public void setColors(int color1, int color2) {
        // Zero for both colours hides the whole dot group.
        if (color1 == 0 && color2 == 0) {
            ConstraintLayout viewGroup = findViewById(R.id.riv_root);
            ConstraintSet set = new ConstraintSet();
            set.setVisibility(R.id.riv_colors, View.GONE);
            set.applyTo(viewGroup);
        }
        else {
            // mutate() first: dots inflated from one drawable resource share its state, so without
            // it every row would show the colours set last.
            ((GradientDrawable)mColor1.getBackground().mutate()).setColor(
                    Color.parseColor(Utilities.colorIdToHexString(color1))
            );
            ((GradientDrawable)mColor2.getBackground().mutate()).setColor(
                    Color.parseColor(Utilities.colorIdToHexString(color2))
            );
            // Equal colours show a single dot; the second one only appears when the colours
            // differ.
            mColor2.setVisibility(color1 != color2 ? View.VISIBLE : View.GONE);

        }
    }
}
