/*
 * Displays one row per folder path in the list given to setGroupList, labelled with that folder's
 * last path segment, and reports a row's full path to the listener when the row's image is tapped.
 * The adapter keeps the caller's list by reference. The caller changes the list, then calls
 * setGroupListNotify, which runs notifyDataSetChanged on the main thread and so may be called from
 * any thread.
 */
package com.britevel.sender;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class VideoGroupAdapter extends RecyclerView.Adapter<VideoGroupAdapter.ViewHolder> {
    private static final String TAG = "VideoGroupAdapter";

    /**
     * Receives the full path string stored at the tapped position, not the stripped label shown in
     * the row.
     */
    public interface GroupCallbackListener {
        void onVideoGroupSelect(String group);
    }

    private GroupCallbackListener mListener;
    private Context mContext;
    private Handler mHandler;
    /**
     * Must be set before the RecyclerView asks for the item count, because getItemCount reads its
     * size directly.
     */
    private List<String> mGroupList;

    public VideoGroupAdapter(Context context, GroupCallbackListener listener) {
        mContext = context;
        mListener = listener;
        // Bound to the main looper so that posted refreshes reach the RecyclerView on the UI
        // thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void setGroupList(List<String> list) {
        mGroupList = list;
    }

    public void setGroupListNotify(int position) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "setGroupListNotify");
                VideoGroupAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public VideoGroupAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_group_view_holder, parent, false);

        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(VideoGroupAdapter.ViewHolder holder, int position) {
        Log.d(TAG, "onCreateViewHolder");
        holder.mGroupText.setText(stripFolderName(mGroupList.get(position)));
    }


    @Override
    public int getItemCount() {
        return mGroupList.size();
    }

    /**
     * Builds the row label in three steps: every occurrence of the search path is removed, one
     * trailing slash is dropped, and only the text after the last remaining slash is kept. For
     * example, a remainder of "Movies/Trips/" becomes "Movies/Trips" and then "Trips".
     */
    public String stripFolderName(String folderName) {
        String ret = folderName.replace(VideoShareFragment.VIDEO_SEARCHING_PATH, "");
        int len = ret.length();
        if(ret.endsWith("/"))
            ret = ret.substring(0, len-1);

        if(ret.lastIndexOf("/") != -1)
            ret = ret.substring(ret.lastIndexOf("/")+1, ret.length());

        // An empty remainder means the path was the search root itself, so the device model name
        // is used as its label.
        if(ret.equals("")) {
            ret = Build.MODEL;
            Log.d(TAG, "root folder, address to device model name: " + ret);
        }

        return ret;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mGroupImage;
        TextView mGroupText;
        TextView mGroupCount;

        public ViewHolder(View itemView) {
            super(itemView);
            mGroupImage = itemView.findViewById(R.id.video_share_page_expansion);
            mGroupText = itemView.findViewById(R.id.video_group_page_category);

            mGroupImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "===Category onClick at position: " + getAdapterPosition());
                    // getAdapterPosition is NO_POSITION (-1) while a layout change is pending; such
                    // a tap is dropped.
                    if (mListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mListener.onVideoGroupSelect(mGroupList.get(getAdapterPosition()));
                    }
                }
            });

        }
    }
}
