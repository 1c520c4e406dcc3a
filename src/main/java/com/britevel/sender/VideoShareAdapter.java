/*
 * Shows the device's videos as a grid and keeps a parallel list of the folders that contain them.
 * init starts a thread that reads the media store newest first, skips names with excluded
 * extensions and hands each video to addVideoItem. That method appends the item on the main thread
 * and registers its folder on a worker HandlerThread. mVideoCacheList holds every scanned video
 * and mVideoList the ones on show, either all of them or one folder chosen through
 * refreshVideoItemList; one static lock guards both lists. Tapping a thumbnail makes it the single
 * selected item, which is bound as a looping video preview with a border.
 */
package com.britevel.sender;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoShareAdapter extends RecyclerView.Adapter<VideoShareAdapter.ViewHolder> {
    private static final String TAG = "VideoShareAdapter";

    /**
     * Decides in startPreview whether a cell shows a still thumbnail or a playing video.
     */
    public interface PreviewType {
        int THUMBNAIL = 0;
        int PLAYBACK = 1;
    }

    /**
     * onVideoGroupUpdate is called on the worker thread with the index of a group just added or
     * about to be removed. onVideoItemSelect is called on the UI thread from a thumbnail tap.
     */
    public interface VideoCallbackListener {
        void onVideoItemScanComplete();
        void onVideoItemSelect(VideoInfo videoInfo);
        void onVideoGroupUpdate(int position);
    }

    private Context mContext;
    /**
     * Items on show; their indices are the adapter positions.
     */
    private List<VideoInfo> mVideoList = new ArrayList<>();
    /**
     * Every video kept from the scan, in scan order; the shown list is rebuilt from it.
     */
    private List<VideoInfo> mVideoCacheList = new ArrayList<>();
    /**
     * Folder locations added here end in a slash; while this is null, folder updates are skipped.
     */
    private List<String> mVideoGroupList;

    /**
     * Static, so it is shared by every adapter instance; it guards both video lists and the group
     * list across the scan, worker and UI threads.
     */
    private static final Object mVideoListLock = new Object();
    private VideoCallbackListener mListener = null;

    /**
     * Side length in pixels of each square preview, computed in init.
     */
    private int videoPreviewSize;
    private Handler mWorkerHandler;
    private Handler mUiHandler;
    private HandlerThread mHandlerThread;
    private Thread mVideoParseThread;

    /**
     * Gate read by the thumbnail click handler; while it is false, taps are ignored.
     */
    private boolean globalItemClickable = true;

    private Runnable scanVideoItemTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "scanVideoItemTask++");

            String[] columns = {MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_MODIFIED};
            // Rows come newest first by DATE_ADDED; the DATA column holds the file path, from
            // which the folder is taken.
            Cursor cursor = mContext.getApplicationContext().getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
            if(cursor != null && cursor.getCount() > 0) {
                Log.d(TAG, "Video counts: " + cursor.getCount());

                int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
                int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                int dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);

                // The interrupt check lets deInit end the scan between rows; Thread.interrupted
                // also clears the flag.
                while (cursor.moveToNext() && !Thread.interrupted()) {
                    String name = cursor.getString(nameColumn);
                    long duration = cursor.getLong(durationColumn);
                    long size = cursor.getLong(sizeColumn);
                    // The folder always gets a trailing slash, so location plus name forms the
                    // path string used as the item's key, e.g. parent "/sdcard/Movies" becomes
                    // "/sdcard/Movies/".
                    String location = new File(cursor.getString(dataColumn)).getParent() + "/";
                    long modifiedDate = cursor.getLong(dateColumn);

                    Log.d(TAG, "===video path: " + location + name + " video count: " + VideoShareAdapter.this.getItemCount());

                    boolean isUnsupportedFormat = false;
                    for(int i = 0; i < VideoShareFragment.unsupportedFormat.size(); i++) {
                        String extension = VideoShareFragment.unsupportedFormat.get(i);
                        // Extensions are compared against the lower-cased name, so they must be
                        // listed in lower case to match.
                        if(name.toLowerCase().endsWith(extension)) {
                            isUnsupportedFormat = true;
                            break;
                        }
                    }
                    if(!isUnsupportedFormat) {
                        addVideoItem(new VideoInfo(location, name, duration, size, modifiedDate));
                    }
                }
            }
            // Reached whether or not the query returned rows and whether the scan finished or was
            // interrupted, so the completion callback below fires in every case that does not
            // throw.
            if(cursor != null)
                cursor.close();

            // The listener is called on the scan thread, not the UI thread.
            if(mListener != null)
                mListener.onVideoItemScanComplete();

            Log.d(TAG, "scanVideoItemTask--");
        }
    };

    /**
     * Only stores its arguments; init must run before the adapter is used, because the handlers
     * and the preview size are set there.
     */
    public VideoShareAdapter(Context context, VideoCallbackListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void init() {
        Log.d(TAG, "init");
        // The context must be an Activity, because the real display width is read from its window
        // manager.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getRealMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        // The screen width, less 20 pixels of slack, is split evenly across a row. For example, a
        // 1080-pixel screen with 3 items per row gives 353-pixel previews.
        videoPreviewSize = (screenWidth - 20) / VideoShareFragment.GRID_ITEM_NUMER_PER_ROW;

        mUiHandler = new Handler(Looper.getMainLooper());
        // The worker thread runs the folder-list updates, keeping them off both the scan thread
        // and the UI thread.
        mHandlerThread = new HandlerThread("video worker thread");
        mHandlerThread.start();
        mWorkerHandler = new Handler(mHandlerThread.getLooper());

        // The scan starts last, after both handlers exist, because each video it finds posts to
        // them.
        mVideoParseThread = new Thread(scanVideoItemTask);
        mVideoParseThread.start();
    }

    /**
     * Undoes init in order: the scan is stopped first, then pending worker tasks are dropped and
     * the worker's looper quits once idle, and finally both lists are emptied.
     */
    public void deInit() {
        Log.d(TAG, "deInit");
        if(mVideoParseThread != null) {
            mVideoParseThread.interrupt();
            try {
                // Blocks until the scan thread has finished its current row, closed the cursor and
                // called the completion callback.
                mVideoParseThread.join();
            } catch (InterruptedException ex) {
                Log.e(TAG, "video item scan task Exception.");
                ex.printStackTrace();
            }
        }

        if(mWorkerHandler != null)
            mWorkerHandler.removeCallbacksAndMessages(null);
        if(mHandlerThread != null)
            mHandlerThread.quitSafely();

        mVideoList.clear();
        mVideoCacheList.clear();
    }

    public void setGroupList(List<String> list) {
        mVideoGroupList = list;
    }

    @Override
    public VideoShareAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_share_view_holder, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder: position = " + position);
        VideoInfo videoInfo = getVideoItem(position);

        holder.mDuration.setText(videoInfo.durationTime);

        // Layout params are rewritten on every bind because holders are recycled. The border is
        // made 10 pixels wider and taller than the preview it frames.
        ConstraintLayout.LayoutParams paramsBorder = (ConstraintLayout.LayoutParams) holder.mBorder.getLayoutParams();
        paramsBorder.width = videoPreviewSize + 10;
        paramsBorder.height = videoPreviewSize + 10;

        ConstraintLayout.LayoutParams paramsThumbnail = (ConstraintLayout.LayoutParams) holder.mThumbnail.getLayoutParams();
        paramsThumbnail.height = paramsThumbnail.width = videoPreviewSize;

        ConstraintLayout.LayoutParams paramsVideo = (ConstraintLayout.LayoutParams) holder.mPreview.getLayoutParams();
        paramsVideo.height = paramsVideo.width = videoPreviewSize;
        // Positions whose index modulo the row count is 2 also get a 5-pixel right margin. Both
        // branches set all four margins, so a recycled holder keeps none from its previous
        // position.
        if(position%VideoShareFragment.GRID_ITEM_NUMER_PER_ROW == 2) {
            paramsThumbnail.setMargins(5,5,5,0);
            paramsVideo.setMargins(5,5,5,0);
        } else {
            paramsThumbnail.setMargins(5,5,0,0);
            paramsVideo.setMargins(5,5,0,0);
        }

        holder.mThumbnail.setLayoutParams(paramsThumbnail);
        holder.mPreview.setLayoutParams(paramsVideo);
        holder.mBorder.setLayoutParams(paramsBorder);

        String videoPath = videoInfo.location + videoInfo.name;
        int previewType = PreviewType.THUMBNAIL;
        // Only the selected item plays and shows its border; visibility is set in both branches
        // for the same recycling reason.
        if(getVideoItem(position).isSelected) {
            previewType = PreviewType.PLAYBACK;
            holder.mBorder.setVisibility(View.VISIBLE);
        } else {
            holder.mBorder.setVisibility(View.INVISIBLE);
        }
        startPreview(previewType, videoPath, holder.mThumbnail, holder.mPreview);
    }

    @Override
    public int getItemCount() {
        synchronized (mVideoListLock) {
            return mVideoList.size();
        }
    }

    /**
     * Switches between the two stacked views. Playback hides the image and loops the video from
     * its path; thumbnail hides the video and has Glide load a frame from the file.
     */
    private void startPreview(int previewType, String videoPath, ImageView imageView, VideoView videoView) {
        if(previewType == PreviewType.PLAYBACK) { // play back
            imageView.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.VISIBLE);

            videoView.setVideoURI(Uri.parse(videoPath));
            // Playback starts only once the player is prepared, and looping is set on that player
            // so the preview repeats.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.d(TAG, "Preview: onPrepared");
                    mp.setLooping(true);
                    videoView.start();
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d(TAG, "Preview: onError");
                    // Returning false leaves the error to VideoView's default handling.
                    return false;
                }
            });
        } else { // thumbnail
            // The image stays disabled until Glide delivers a picture, so its click handler does
            // not fire before the thumbnail loads.
            imageView.setEnabled(false);
            imageView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.INVISIBLE);

            // A copy at a tenth of the target size is loaded first and shown until the full-size
            // one is ready.
            Glide.with(mContext)
                    .load(Uri.fromFile(new File(videoPath)))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // A file Glide cannot load is looked up again by path, since its
                            // position may have shifted, and then removed from both lists; -1
                            // means it is already gone.
                            int pos = findVideoItemPosition(videoPath);
                            if (pos != -1) {
                                Log.d(TAG, "onLoadFailed: " + videoPath + " isFirstResource: " + isFirstResource);
                                removeVideoItem(pos);
                            }
                            // false lets Glide carry on with its own failure and success handling,
                            // such as setting the resource into the view.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            Log.d(TAG, "onResourceReady: " + videoPath);
                            imageView.setEnabled(true);
                            return false;
                        }
                    })
                    .thumbnail(0.1f)
                    .into(imageView);
        }
    }

    public synchronized void setVideoItemClickable(boolean enabled) {
        globalItemClickable = enabled;
    }

    /**
     * Linear search on location plus name; returns the first match, or -1 if there is none.
     */
    public int findVideoItemPosition(String videoPath) {
        synchronized (mVideoListLock) {
            for(int i = 0; i < mVideoList.size(); i++) {
                if(videoPath.equals(mVideoList.get(i).location + mVideoList.get(i).name))
                    return i;
            }
            return -1;
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the shown list.
     */
    public VideoInfo getVideoItem(int position) {
        synchronized (mVideoListLock) {
            return mVideoList.get(position);
        }
    }

    /**
     * The folder is registered on the worker thread. Both lists grow on the UI thread, so the grid
     * hears of each insertion in the same step as the list changes.
     */
    public void addVideoItem(VideoInfo item) {
        synchronized (mVideoListLock) {
            addVideoGroupAndNotify(item.location);

            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mVideoListLock) {
                        mVideoList.add(item);
                        mVideoCacheList.add(item);
                    }
                    // After the add, the new item is last, so with 5 items on show it is announced
                    // at index 4.
                    VideoShareAdapter.this.notifyItemInserted(VideoShareAdapter.this.getItemCount() -1);
                }
            });
        }
    }

    /**
     * The same item object is removed from the cache, and its folder is dropped only if no cached
     * video is still in it. Called on the UI thread, so the grid hears of the removal in the same
     * step as the list changes.
     */
    public void removeVideoItem(int position) {
        synchronized (mVideoListLock) {
            // position refers to the displayed list, which may be a filtered subset of the cache
            VideoInfo item = mVideoList.remove(position);
            mVideoCacheList.remove(item);
            removeVideoGroupAndNotify(item.location);
            notifyItemRemoved(position);
        }
    }

    /**
     * Clears the selection of the video at this path and rebinds it, which turns its cell back
     * into a thumbnail without a border; an unknown path is only logged.
     */
    public void deSelectVideoItem(String videoPath) {
        int pos = findVideoItemPosition(videoPath);
        if(pos != -1) {
            VideoInfo videoInfo = getVideoItem(pos);
            videoInfo.isSelected = false;
            updateVideoItem(pos, videoInfo);
        } else {
            Log.e(TAG, "No such video item: " + videoPath);
        }
    }

    /**
     * The item is stored at once under the lock, while notifyItemChanged is posted to the main
     * thread, so this method may be called from any thread.
     */
    public void updateVideoItem(int position, VideoInfo item) {
        synchronized (mVideoListLock) {
            mVideoList.set(position, item);

            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    VideoShareAdapter.this.notifyItemChanged(position);
                }
            });
        }
    }

    /**
     * Rebuilds the shown list from the cache. The category-all string selects every cached video;
     * any other value keeps only items whose location equals it exactly, trailing slash included,
     * and cache order is kept. Every shown item is deselected first, so no preview stays in
     * playback after the switch.
     */
    public void refreshVideoItemList(String location) {
        synchronized (mVideoListLock) {
            for(int i = 0; i < mVideoList.size(); i++) {
                mVideoList.get(i).isSelected = false;
            }
            mVideoList.clear();

            if(mContext.getResources().getString(R.string.video_share_category_all).equals(location)) {
                mVideoList.addAll(mVideoCacheList);
            } else {
                for (int i = 0; i < mVideoCacheList.size(); i++) {
                    if (mVideoCacheList.get(i).location.equals(location)) {
                        mVideoList.add(mVideoCacheList.get(i));
                    }
                }
            }

            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    VideoShareAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Adds a folder only if no equal string is already in the group list, then reports the new
     * last index; with a null group list it does nothing.
     */
    private void addVideoGroupAndNotify(String location) {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mVideoListLock) {
                    if(mVideoGroupList != null) {
                        boolean needToAdd = true;
                        for(int i = 0; i < mVideoGroupList.size(); i++) {
                            if(location.equals(mVideoGroupList.get(i))) {
                                needToAdd = false;
                                break;
                            }
                        }
                        if(needToAdd == true) {
                            mVideoGroupList.add(location);
                            if(mListener != null)
                                mListener.onVideoGroupUpdate(mVideoGroupList.size()-1);
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs after the cache removal, so the scan sees whether any other video still lives in that
     * folder. The listener gets the index the group had, before it is removed.
     */
    private void removeVideoGroupAndNotify(String location) {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mVideoListLock) {
                    if(mVideoGroupList != null) {
                        boolean needToRemove = true;
                        // Any cached video still in the folder keeps the group; only when none is
                        // found is the group's entry located and dropped.
                        for(int i = 0; i < mVideoCacheList.size(); i++) {
                            if(location.equals(mVideoCacheList.get(i).location)) {
                                needToRemove = false;
                                break;
                            }
                        }
                        if(needToRemove == true) {
                            for (int i = 0; i < mVideoGroupList.size(); i++) {
                                if (location.equals(mVideoGroupList.get(i))) {
                                    if(mListener != null)
                                        mListener.onVideoGroupUpdate(i);
                                    mVideoGroupList.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mBorder;
        private final TextView mDuration;
        private final ImageView mThumbnail;
        private final VideoView mPreview;

        ViewHolder(View view) {
            super(view);
            mBorder = view.findViewById(R.id.video_border);
            mDuration = view.findViewById(R.id.video_duration);
            mThumbnail = view.findViewById(R.id.video_thumbnail);
            mPreview = view.findViewById(R.id.video_preview);

            mThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are ignored while the adapter-wide gate is off.
                    if(VideoShareAdapter.this.globalItemClickable == false)
                        return;

                    int pos = getAdapterPosition();
                    int sz = VideoShareAdapter.this.getItemCount();
                    Log.d(TAG, "thumbnail onclick at: " + pos);
                    // Every item currently selected is cleared and rebound first, so only the
                    // tapped video is left selected among those shown. The tapped item is then
                    // selected, rebound into playback and reported.
                    for(int i = 0; i < sz; i++) {
                        VideoInfo videoInfo = getVideoItem(i);
                        if(videoInfo.isSelected == true) {
                            videoInfo.isSelected = false;
                            updateVideoItem(i, videoInfo);
                        }
                    }

                    VideoInfo videoInfo = getVideoItem(pos);
                    videoInfo.isSelected = true;
                    updateVideoItem(pos, videoInfo);
                    if(mListener != null)
                        mListener.onVideoItemSelect(videoInfo);
                }
            });
        }
    }
}
