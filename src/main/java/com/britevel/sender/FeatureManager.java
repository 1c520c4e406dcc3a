/*
 * Keeps one process-wide table that maps integer feature ids to string values, so other code can
 * ask which sender platforms, casting protocols and features the receiver reports. The first
 * getInstance call builds the table and fills it with defaults through reset. updateFeatureConfig
 * then merges JSON from the receiver into it, and getFeatureConfig reads entries back as ints. The
 * table is static, so every caller sees the same values, and a later reset overwrites only the ids
 * it lists.
 */
package com.britevel.sender;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureManager {

    // Senders
    public static final int FEATURE_WINDOWS_SENDER = 1;
    public static final int FEATURE_MAC_SENDER = 2;
    public static final int FEATURE_ANDROID_SENDER = 3;
    public static final int FEATURE_IOS_SENDER = 4;
    public static final int FEATURE_CHROME_BROWSER_SENDER = 5;
    public static final int FEATURE_CHROME_BOOK_SENDER = 6;

    // Protocols
    public static final int FEATURE_AIRPLAY = 101;
    public static final int FEATURE_MIRACAST = 102;
    public static final int FEATURE_CHROMECAST = 103;

    public static final int FEATURE_AUTO_LAYOUT = 201;
    public static final int FEATURE_WHITEBOARD = 202;
    public static final int FEATURE_ANNOTATION = 203;
    public static final int FEATURE_EXTENDED_WHITEBOARD = 204;
    public static final int FEATURE_REMOTE_VIEW = 205;
    public static final int FEATURE_REMOTE_CONTROL = 206;
    public static final int FEATURE_REMOTE_CONTROL_SIMULATOR_ARROW_CURSOR = 207;

    // Feature support
    public static final int FEATURE_OSD_MODERATION = 210;
    public static final int FEATURE_ADVANCED_REMOTE_VIEW = 211;
    public static final int FEATURE_ADVANCED_MODERATION = 212;
    public static final int FEATURE_LOG_MANAGER = 213;
    public static final int FEATURE_AUTO_LAUNCH = 214;
    public static final int FEATURE_WATERMARK = 215;
    public static final int FEATURE_LOGIN_CODE_MODE = 216;
    public static final int FEATURE_WIFI_AP_5G_CHANNEL = 217;
    public static final int FEATURE_POWER_ON_DLP_WHEN_CONNECT = 218;
    public static final int FEATURE_RUN_IN_BACKGROUND_WHEN_AUTO_LAUNCH = 219;
    public static final int FEATURE_LOG_LEVEL = 220;
    public static final int FEATURE_APK_INSTALL = 221;
    public static final int FEATURE_APK_INSTALL_NEW = 224;
    public static final int FEATURE_SMART_CONTROL_POWER_KEY = 225;
    public static final int FEATURE_SMART_CONTROL_OSD_MENU_KEY = 226;
    public static final int FEATURE_SMART_CONTROL_ARROW_CURSOR_SWIPE = 229;
    public static final int FEATURE_SMART_CONTROL_TEXT_VOICE = 230;
    public static final int FEATURE_SMART_CONTROL_SCREEN_CONTROL = 231;
    public static final int FEATURE_SMART_CONTROL_LASER_POINTER = 232;
    public static final int FEATURE_VIDEO_FILE_STREAMING = 241;

    /**
     * The FEATURE_* ids and ENABLE_FIT_ASPECT_RATIO are keys in the table, while the CONFIG_*
     * constants below are values stored under those keys. CONFIG_ONE_LAYOUT and FEATURE_AIRPLAY
     * are both 101, but the two never meet, because one is a value and the other a key.
     */
    public static final int ENABLE_FIT_ASPECT_RATIO = 2001;

    // Layout mode
    public static final int CONFIG_ONE_LAYOUT = 101;
    public static final int CONFIG_TWO_LAYOUT = 102;
    public static final int CONFIG_THREE_LAYOUT = 103;
    public static final int CONFIG_FOUR_LAYOUT = 104;

    // Common
    public static final int CONFIG_ERROR = -1;
    public static final int CONFIG_FALSE = 0;
    public static final int CONFIG_TRUE = 1;

    private static final String TAG = "FeatureManager";
    /**
     * The singleton and the table are static, so they stay alive for as long as the class is
     * loaded.
     */
    private static FeatureManager mInstance;
    private static HashMap<Integer, String> mConfiguration;
    private static Context mContext;

    private FeatureManager(Context context) {
        // The application context lives as long as the process, so the singleton does not hold on
        // to whatever Activity was passed in.
        mContext = context.getApplicationContext();
        init();
    }

    /**
     * The context is used only on the first call, when the instance is built; every later call
     * returns that same instance and ignores its argument.
     */
    public synchronized static FeatureManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FeatureManager(context);
        }
        return mInstance;
    }

    private void init() {
        Log.v(TAG, "init");
        mConfiguration = new HashMap<>();
        reset();
    }

    /**
     * The watermark, login-code, 5G channel, power-on, background-launch, log-level and old
     * APK-install ids get no default here. getFeatureConfig returns CONFIG_ERROR for them until an
     * update supplies them. Auto layout defaults to CONFIG_ONE_LAYOUT and every other listed id
     * defaults to CONFIG_FALSE.
     */
    public void reset() {
        mConfiguration.put(FEATURE_WINDOWS_SENDER, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_MAC_SENDER, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_ANDROID_SENDER, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_IOS_SENDER, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_CHROME_BROWSER_SENDER, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_CHROME_BOOK_SENDER, String.valueOf(CONFIG_FALSE));

        mConfiguration.put(FEATURE_AIRPLAY, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_MIRACAST, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_CHROMECAST, String.valueOf(CONFIG_FALSE));

        mConfiguration.put(FEATURE_AUTO_LAYOUT, String.valueOf(CONFIG_ONE_LAYOUT));
        mConfiguration.put(FEATURE_WHITEBOARD, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_ANNOTATION, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_EXTENDED_WHITEBOARD, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_REMOTE_VIEW, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_REMOTE_CONTROL, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_REMOTE_CONTROL_SIMULATOR_ARROW_CURSOR, String.valueOf(CONFIG_FALSE));

        mConfiguration.put(FEATURE_OSD_MODERATION, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_ADVANCED_REMOTE_VIEW, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_ADVANCED_MODERATION, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_LOG_MANAGER, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_AUTO_LAUNCH, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_APK_INSTALL_NEW, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_SMART_CONTROL_POWER_KEY, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_SMART_CONTROL_OSD_MENU_KEY, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_SMART_CONTROL_ARROW_CURSOR_SWIPE, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_SMART_CONTROL_TEXT_VOICE, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_SMART_CONTROL_SCREEN_CONTROL, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_SMART_CONTROL_LASER_POINTER, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_VIDEO_FILE_STREAMING, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(ENABLE_FIT_ASPECT_RATIO, String.valueOf(CONFIG_FALSE));
    }

    /**
     * Merges a JSON object into the table: ids the JSON names are overwritten and all others keep
     * their values. Each name must be a decimal id and each value a JSON string, because of the
     * parse and cast below; for example {"202":"1","201":"103"} turns on whiteboard and sets a
     * three-page layout. If the text is not valid JSON, the error is logged and the table stays
     * unchanged.
     */
    public void updateFeatureConfig(String features) {
        try {
            JSONObject featureObject = new JSONObject(features);
            int key;
            String value;
            for (int idx = 0; idx < featureObject.names().length(); idx++) {
                key = Integer.valueOf(featureObject.names().getString(idx));
                value = (String) featureObject.get(featureObject.names().getString(idx));
                mConfiguration.put(key, value);
                Log.d(TAG, "updateFeatureConfig: key = " + key + ", value = " + value);
            }
        } catch (JSONException e) {
            Log.e(TAG, "updateFeatureConfig: json exception: " + e.toString());
        }
    }

    /**
     * Returns the stored string parsed as an int. An absent id, or a stored value that is not a
     * number, gives CONFIG_ERROR (-1), so callers cannot tell these two cases apart from the
     * return value. For example, a stored "102" returns 102, and a stored "on" returns -1.
     */
    public int getFeatureConfig(int key) {
        int value = CONFIG_ERROR;
        if (mConfiguration != null && mConfiguration.containsKey(key)) {
            try {
                value = Integer.valueOf(mConfiguration.get(key));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "getFeatureConfig: featureId = " + key + ", ret = " + value);
        return value;
    }

    /**
     * Turns the layout code into a page count: 102 gives 2, 103 gives 3 and 104 gives 4.
     * CONFIG_ONE_LAYOUT, CONFIG_ERROR and any other value fall through to 1.
     */
    public int getAutoLayoutConfigInNumber() {
        int ret = 1;

        switch (getFeatureConfig(FeatureManager.FEATURE_AUTO_LAYOUT)) {
            case CONFIG_TWO_LAYOUT:
                ret = 2;
                break;
            case CONFIG_THREE_LAYOUT:
                ret = 3;
                break;
            case CONFIG_FOUR_LAYOUT:
                ret = 4;
                break;
            default:
                break;
        }

        return ret;
    }
}
