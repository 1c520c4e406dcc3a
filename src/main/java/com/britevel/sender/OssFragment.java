/*
 * Shows a page bundled in the app's assets in a WebView, under a title bar whose left button sends
 * the back-to-main broadcast. The title bar and web view are set up in onActivityCreated, after
 * onCreateView has inflated the root.
 */
package com.britevel.sender;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Nullable;

public class OssFragment extends BaseFragment {
    private static final String TAG = "OssFragment";
    private static final String OSS_URL = "file:///android_asset/index.html";

    private MainActivity mMainActivity;
    private WpsPageTitleView mWpsPageTitleView;
    private WebView mOssWebView;
    private View mViewRoot = null;
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, Bundle savedInstanceState) {
        mMainActivity = (MainActivity) getActivity();
        mContext = getContext();
        mViewRoot = inflater.inflate(R.layout.oss_page, container, false);

        return mViewRoot;
    }

    /**
     * Only the title bar's left button is handled; other ids fall through silently.
     */
    private View.OnClickListener btnClickListener = v -> {

        switch (v.getId()) {
            case R.id.ptv_left_button:
                Log.d(TAG, "ptv_left_button");
                mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN"));
                break;
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Left button of the title bar
        mWpsPageTitleView = mViewRoot.findViewById(R.id.oss_page_top_menu);
        mWpsPageTitleView.setButtonOnClickListener(WpsPageTitleView.LEFT_IMAGE_BUTTON, btnClickListener);

        mOssWebView = mViewRoot.findViewById(R.id.oss_page_webview);
        mOssWebView.setBackgroundColor(Color.TRANSPARENT);
        // The cache is cleared, disk files included, before each load, so the asset page is read
        // afresh every time the page opens.
        mOssWebView.clearCache(true);
        // enable the javaScript
        mOssWebView.getSettings().setJavaScriptEnabled(true);
        // JavaScript is turned on before loadUrl so that scripts in the asset page run on the
        // first load.
        mOssWebView.loadUrl(OSS_URL);
    }
}
