/*
 * An IP entry field with a clear button that starts a connection when the keyboard's Go action is
 * pressed on a valid address. An input filter drops any edit that would stop the text from being a
 * prefix of a dotted four-part address with parts up to 255. A text watcher shows the clear button
 * only while there is text. The Go handler checks the full text against Utilities.IP_ADDRESS
 * before tryToConnect stores a RoomInfo on the MainActivity host and calls its
 * requestMediaProjectionPermission.
 */
package com.britevel.sender;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WpsIpEditTextView extends ConstraintLayout {
    private static final String TAG= "WpsIpEditTextView";

    private View mRootView;
    private EditText    mIpEditText;
    private ImageButton mIpCloseButton;

    public WpsIpEditTextView(Context context) {
        this(context, null);
    }

    public WpsIpEditTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WpsIpEditTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mRootView       = inflate(context, R.layout.wps_ip_edit_text_view, this);
        mIpEditText     = mRootView.findViewById(R.id.iet_text);
        mIpCloseButton  = mRootView.findViewById(R.id.iet_close);

        mIpEditText.setOnEditorActionListener((v, actionId, event) -> {
            Log.d(TAG, "onEditorAction: actionId = " + actionId + ", event = " + event);

            // Go hides the keyboard first. A full match clears any error and connects; anything
            // else shows an error for 3 seconds. Returning true marks the action as handled, and
            // other actions return false to get default handling.
            if(actionId == EditorInfo.IME_ACTION_GO) {
                Utilities.collapseSoftKeyboardByView(mIpEditText);
                if (Utilities.IP_ADDRESS.matcher(mIpEditText.getText()).matches()) {
                    mIpEditText.setError(null);
                    mIpEditText.clearFocus();
                    tryToConnect();
                } else {
                    mIpEditText.setError(getContext().getString(R.string.message_invalid_ip_address));
                    mIpEditText.postDelayed(() -> {
                        mIpEditText.setError(null);
                    }, 3000);
                }

                return true;
            }

            return false;
        });

        mIpEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the text, including through clearIpText or the close button, hides the
                // button again through this callback.
                mIpCloseButton.setVisibility((s.length() > 0) ? VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mIpEditText.setFilters(new InputFilter[] { new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                // A null return keeps the edit as typed, and an empty string drops the inserted
                // characters.
                CharSequence retSource = null;
                if(end > start) // when deleting, end < start
                {
                    String newText = dest.toString(); // original string
                    newText = newText.substring(0,dstart) + source.subSequence(start, end) + newText.substring(dend);

                    Pattern  pattern = Pattern.compile("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?");
                    Matcher matcher = pattern.matcher(newText);

                    retSource = matcher.matches() ? null : "";

                    if(retSource == null) // still match case, must examine every number less than 256
                    {
                        // split discards trailing empty strings, so for "10." only "10" is
                        // checked.
                        String[] numbers = newText.split("\\.");

                        for(String s : numbers)
                        {
                            // Each group is compared numerically; for example, "192.300" is
                            // dropped because 300 > 255. Groups have at most three digits here, so
                            // valueOf cannot overflow.
                            if(Integer.valueOf(s) > 255)
                            {
                                retSource = "";
                                break;
                            }
                        }
                    }
                }

                return retSource;
            }
        }});

        // Empties the field, drops focus and hides the keyboard.
        mIpCloseButton.setOnClickListener(v -> {
            mIpEditText.setText("");
            mIpEditText.clearFocus();
            Utilities.collapseSoftKeyboardByView(v);
        });
    }

    private void tryToConnect()
    {
        String target = mIpEditText.getText().toString();
        Log.d(TAG, "tryToConnect: ip = " + target);
        if(target == null) {
            // show invalid error message
            mIpEditText.setError(getContext().getString(R.string.message_invalid_ip_address));
            mIpEditText.postDelayed(() -> {
                mIpEditText.setError(null);
            }, 3000);
        }
        else
        {
            // The room info is set on the host before the permission request is made. The casts
            // require the view's context to be MainActivity.
            RoomInfo info = new RoomInfo();
            info.isIpConnection = true;
            info.ip = target;
            ((MainActivity)getContext()).setCurrentRoomInfo(info);
            ((MainActivity)getContext()).requestMediaProjectionPermission();
        }
    }

    public void clearIpText(){
        mIpEditText.setText("");
    }

}
