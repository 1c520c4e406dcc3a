/*
 * Keeps the app's settings in a private SharedPreferences file named settings and in a held
 * SettingsInfo mirror of them. init must run first: it creates the editor and loads the name,
 * debug flag and menu list, falling back to defaults, while the software version always comes from
 * the app. getSettingsInfo hands out copies; callers change them and pass them to
 * updateSettingsInfo, which writes only changed fields, commits once and keeps a copy as the new
 * held state.
 */
package com.britevel.sender;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class SettingsManager {
    private static final String TAG = "SettingsManager";

    private Context mContext;
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;

    private static final String USER_NAME = "SETTINGS_USER_NAME";
    private static final String PERSONALIZE_MENU = "SETTINGS_PERSONALIZE_MENU";
    private static final String SW_VERSION = "SETTINGS_SW_VERSION";
    private static final String IS_DEBUG_MODE = "SETTINGS_IS_DEBUG_MODE";

    private SettingsInfo mSettingsInfo;

    /**
     * Mutable value object; SW_VERSION is read from the app and never written to preferences.
     */
    public class SettingsInfo{
        public String USER_NAME = "";
        public List<Integer> PERSONALIZE_MENU = new ArrayList<>();
        public String SW_VERSION = "";
        public boolean IS_DEBUG_MODE = false;

        public SettingsInfo(){}

        /**
         * Copies the fields; the PERSONALIZE_MENU list is a new list with the source's entries.
         */
        public SettingsInfo(SettingsInfo copySettingsInfo) {
            this.USER_NAME = copySettingsInfo.USER_NAME;
            this.PERSONALIZE_MENU= new ArrayList<>(copySettingsInfo.PERSONALIZE_MENU);
            this.SW_VERSION= copySettingsInfo.SW_VERSION;
            this.IS_DEBUG_MODE= copySettingsInfo.IS_DEBUG_MODE;
        }

        @Override
        public String toString(){
            return String.format("USER_NAME = %s, PERSONALIZE_MENU = %s, SW_VERSION = %s, IS_DEBUG_MODE = %s",
                    USER_NAME, PERSONALIZE_MENU.toString(), SW_VERSION, IS_DEBUG_MODE);
        }
    }

    public SettingsManager(Context context) {

        mContext = context;
    }

    public void init() {
        Log.d(TAG, "init");

        mSettingsInfo = new SettingsInfo();

        mPreferences = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();

        String defaultUserName;
        // The Bluetooth name is the default only when non-empty, otherwise the device model name;
        // either is used only if no name was stored.
        if (!Utilities.getBluetoothName().isEmpty()) {
            defaultUserName = Utilities.getBluetoothName();
        } else {
            defaultUserName = Utilities.getDeviceModelName();
        }
        mSettingsInfo.USER_NAME = mPreferences.getString(USER_NAME, defaultUserName);

        mSettingsInfo.IS_DEBUG_MODE = mPreferences.getBoolean(IS_DEBUG_MODE, false);

        mSettingsInfo.SW_VERSION = Utilities.getAppVersionName();

        // The default menu order lists indices 0 up to the array length minus 2; for example, an
        // array of 5 entries gives [0, 1, 2, 3].
        List<Integer> defaultMenuList = new ArrayList<>();
        TypedArray typedArray = mContext.getResources().obtainTypedArray(R.array.menu_resource_ids);
        for (int i = 0; i < typedArray.length() - 1; i++) {
            defaultMenuList.add(i);
        }
        typedArray.recycle();

        // The list is stored as a JSON string, so the default is encoded the same way and the
        // result is parsed back with a TypeToken to get a List of Integer.
        String defaultMenuListJson = new Gson().toJson(defaultMenuList);
        String menuJson = mPreferences.getString(PERSONALIZE_MENU, defaultMenuListJson);
        mSettingsInfo.PERSONALIZE_MENU = new Gson().fromJson(menuJson, new TypeToken<List<Integer>>() {
        }.getType());

        // Passing the held object compares each field with itself, so nothing is written; the call
        // only replaces mSettingsInfo with a copy.
        updateSettingsInfo(mSettingsInfo);
    }

    public SettingsInfo getSettingsInfo() {
        Log.d(TAG,"getSettingsInfo: " + mSettingsInfo.toString());
        // A copy, so callers can edit the result freely without changing the held state.
        return new SettingsInfo(mSettingsInfo);
    }

    public void updateSettingsInfo(SettingsInfo newSettingsInfo) {
        Log.d(TAG, "updateSettingsInfo");
        // needCommit records whether any field differs, so each call makes at most one commit.
        boolean needCommit = false;

        if (!newSettingsInfo.USER_NAME.equals(mSettingsInfo.USER_NAME)) {
            needCommit = true;
            mEditor.putString(USER_NAME, newSettingsInfo.USER_NAME);
            mSettingsInfo.USER_NAME = newSettingsInfo.USER_NAME;
        }

        if (newSettingsInfo.IS_DEBUG_MODE != mSettingsInfo.IS_DEBUG_MODE) {
            needCommit = true;
            mEditor.putBoolean(IS_DEBUG_MODE, newSettingsInfo.IS_DEBUG_MODE);
            mSettingsInfo.IS_DEBUG_MODE = newSettingsInfo.IS_DEBUG_MODE;
        }

        // Compared with List.equals, so the same entries in a different order count as a change.
        if (!newSettingsInfo.PERSONALIZE_MENU.equals(mSettingsInfo.PERSONALIZE_MENU)) {
            needCommit = true;
            mEditor.putString(PERSONALIZE_MENU, new Gson().toJson(newSettingsInfo.PERSONALIZE_MENU));
        }

        if (needCommit) {
            // commit writes to storage synchronously before returning.
            mEditor.commit();
        }

        // A copy of the passed object becomes the held state, so later edits to it by the caller
        // change nothing until they are passed here again.
        mSettingsInfo = new SettingsInfo(newSettingsInfo);
    }
    /**
     * Reads the held state directly, without the copy that getSettingsInfo makes.
     */
    public boolean getDebugMode() {
        return mSettingsInfo.IS_DEBUG_MODE;
    }
}
