/*
 * Shows a list of image Uris as horizontally paged cards in a RecyclerView. In normal mode each
 * card is narrower than the parent, so the neighbouring cards show at the sides. In full-screen
 * mode the cards fill the parent and can be zoomed. Whenever the zoom or pan of the page set by
 * setCurrentPosition changes, the new state is sent as JSON through MainActivity's sender binder.
 * setFullScreen only changes the sizing fields, so cards already on screen keep their old look
 * until they are bound again.
 */
package com.britevel.sender;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.OnMatrixChangedListener;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FileShareAdapter extends RecyclerView.Adapter<FileShareAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {
        PhotoView mImageView;
        ImageView mBackgroundView;

        public ViewHolder(View view) {
            super(view);

            mImageView = view.findViewById(R.id.file_share_holder_image);
            mBackgroundView = view.findViewById(R.id.file_share_holder_background);
        }
    }

    private static final String TAG = "FileShareAdapter";
    private static final int DEAFULT_PAGE_PADDING_IN_DP = 10;
    private static final int DEAFULT_SIDE_CARD_WIDTH_IN_DP = 30;
    /**
     * A fraction of the holder's height given to the background view; full-screen mode raises it
     * to 1.0.
     */
    private static final float DEAFULT_BACKGROUND_HEIGHT_PERCENT = 0.7f;

    private Context mContext;
    /**
     * The caller's own list is stored without copying, so removeItem and setItem change that same
     * list.
     */
    private List<Uri> mList;

    /**
     * Taken from the parent when a holder is created; onBindViewHolder uses it for every card
     * width.
     */
    private int mParentWidth;
    private int mCurrentPosition = 0;
    private boolean mIsFullScreen = false;
    private int mPagePadding = DEAFULT_PAGE_PADDING_IN_DP;
    private int mSideCardWidth = DEAFULT_SIDE_CARD_WIDTH_IN_DP;
    private float mBackgroundHeightPercent = DEAFULT_BACKGROUND_HEIGHT_PERCENT;

    public FileShareAdapter(Context context, List<Uri> list) {
        mParentWidth = 0;
        mList = list;
        mContext = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.file_share_view_holder, parent, false);
        // The parent width is read here because a holder is created inside the RecyclerView, where
        // the parent already has a measured size.
        mParentWidth = parent.getWidth();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        Log.v(TAG, "onBindViewHolder: position = " + position);

        // set width for view holder
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        // Each card is narrower than the parent by twice the padding plus the side width:
        // (10+30)*2 = 80dp in normal mode and 0 in full-screen mode.
        params.width = mParentWidth - Utilities.dp2px(mContext, (mPagePadding + mSideCardWidth) * 2);
        holder.itemView.setLayoutParams(params);

        // set padding for card view
        int padding = Utilities.dp2px(mContext, mPagePadding);
        holder.itemView.setPadding(padding, 0, padding, 0);

        // set side card width for first and last page
        int leftMargin = (position == 0) ? Utilities.dp2px(mContext, mPagePadding + mSideCardWidth) : 0;
        int rightMargin = (position == getItemCount() - 1) ? Utilities.dp2px(mContext, mPagePadding + mSideCardWidth) : 0;
        setViewMargin(holder.itemView, leftMargin, 0, rightMargin, 0);

        // register image view
        holder.mImageView.setImageURI(null);
        holder.mImageView.setImageURI(mList.get(position));

        // zoom and translate image after zoom
        holder.mImageView.setZoomable(mIsFullScreen);
        holder.mImageView.setOnMatrixChangeListener(new OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(RectF rect) {
                // position is fixed when the card is bound, so only the page that matches
                // mCurrentPosition reports its zoom. Rebinding after a removal refreshes this
                // value.
                if (mIsFullScreen && position == mCurrentPosition) {
                    Matrix matrix = new Matrix();
                    holder.mImageView.getSuppMatrix(matrix);

                    float values[] = new float[9];
                    matrix.getValues(values);

                    float scale = values[Matrix.MSCALE_X];
                    // The translation is divided by the scale and by the view size to give an
                    // offset that does not depend on screen size. For example, scale 2, a
                    // translation of -540 and a width of 1080 give -0.25.
                    float offsetPercentX = values[Matrix.MTRANS_X] / scale / holder.mImageView.getWidth();
                    float offsetPercentY = values[Matrix.MTRANS_Y] / scale / holder.mImageView.getHeight();
                    try {
                        JSONObject object = new JSONObject();
                        object.put("scale", new DecimalFormat("#.####").format(scale));
                        object.put("offsetPercentX", new DecimalFormat("#.####").format(offsetPercentX));
                        object.put("offsetPercentY", new DecimalFormat("#.####").format(offsetPercentY));

                        ((MainActivity) mContext).getSenderBinder().controlStream(SenderManager.CONTROL_STREAM_NONE, position, object.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // adjust image height by width
        Size imageSize = getImageSize(mList.get(position));
        // A width:height ratio such as "1920:1080", so the image view's height follows its width.
        String aspectRatio = imageSize.getWidth() + ":" + imageSize.getHeight();

        ConstraintLayout parentLayout = (ConstraintLayout) holder.mBackgroundView.getParent();
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(parentLayout);
        constraintSet.constrainPercentHeight(holder.mBackgroundView.getId(), mBackgroundHeightPercent);
        constraintSet.setDimensionRatio(holder.mImageView.getId(), aspectRatio);
        constraintSet.applyTo(parentLayout);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Calls setLayoutParams only when a margin really changes, so binding a card whose margins are
     * unchanged does not request a new layout.
     */
    private void setViewMargin(View view, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        if (params.leftMargin != left ||
            params.topMargin != top ||
            params.rightMargin != right ||
            params.bottomMargin != bottom) {
            params.setMargins(left, top, right, bottom);
            view.setLayoutParams(params);
        }
    }

    /**
     * inJustDecodeBounds reads only the image dimensions, without decoding the pixels. The Uri's
     * path is used as a file path, so it must point to a local file.
     */
    private Size getImageSize(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(uri.getPath()).getAbsolutePath(), options);
        Log.v(TAG, "getImageSize: size = " + options.outWidth + "x" + options.outHeight);
        return new Size(options.outWidth, options.outHeight);
    }

    public void removeItem(int position) {
        Log.v(TAG, "removeItem: position = " + position + ", getItemCount() = " + getItemCount());
        if (position >= 0 && position < getItemCount()) {

            mList.remove(position);
            notifyItemRemoved(position);
            // Items are rebound from the page before the removed one to the end of the list. The
            // previous page may now be the last one and need the right margin, and the pages after
            // it have new positions for their zoom listeners.
            notifyItemRangeChanged(Math.max(0, position - 1), getItemCount());
        }
    }

    public void setItem(int position, Uri uri) {
        Log.v(TAG, "setItem: position = " + position + ", uri = " + uri.getPath());
        if (position >= 0 && position < getItemCount()) {
            mList.set(position, uri);
            notifyItemChanged(position);
        }
    }

    /**
     * Rebinds the page so its image is loaded again, but only in full-screen mode; in normal mode
     * nothing happens.
     */
    public void resetItem(int position) {
        Log.v(TAG, "resetItem: position = " + position);
        if (mIsFullScreen) {
            notifyItemChanged(position);
        }
    }

    /**
     * Chooses which page's zoom and pan changes are sent to the receiver.
     */
    public void setCurrentPosition(int position) {
        Log.v(TAG, "setCurrentPosition: position = " + position);
        mCurrentPosition = position;
    }

    /**
     * Only fields change here, and nothing is notified. The caller must rebind or refresh the
     * cards for the new padding, side width and background height to take effect.
     */
    public void setFullScreen(boolean isFullScreen) {
        mIsFullScreen = isFullScreen;

        // reset padding for view holder if fullscreen or recover
        mPagePadding = (isFullScreen) ? 0 : DEAFULT_PAGE_PADDING_IN_DP;

        // reset side card width for view holder if fullscreen or recover
        mSideCardWidth = (isFullScreen) ? 0 : DEAFULT_SIDE_CARD_WIDTH_IN_DP;

        mBackgroundHeightPercent = (isFullScreen) ? 1.0f : DEAFULT_BACKGROUND_HEIGHT_PERCENT;
    }
}
