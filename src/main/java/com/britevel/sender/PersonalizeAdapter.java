/*
 * Builds the rows of a reorderable menu-settings list from the menu_names string array, where a
 * row's index in that array is its menu type. The constructor puts the saved enabled types first
 * and the rest after, and drops any type whose feature FeatureManager marks off. Each ViewHolder's
 * checkbox writes straight into the shared mMenuList, a drag handle asks the StartDragListener to
 * begin a drag, and moveItem reorders rows as the drag goes on. getList then reads mMenuList back
 * as the ordered list of checked types to save.
 */
package com.britevel.sender;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class PersonalizeAdapter extends RecyclerView.Adapter<PersonalizeAdapter.ViewHolder> {
    /**
     * The constructor sets each row's type to its index in menu_names, so these values must follow
     * that array's order; MENU_TYPE_NONE is only the MenuInfo default before a type is assigned.
     */
    public static final int MENU_TYPE_NONE     = -1;
    public static final int MENU_TYPE_MIRRORING     = 0;
    public static final int MENU_TYPE_REMOTE_VIEW   = 1;
    public static final int MENU_TYPE_PHOTOS        = 2;
    public static final int MENU_TYPE_DOCUMENTS     = 3;
    public static final int MENU_TYPE_VIDEO         = 4;
    public static final int MENU_TYPE_CAMERA        = 5;
    public static final int MENU_TYPE_SMART_CONTROL = 6;
    public static final int MENU_TYPE_APK_INSTALL   = 7;
    public static final int MENU_TYPE_SCREEN_CONTROL  = 8;
    public static final int MENU_TYPE_PERSONALIZE   = 9;


    private static final String TAG = "PersonalizeAdapter";
    private Context mContext;
    private MainActivity mMainActivity;
    private TypedArray mMenuArray;
    private List<MenuInfo> mMenuList;
    private StartDragListener mStartDragListener;


    /**
     * One row: its menu type, its display name from menu_names and whether its checkbox is ticked.
     * The same instances are read by mMenuList and the ViewHolder listeners, so changing isShown
     * updates the row in place.
     */
    class MenuInfo {
        public int type = MENU_TYPE_NONE;
        public String name = "";
        public boolean isShown = true;
    }

    /**
     * list holds the saved enabled types in display order, and each entry must be a valid index
     * into menu_names because infoList.get(i) is called with it. context must be a MainActivity,
     * or the cast throws ClassCastException.
     */
    public PersonalizeAdapter(Context context, StartDragListener startDragListener, List<Integer> list) {
        mMenuList = new ArrayList<>();
        mContext = context;
        mMainActivity = (MainActivity)mContext;
        mStartDragListener = startDragListener;
        mMenuArray = mContext.getResources().obtainTypedArray(R.array.menu_names);

        List<MenuInfo> infoList = new ArrayList<>();
        List<MenuInfo> disableList = new ArrayList<>();

        // With four names and list [2, 0], rows come out as 2 and 0 checked, then 1 and 3
        // unchecked, less any type whose feature is off.
        for (int i = 0; i < mMenuArray.length(); ++i) {
            MenuInfo info = new MenuInfo();
            info.type = i;
            info.name = mMenuArray.getString(i);
            info.isShown = false;
            if (list.contains(i)) {
                info.isShown = true;
            }
            infoList.add(info);
            if (!info.isShown)
                disableList.add(info);
        }

        // Enabled menus first, in saved order; menus whose feature the receiver reports as 0 are left out
        for (Integer i: list) {
            if ((i == MENU_TYPE_REMOTE_VIEW) && (FeatureManager.getInstance(mContext).getFeatureConfig(FeatureManager.FEATURE_REMOTE_VIEW) == FeatureManager.CONFIG_FALSE)) {
                Log.d(TAG, "PersonalizeAdapter: MENU_TYPE_REMOTE_VIEW not supported by RX");
                continue;
            }
            if ((i == MENU_TYPE_VIDEO) && (FeatureManager.getInstance(mContext).getFeatureConfig(FeatureManager.FEATURE_VIDEO_FILE_STREAMING) == FeatureManager.CONFIG_FALSE)) {
                Log.d(TAG, "PersonalizeAdapter: MENU_TYPE_VIDEO not supported by RX");
                continue;
            }
            if ((i == MENU_TYPE_SMART_CONTROL) && (FeatureManager.getInstance(mContext).getFeatureConfig(FeatureManager.FEATURE_REMOTE_CONTROL_SIMULATOR_ARROW_CURSOR) == FeatureManager.CONFIG_FALSE)) {
                Log.d(TAG, "PersonalizeAdapter: MENU_TYPE_SMART_CONTROL not supported by RX");
                continue;
            }
            if ((i == MENU_TYPE_APK_INSTALL) && (FeatureManager.getInstance(mContext).getFeatureConfig(FeatureManager.FEATURE_APK_INSTALL_NEW) == FeatureManager.CONFIG_FALSE)) {
                Log.d(TAG, "PersonalizeAdapter: MENU_TYPE_APK_INSTALL not supported by RX");
                continue;
            }
            if ((i == MENU_TYPE_SCREEN_CONTROL) && (FeatureManager.getInstance(mContext).getFeatureConfig(FeatureManager.FEATURE_SMART_CONTROL_SCREEN_CONTROL) == FeatureManager.CONFIG_FALSE)) {
                Log.d(TAG, "PersonalizeAdapter: MENU_TYPE_SCREEN_CONTROL not supported by RX");
                continue;
            }
            mMenuList.add(infoList.get(i));
        }

        // The same feature checks run again here, so a type whose feature is off is hidden whether
        // or not it was saved as enabled.
        for (MenuInfo info: disableList) {
            if ((info.type == MENU_TYPE_REMOTE_VIEW) && (FeatureManager.getInstance(mContext).getFeatureConfig(FeatureManager.FEATURE_REMOTE_VIEW) == FeatureManager.CONFIG_FALSE)) {
                Log.d(TAG, "PersonalizeAdapter: MENU_TYPE_REMOTE_VIEW not supported by RX");
                continue;
            }
            if ((info.type == MENU_TYPE_VIDEO) && (FeatureManager.getInstance(mContext).getFeatureConfig(FeatureManager.FEATURE_VIDEO_FILE_STREAMING) == FeatureManager.CONFIG_FALSE)) {
                Log.d(TAG, "PersonalizeAdapter: MENU_TYPE_VIDEO not supported by RX");
                continue;
            }
            if ((info.type == MENU_TYPE_SMART_CONTROL) && (FeatureManager.getInstance(mContext).getFeatureConfig(FeatureManager.FEATURE_REMOTE_CONTROL_SIMULATOR_ARROW_CURSOR) == FeatureManager.CONFIG_FALSE)) {
                Log.d(TAG, "PersonalizeAdapter: MENU_TYPE_SMART_CONTROL not supported by RX");
                continue;
            }
            if ((info.type == MENU_TYPE_APK_INSTALL) && (FeatureManager.getInstance(mContext).getFeatureConfig(FeatureManager.FEATURE_APK_INSTALL_NEW) == FeatureManager.CONFIG_FALSE)) {
                Log.d(TAG, "PersonalizeAdapter: MENU_TYPE_APK_INSTALL not supported by RX");
                continue;
            }
            if ((info.type == MENU_TYPE_SCREEN_CONTROL) && (FeatureManager.getInstance(mContext).getFeatureConfig(FeatureManager.FEATURE_SMART_CONTROL_SCREEN_CONTROL) == FeatureManager.CONFIG_FALSE)) {
                Log.d(TAG, "PersonalizeAdapter: MENU_TYPE_SCREEN_CONTROL not supported by RX");
                continue;
            }
            mMenuList.add(info);
        }
        // The array is recycled once every name has been copied into a MenuInfo, so mMenuArray
        // must not be read after the constructor.
        mMenuArray.recycle();
    }

    @Override
    public PersonalizeAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.personalize_view_holder,parent,false);
        ViewHolder viewHolder = new ViewHolder(view);

        // A touch on the handle starts a drag at once on ACTION_DOWN, with no long press needed.
        // Returning true consumes the handle's whole touch stream.
        viewHolder.itemView.findViewById(R.id.personalize_holder_handler).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mStartDragListener.onStartDrag(viewHolder);
                }
                return true;
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull PersonalizeAdapter.ViewHolder holder, int position) {
        holder.setAttributes(position);
    }

    @Override
    public int getItemCount() {
        return mMenuList.size();
    }

    /**
     * Swaps the two rows rather than removing one and reinserting it. This agrees with the
     * notifyItemMoved the caller sends when the positions are adjacent; for positions further
     * apart, a swap and a move give different orders.
     */
    public void moveItem(int fromPosition, int toPosition) {
        MenuInfo tempInfo = mMenuList.get(fromPosition);
        mMenuList.set(fromPosition, mMenuList.get(toPosition));
        mMenuList.set(toPosition, tempInfo);
    }

    /**
     * Returns the checked types in current row order and leaves out MENU_TYPE_PERSONALIZE even
     * when it is checked. For rows 5 (checked), 9 (checked), 1 (unchecked) and 3 (checked), the
     * result is [5, 3].
     */
    public List<Integer> getList() {
        List<Integer> list = new ArrayList<>();
        for (MenuInfo info: mMenuList) {
            if (info.isShown && (info.type != MENU_TYPE_PERSONALIZE)) {
                list.add(info.type);
            }
        }
        return list;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        TextView mTextView;
        CheckBox mCheckBox;

        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mTextView = mView.findViewById(R.id.personalize_holder_text);
            mCheckBox = mView.findViewById(R.id.personalize_holder_enable);

            // The row is looked up by getAdapterPosition when the change happens, so the lookup
            // follows the row after drags. The flag lands on the shared MenuInfo, and set stores
            // that same object back.
            mCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MenuInfo info = mMenuList.get(getAdapterPosition());
                    info.isShown = isChecked;
                    mMenuList.set(getAdapterPosition(), info);
                }
            });
        }

        /**
         * Called on every bind because holders are recycled, so both the text and the checkbox
         * must be reset from mMenuList.
         */
        public void setAttributes(int position) {
            MenuInfo info = mMenuList.get(position);
            mTextView.setText(info.name);
            mCheckBox.setChecked(info.isShown);
        }
    }

    /**
     * The host implements this to hand a holder to its drag helper when the row's handle is
     * pressed.
     */
    public interface StartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

}
