/*
 * Opens a photo for drawing: the PHOTO_URI argument is parsed into a Uri and handed to the
 * layout's PhotoEditTool, together with the image view and the paint view. The tool also receives
 * four buttons: undo and redo from the page, and the title bar's right and left buttons as save
 * and exit. Their handling therefore lives in the tool, not here. initPaintValues runs last, after
 * every view and button has been passed in.
 */
package com.britevel.sender;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class PhotoEditFragment extends BaseFragment {
    private static final String TAG = "PhotoEditFragment";
    private MainActivity mMainActivity;
    private View mViewRoot = null;
    private WpsPageTitleView mWpsPageTitleView;
    private PaintView mPaintView;
    private ImageView mImageView;
    private PhotoEditTool mEditor;
    /**
     * The caller must set this argument key. If the arguments bundle or the key is missing,
     * onCreateView throws a NullPointerException.
     */
    public static final String PHOTO_URI  = "PHOTO_URI";
    private Uri mUri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainActivity = (MainActivity)getActivity();
        mViewRoot = inflater.inflate(R.layout.photo_edit_page, container, false);

        mWpsPageTitleView = mViewRoot.findViewById(R.id.photo_edit_page_top_menu);
        mImageView = mViewRoot.findViewById(R.id.photo_edit_page_image);
        mPaintView = mViewRoot.findViewById(R.id.photo_edit_page_paint);
        mEditor = mViewRoot.findViewById(R.id.photo_edit_page_editor);
        mUri = Uri.parse(getArguments().getString(PHOTO_URI));
        Log.v(TAG, "onCreateView: mUri = " + mUri.getPath());
        mEditor.setPaintView(mPaintView);
        mEditor.setImageView(mImageView);
        mEditor.setImageUri(mUri);
        mEditor.setExternalButton(mViewRoot.findViewById(R.id.photo_edit_page_undo), PhotoEditTool.EXTERNAL_FUNCTION_UNDO);
        mEditor.setExternalButton(mViewRoot.findViewById(R.id.photo_edit_page_redo), PhotoEditTool.EXTERNAL_FUNCTION_REDO);
        mEditor.setExternalButton(mWpsPageTitleView.getButton(WpsPageTitleView.RIGHT_IMAGE_BUTTON), PhotoEditTool.EXTERNAL_FUNCTION_SAVE);
        mEditor.setExternalButton(mWpsPageTitleView.getButton(WpsPageTitleView.LEFT_IMAGE_BUTTON), PhotoEditTool.EXTERNAL_FUNCTION_EXIT);
        mEditor.initPaintValues();
        return mViewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
