/*
 * Shows a full page with an image, a message and one button, all taken from the fragment's
 * arguments under the three public keys. The views are inflated in onCreateView and wired in
 * onActivityCreated; the button and the exit view both send the same back-to-main broadcast.
 */
package com.britevel.sender;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class GenericMessageFragment extends BaseFragment {
    public static final String MAIN_IMAGE = "MAIN_IMAGE";
    public static final String MAIN_MESSAGE = "MAIN_MESSAGE";
    public static final String BUTTON_TEXT = "BUTTON_TEXT";
    private static final String TAG = "GenericMessageFragment";

    private MainActivity mMainActivity;
    private View mViewRoot = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, Bundle savedInstanceState) {
        mMainActivity = (MainActivity) getActivity();

        mViewRoot = inflater.inflate(R.layout.generic_message_page, container, false);

        return mViewRoot;
    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.generic_message_button:
                case R.id.generic_message_page_exit:
                    Log.d(TAG, "generic_message_button/generic_message_page_exit");
                    // The fragment does not remove itself; it only sends the broadcast.
                    mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN"));
                    break;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ImageTextButton imageTextButton = mViewRoot.findViewById(R.id.generic_message_button);
        imageTextButton.setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.generic_message_page_exit).setOnClickListener(btnClickListener);

        // Arguments must be set before the fragment is attached. MAIN_IMAGE is a drawable resource
        // id; if it is absent, getInt yields 0, which getDrawable cannot resolve.
        int image = getArguments().getInt(MAIN_IMAGE);
        String message = getArguments().getString(MAIN_MESSAGE);
        String buttonText = getArguments().getString(BUTTON_TEXT);

        // Goes through ImageTextButton.setButtonText, so the text lands on whichever text view
        // that button chose for its type.
        imageTextButton.setButtonText(buttonText);

        Drawable imageDrawable = getContext().getDrawable(image);
        ((ImageView) mViewRoot.findViewById(R.id.generic_message_image)).setImageDrawable(imageDrawable);
        ((TextView) mViewRoot.findViewById(R.id.generic_message_hint)).setText(message);
    }
}
