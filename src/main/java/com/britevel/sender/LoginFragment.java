/*
 * Login page where the user types a four-character code into an OTP view and joins the room named
 * in the title bar. Views are found in onCreateView and configured in onActivityCreated: the code
 * cells are sized from the screen width, the keyboard is raised once the view is laid out, and a
 * text watcher enables the join button only at four characters. Join hands the code to the sender
 * binder; a wrong-code result later arrives in onAuthResult, which clears the entry and shows the
 * failure text. A hint overlay opens from its button and closes by its close button or by Back.
 */
package com.britevel.sender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.mukesh.OtpView;

public class LoginFragment extends BaseFragment implements ActivityEvents {
    private static final String TAG = "LoginFragment";

    private MainActivity mMainActivity;
    private WpsPageTitleView mWpsPageTitleView;
    private OtpView mLoginCodeView;
    private TextView mJoinButton;
    private TextView mLoginFailedText;
    private ImageButton mHintButton;
    private ConstraintLayout mLoginHintDialog;
    private View mViewRoot = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, Bundle savedInstanceState) {
        mMainActivity = (MainActivity) getActivity();
        mViewRoot = inflater.inflate(R.layout.login_page, container, false);

        mWpsPageTitleView = mViewRoot.findViewById(R.id.login_page_top_menu);
        mLoginCodeView = mViewRoot.findViewById(R.id.login_code_view);
        mHintButton = mViewRoot.findViewById(R.id.login_hint_button);
        mJoinButton = mViewRoot.findViewById(R.id.login_code_join_button);
        mLoginFailedText = mViewRoot.findViewById(R.id.login_failed_text);
        mLoginHintDialog = mViewRoot.findViewById(R.id.login_code_hint_dialog_layout);

        return mViewRoot;
    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login_hint_button:
                    Log.d(TAG, "login_hint_button");
                    // The keyboard is collapsed before the hint overlay opens, and any earlier
                    // failure text is hidden.
                    Utilities.collapseSoftKeyboardByView(v);
                    mLoginHintDialog.setVisibility(View.VISIBLE);
                    mLoginFailedText.setVisibility(View.INVISIBLE);
                    break;
                case R.id.ptv_left_button:
                    Log.d(TAG, "ptv_left_button");
                    mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN"));
                    break;
                case R.id.login_code_join_button:
                    Log.d(TAG, "login_code_join_button");
                    // Only sends the code; nothing on screen changes here, and the page updates
                    // only when onAuthResult reports a wrong code.
                    mMainActivity.getSenderBinder().setLoginCode(mLoginCodeView.getText().toString());
                    break;
                case R.id.login_code_hint_dialog_close_button:
                    Log.d(TAG, "login_code_hint_dialog_close_button");
                    mLoginHintDialog.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Left button of the title bar
        mWpsPageTitleView.setButtonOnClickListener(WpsPageTitleView.LEFT_IMAGE_BUTTON, btnClickListener);
        mHintButton.setOnClickListener(btnClickListener);
        mJoinButton.setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.login_code_hint_dialog_close_button).setOnClickListener(btnClickListener);

        // Sizes scale with screen width. Example: a screen 1080 px wide gives cells of
        // (int)(1080*0.157)=169 px, spacing 57 px, corner radius 30 px, line width 9 px and text
        // size 118 px.
        int otpViewItemSize = (int) (Utilities.getScreenSize(getContext()).getWidth() * 0.157F);
        int otpViewItemSpacing = (int) (Utilities.getScreenSize(getContext()).getWidth() * 0.053F);
        mLoginCodeView.setItemWidth(otpViewItemSize);
        mLoginCodeView.setItemHeight(otpViewItemSize);
        mLoginCodeView.setItemSpacing(otpViewItemSpacing);
        mLoginCodeView.setItemRadius((int) (otpViewItemSize * 0.178F));
        mLoginCodeView.setHideLineWhenFilled(true);
        mLoginCodeView.setLineWidth((int) (otpViewItemSize * 0.054F));
        mLoginCodeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (otpViewItemSize * 0.7F));

        // Posted so that focus and the soft keyboard are requested after the view is attached and
        // laid out.
        mLoginCodeView.post(() -> {
            mLoginCodeView.requestFocus();

            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mLoginCodeView, InputMethodManager.SHOW_IMPLICIT);
        });

        mLoginCodeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // The join button is enabled only at exactly four characters, so a shorter or
                // cleared code disables it.
                mJoinButton.setEnabled(s.length() == 4);

                // Typing hides the failure text, but clearing the code to empty leaves the failure
                // text as it is.
                if (s.length() > 0) {
                    mLoginFailedText.setVisibility(View.INVISIBLE);
                }
            }
        });

        RoomInfo roomInfo = mMainActivity.getCurrentRoomInfo();

        // The title shows the IP address for IP connections and the hostname otherwise;
        // getCurrentRoomInfo must not return null here.
        if (roomInfo.isIpConnection)
            mWpsPageTitleView.setCenterText(roomInfo.ip);
        else
            mWpsPageTitleView.setCenterText(roomInfo.hostname);
    }

    @Override
    public boolean onBackPressed() {
        Log.v(TAG, "onBackPressed");

        // Back is consumed only to close an open hint overlay; otherwise false lets the caller
        // handle it.
        if (mLoginHintDialog.getVisibility() == View.VISIBLE) {
            mLoginHintDialog.setVisibility(View.GONE);

            return true;
        }

        return false;
    }

    /**
     * Any result other than a wrong login code is only logged.
     */
    public void onAuthResult(int result) {
        Log.d(TAG, "onAuthResult: result = " + result);

        // 1: authentication failed
        if (result == SenderManager.AUTHENTICATION_RESULT_WRONG_LOGIN_CODE) {
            // Posted so the view changes run on the UI thread. Clearing the text fires the
            // watcher, which disables join but does not hide the failure text, so making the
            // failure text visible afterwards sticks.
            mLoginCodeView.post(() -> {
                mLoginCodeView.setText("");
                mJoinButton.setEnabled(false);
                mLoginFailedText.setVisibility(View.VISIBLE);
            });
        }
    }
}
