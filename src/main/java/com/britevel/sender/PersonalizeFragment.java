/*
 * Shows the menu personalization page: the saved PERSONALIZE_MENU types feed a PersonalizeAdapter
 * whose rows can be ticked and dragged up or down. A drag starts either from the row handle, which
 * reaches this fragment through onStartDrag, or from ItemTouchHelper's default long press, and
 * each move swaps rows in the adapter. The right title button takes the adapter's checked order,
 * reorders the share page's menus with it, saves it in settings and broadcasts a return to the
 * main page. The left button broadcasts the return without saving. Views are inflated in
 * onCreateView and wired in onActivityCreated, which relies on mViewRoot already being set.
 */
package com.britevel.sender;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PersonalizeFragment extends BaseFragment implements PersonalizeAdapter.StartDragListener {
    private static final String TAG = "PersonalizeFragment";
    private MainActivity mMainActivity;
    private View mViewRoot = null;
    private WpsPageTitleView mWpsPageTitleView;
    private RecyclerView mRecyclerView;
    private PersonalizeAdapter mAdapter;
    private ItemTouchHelper mItemTouchHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainActivity = (MainActivity)getActivity();
        mViewRoot = inflater.inflate(R.layout.personalize_page, container, false);
        return mViewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        mWpsPageTitleView = mViewRoot.findViewById(R.id.personalize_page_top_menu);
        mWpsPageTitleView.setButtonOnClickListener(WpsPageTitleView.LEFT_IMAGE_BUTTON, btnClickListener);
        mWpsPageTitleView.setButtonOnClickListener(WpsPageTitleView.RIGHT_IMAGE_BUTTON, btnClickListener);

        mRecyclerView = mViewRoot.findViewById(R.id.personalize_recycler_view);
        SettingsManager.SettingsInfo info = mMainActivity.getSettingsManager().getSettingsInfo();

        // This fragment is passed as the drag listener, so a touch on a row's handle calls
        // onStartDrag below.
        mAdapter = new PersonalizeAdapter(getContext(), PersonalizeFragment.this, info.PERSONALIZE_MENU);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);

        mItemTouchHelper = new ItemTouchHelper(mItemTouchCallback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "onDestroyView");
        super.onDestroyView();
    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ptv_left_button:
                    Log.d(TAG, "ptv_left_button");
                    mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN"));
                    break;

                case R.id.ptv_right_button: {
                    Log.d(TAG, "ptv_right_button");
                    // Saving runs only when both the share fragment and the settings manager
                    // exist; otherwise the page still closes and the edits are dropped.
                    if ((mMainActivity.getShareFragment() != null) && (mMainActivity.getSettingsManager() != null)) {
                        List<Integer> list = mAdapter.getList();
                        mMainActivity.getShareFragment().reorderMenus(list);
                        SettingsManager.SettingsInfo info = mMainActivity.getSettingsManager().getSettingsInfo();
                        // The same list instance is given to the share page and to the settings.
                        info.PERSONALIZE_MENU = list;
                        mMainActivity.getSettingsManager().updateSettingsInfo(info);
                    }
                    mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN"));
                    break;
                }
            }
        }
    };

    /**
     * Drag directions are up and down only, and the swipe flags are 0, so rows cannot be swiped
     * away.
     */
    ItemTouchHelper.Callback mItemTouchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
            // Both positions are read before the swap. moveItem exchanges the rows,
            // notifyItemMoved animates the change, and returning true tells ItemTouchHelper that
            // the move was accepted.
            PersonalizeAdapter adapter = (PersonalizeAdapter)recyclerView.getAdapter();
            int sourcePos = source.getAdapterPosition();
            int targetPos = target.getAdapterPosition();

            adapter.moveItem(sourcePos, targetPos);
            adapter.notifyItemMoved(sourcePos, targetPos);
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // In the drag state viewHolder is the dragged row. It stays dimmed with its handle
            // marked selected until clearView restores both when the drag ends.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                viewHolder.itemView.setAlpha(0.5f);
                viewHolder.itemView.findViewById(R.id.personalize_holder_handler).setSelected(true);
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            viewHolder.itemView.setAlpha(1.0f);
            viewHolder.itemView.findViewById(R.id.personalize_holder_handler).setSelected(false);
        }
    };

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }
}
