/*
 * Builds a title-less dialog with a transparent window from the generic_dialog layout, which
 * callers fill in with chained setters before showing it. The setters write straight into the
 * inflated views, setSizeRatio stores fractions of the real screen size, and show() turns those
 * fractions into pixel sizes. One listener serves both buttons, and nothing here dismisses the
 * dialog on a click, so the listener has to call dismiss().
 */
package com.britevel.sender;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class GenericDialog {
    private static final String TAG = "GenericDialog";

    private Context mContext;
    private MainActivity mActivity;
    private AlertDialog mDialog;
    private View mRootView;
    private float mWidthRatio;
    private float mHeightRatio;

    /**
     * The context must itself be a MainActivity; any other context fails the cast.
     */
    public GenericDialog(Context context) {
        init(context, (MainActivity) context);
    }

    public GenericDialog(Context context, MainActivity activity) {
        init(context, activity);
    }

    private void init(Context context, MainActivity activity) {
        mContext = context;
        mActivity = activity;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        mRootView = mActivity.getLayoutInflater().inflate(R.layout.generic_dialog, null);
        alertDialogBuilder.setView(mRootView);
        mDialog = alertDialogBuilder.create();
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A feature request has to come before the dialog content is installed, which an
        // AlertDialog does when first shown, so it is done here and not in show().
        mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    public void show() {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        // The window is shown while not focusable, and the flag is cleared only after the window
        // has been shown and sized.
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // set dialog layout
        mDialog.show();
        // Sized after show(), since the dialog applies its own window layout when shown. Example:
        // a 1080 by 2340 screen with ratios 0.8 and 0.3 gives 864 by 702 pixels; if setSizeRatio
        // was never called, both ratios are 0.
        mDialog.getWindow().setLayout(
                (int) (displayMetrics.widthPixels * mWidthRatio),
                (int) (displayMetrics.heightPixels * mHeightRatio));

        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public GenericDialog setTitle(String title) {
        TextView textView = mRootView.findViewById(R.id.generic_title);
        textView.setText(title);

        return this;
    }

    public GenericDialog setMessage(String msg) {
        TextView textView = mRootView.findViewById(R.id.generic_message);
        textView.setText(msg);

        return this;
    }

    /**
     * An empty string hides that button, and nothing here makes it visible again; both arguments
     * must be non-null.
     */
    public GenericDialog setButtonsText(String positive_text, String negative_text) {
        if (positive_text.isEmpty())
            mRootView.findViewById(R.id.generic_positive_button).setVisibility(View.GONE);
        else
            ((Button) mRootView.findViewById(R.id.generic_positive_button)).setText(positive_text);

        if (negative_text.isEmpty())
            mRootView.findViewById(R.id.generic_negative_button).setVisibility(View.GONE);
        else
            ((Button) mRootView.findViewById(R.id.generic_negative_button)).setText(negative_text);

        return this;
    }

    public GenericDialog setClickListener(View.OnClickListener listener) {
        mRootView.findViewById(R.id.generic_positive_button).setOnClickListener(listener);
        mRootView.findViewById(R.id.generic_negative_button).setOnClickListener(listener);

        return this;
    }

    public GenericDialog setSizeRatio(float width, float height) {
        mWidthRatio = width;
        mHeightRatio = height;

        return this;
    }
}
