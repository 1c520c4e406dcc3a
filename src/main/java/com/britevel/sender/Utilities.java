/*
 * Collects static Android helpers for the sender app: reading Wi-Fi beacon data from scan results,
 * connecting to, forgetting and toggling Wi-Fi, requesting permissions, deciding whether an app
 * upgrade is needed, and small UI helpers. Many methods get their Context from
 * MainActivity.getAppContext(), so that must return a live context before they run. Beacon reading
 * pulls vendor-specific information elements out of scan results by reflection and turns matching
 * ones into JSON strings tagged with signal level. The upgrade check chains getAppVersionName,
 * getSwType and parseVersionNumber, then compares packed numbers in isNeedUpgrade, where a system
 * property read through getprop can force the answer. toastMessage and showOtaDialog post their
 * work to the main looper, while the other dialog helpers show at once on the calling thread.
 */
package com.britevel.sender;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method shown is static; the instance built by the constructor only holds mContext, which
 * no shown method reads.
 */
public class Utilities {
    /**
     * Passed with the single-permission camera requests in checkAndRequestCameraPermission, so the
     * result callback can tell them from the batch request.
     */
    public static final int REQUEST_CODE_CAMERA = 1;
    /**
     * Passed with the batch request made by requestPermissions.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 1001;
    public static final Pattern IP_ADDRESS = Pattern.compile("^(([01]?[0-9]?[0-9]|2([0-4][0-9]|5[0-5]))\\.){3}([01]?[0-9]?[0-9]|2([0-4][0-9]|5[0-5]))$");

    private static final String TAG = "Utilities";
    /**
     * Text that a vendor element must contain before it is parsed as a beacon.
     */
    private static final String KEY_WORD_OF_WIFI_BEACON = "color_info_t";
    /**
     * Number of leading characters of the trimmed element text dropped before JSON parsing.
     */
    private static final int BEGIN_INDEX_OF_WIFI_BEACON = 2;
    private static final int EID_VSA = 221;

    /**
     * Version-name kinds returned by getSwType; they choose how parseVersionNumber splits a
     * version string.
     */
    public static final int SW_TYPE_UNKNOWN = 0;
    public static final int SW_TYPE_DEVELOP = 1;
    public static final int SW_TYPE_OFFICIAL_RELEASE = 2;

    /**
     * getSystemProperty runs this binary with the property name as its only argument.
     */
    private static final String GETPROP_EXECUTABLE_PATH = "/system/bin/getprop";
    /**
     * When this property reads "true" (any case), isNeedUpgrade reports an upgrade even when the
     * versions say otherwise.
     */
    private static final String FORCE_APP_UPGRADE = "debug.app_upgrade.enabled";

    private Context mContext;

    public Utilities(Context context) {
        mContext = context;
    }

    /**
     * Returns one JSON string per matching vendor element across all scan results, or an empty
     * list when Wi-Fi is off or an error stops the loop.
     */
    public static List<String> getWifiBeacons() {
        List<String> list = new ArrayList<String>();
        Context context = MainActivity.getAppContext().getApplicationContext();

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager.isWifiEnabled()) {
            // startScan only asks for a new scan; the results read next are whatever the system
            // currently holds, which may come from an earlier scan.
            wifiManager.startScan();

            try {
                List<ScanResult>  scanResultList = wifiManager.getScanResults();
                Log.d(TAG, "getWifiBeacons: scanResults.size() = " + scanResultList.size());

                for(ScanResult scanResult : scanResultList){

                    // ScanResult's copy constructor and its informationElements field are not
                    // public, so both are reached by reflection with access forced on.
                    Constructor<ScanResult> sc = ScanResult.class.getDeclaredConstructor(ScanResult.class);
                    sc.setAccessible(true);
                    ScanResult sr = sc.newInstance(scanResult);

                    Field field = sr.getClass().getDeclaredField("informationElements");
                    field.setAccessible(true);
                    Object valueArray = field.get(sr);

                    for (int i = 0; i < Array.getLength(valueArray); i++) {
                        // The element class is looked up on each pass; its id and bytes fields are
                        // read by reflection from each array entry.
                        Class<?> clazz = Class.forName("android.net.wifi.ScanResult$InformationElement");
                        Field fieldId = clazz.getDeclaredField("id");
                        fieldId.setAccessible(true);
                        int id = (int) fieldId.get(Array.get(valueArray, i));

                        // Only vendor-specific elements (EID_VSA) are examined; all others are
                        // skipped.
                        if (id == EID_VSA) {
                            Field fieldBytes = clazz.getDeclaredField("bytes");
                            fieldBytes.setAccessible(true);
                            byte[] elementBytes = (byte[]) fieldBytes.get(Array.get(valueArray, i));

                            // A null byte array is skipped rather than parsed.
                            if (elementBytes!=null) {
                                String str = new String(elementBytes, StandardCharsets.UTF_8);

                                // Requiring more than BEGIN_INDEX_OF_WIFI_BEACON characters keeps
                                // substring(2) from returning an empty string, and the keyword
                                // check filters out unrelated vendor elements.
                                if (str.trim().length() > BEGIN_INDEX_OF_WIFI_BEACON
                                        && str.trim().contains(KEY_WORD_OF_WIFI_BEACON)) {
                                    JSONObject jsonWifiBeacon;
                                    try {
                                        jsonWifiBeacon = new JSONObject((str.trim()).substring(BEGIN_INDEX_OF_WIFI_BEACON));
                                        // The signal level of the whole scan result is added so
                                        // the caller can rank beacons by strength.
                                        jsonWifiBeacon.put("level", scanResult.level);
                                        list.add(jsonWifiBeacon.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "getWifiBeacons: error caught");
                e.printStackTrace();
            }
        }

        Log.d(TAG, "getWifiBeacons: list = " + list);
        return list;
    }

    /**
     * Same extraction as getWifiBeacons, but without asking for a new scan, so it only reads
     * results already held by the system.
     */
    public static List<String> getWifiBeaconsWithoutScan() {
        List<String> list = new ArrayList<String>();
        Context context = MainActivity.getAppContext().getApplicationContext();

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager.isWifiEnabled()) {
            try {
                List<ScanResult>  scanResultList = wifiManager.getScanResults();
                Log.d(TAG, "getWifiBeaconsWithoutScan: scanResults.size() = " + scanResultList.size());

                for(ScanResult scanResult : scanResultList){

                    Constructor<ScanResult> sc = ScanResult.class.getDeclaredConstructor(ScanResult.class);
                    sc.setAccessible(true);
                    ScanResult sr = sc.newInstance(scanResult);

                    Field field = sr.getClass().getDeclaredField("informationElements");
                    field.setAccessible(true);
                    Object valueArray = field.get(sr);

                    for (int i = 0; i < Array.getLength(valueArray); i++) {
                        Class<?> clazz = Class.forName("android.net.wifi.ScanResult$InformationElement");
                        Field fieldId = clazz.getDeclaredField("id");
                        fieldId.setAccessible(true);
                        int id = (int) fieldId.get(Array.get(valueArray, i));

                        if (id == EID_VSA) {
                            Field fieldBytes = clazz.getDeclaredField("bytes");
                            fieldBytes.setAccessible(true);
                            byte[] elementBytes = (byte[]) fieldBytes.get(Array.get(valueArray, i));

                            if (elementBytes!=null) {
                                String str = new String(elementBytes, StandardCharsets.UTF_8);

                                if (str.trim().length() > BEGIN_INDEX_OF_WIFI_BEACON
                                        && str.trim().contains(KEY_WORD_OF_WIFI_BEACON)) {
                                    JSONObject jsonWifiBeacon;
                                    try {
                                        jsonWifiBeacon = new JSONObject((str.trim()).substring(BEGIN_INDEX_OF_WIFI_BEACON));
                                        jsonWifiBeacon.put("level", scanResult.level);
                                        list.add(jsonWifiBeacon.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "getWifiBeaconsWithoutScan: error caught");
                e.printStackTrace();
            }
        }

        Log.d(TAG, "getWifiBeaconsWithoutScan: list = " + list);
        return list;
    }

    /**
     * True only when the manager exists and reports WIFI_STATE_ENABLED; the enabling and disabling
     * states both give false.
     */
    public static boolean isWifiStationEnabled () {
        Context context = MainActivity.getAppContext().getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return (wifiManager != null && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
    }

    /**
     * Asks the system for a Wi-Fi network with exactly this SSID through WifiNetworkSpecifier; the
     * callback gets onAvailable on success or onUnavailable if no match comes within timeout
     * milliseconds.
     */
    public static void connectToWifi(String ssid, NetworkCallback networkCallback, int timeout) {
        WifiNetworkSpecifier wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .build();


        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(wifiNetworkSpecifier).build();

        Context context = MainActivity.getAppContext().getApplicationContext();
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a ConnectivityManager nothing is requested and the callback is never called.
        if (connMgr != null) {
            connMgr.requestNetwork(networkRequest, networkCallback, timeout);
        }
    }

    /**
     * Adds an open network (no key management) with the old WifiConfiguration API; ssid is stored
     * exactly as passed, so any quoting WifiConfiguration expects must already be in it.
     */
    public static void connectToWifiLegacy(String ssid) {
        Context context = MainActivity.getAppContext().getApplicationContext();

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiConfiguration wifiConfig = new WifiConfiguration();

            wifiConfig.SSID = ssid;

            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            int networkId = wifiManager.addNetwork(wifiConfig);

            // Disconnecting first, then enabling the new id with disableOthers set and
            // reconnecting, makes the station move to the newly added network.
            wifiManager.disconnect();
            wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();
        }
    }

    /**
     * Like the one-argument overload, but wraps ssid in double quotes itself and then registers
     * networkCallback for Wi-Fi availability.
     */
    public static void connectToWifiLegacy(String ssid, NetworkCallback networkCallback) {
        Context context = MainActivity.getAppContext().getApplicationContext();

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiConfiguration wifiConfig = new WifiConfiguration();

            wifiConfig.SSID = "\"" + ssid + "\"";

            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            int networkId = wifiManager.addNetwork(wifiConfig);

            wifiManager.disconnect();
            wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();
        }

        // This request names no SSID, so the callback fires for any Wi-Fi network that becomes
        // available, not only the one just added.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            connMgr.requestNetwork(networkRequest, networkCallback);
        }
    }

    /**
     * Registers the callback for any Wi-Fi-transport network; the request stays in force until the
     * callback is unregistered with ConnectivityManager.
     */
    public static void requestNetwork(NetworkCallback networkCallback) {
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        Context context = MainActivity.getAppContext().getApplicationContext();

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            connMgr.requestNetwork(networkRequest, networkCallback);
        }
    }

    /**
     * getSSID returns the name wrapped in double quotes, so the first and last characters are cut
     * off: "\"Cam1\"" becomes "Cam1".
     */
    public static String getCurrentSsid() {
        Context context = MainActivity.getAppContext().getApplicationContext();

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String ssid = "";
        if (wifiManager != null) {
            ssid = wifiManager.getConnectionInfo().getSSID();
        }

        return ssid.substring(1, ssid.length()-1);
    }

    /**
     * Returns true only when a saved network with this SSID is found and removeNetwork succeeds;
     * no manager, no saved list or no match all give false.
     */
    public static boolean forgetWifi(String ssid) {
        Log.d(TAG, "forgetWifi: SSID = " + ssid);
        WifiManager wifiManager = (WifiManager) MainActivity.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        boolean forgetSucceed = false;
        if ( wifiManager != null ) {
            int foundNetworkId = -1;
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (WifiConfiguration config : configuredNetworks) {
                    // Saved SSIDs are stored quoted, so the plain name is wrapped before
                    // comparing; only the first match is removed.
                    if (config.SSID.equals("\"" + ssid + "\"")) {
                        foundNetworkId = config.networkId;
                        Log.d(TAG, "forgetWifi: get SSID with network ID = " + foundNetworkId);
                        break;
                    }
                }
            }

            if (foundNetworkId != -1) {
                forgetSucceed = wifiManager.removeNetwork(foundNetworkId);
                Log.d(TAG, "forgetWifi: removed wifi configuration with SSID = " + ssid);
            }
        }
        Log.d(TAG, "forgetWifi: result = " + forgetSucceed);
        return forgetSucceed;
    }

    /**
     * Returns the result of setWifiEnabled, or false when there is no WifiManager.
     */
    public static boolean setWifiStation (boolean enable) {
        boolean ret = false;
        Context context = MainActivity.getAppContext().getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (enable) {
                // enable sta
                ret = wifiManager.setWifiEnabled(true);
            } else {
                // disable sta
                ret = wifiManager.setWifiEnabled(false);
            }
        }
        Log.d(TAG, "setWifiStation: enable = " + enable + ", ret = " + ret);
        return ret;
    }

    /**
     * Returns the first non-loopback IPv4 address on an interface whose name contains "wlan", or
     * null when none exists or the interface list cannot be read.
     */
    public static String getWiFiIp() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface nif = en.nextElement();
                if (nif.getName().contains("wlan")) {
                    Enumeration<InetAddress> inet = nif.getInetAddresses();
                    while (inet.hasMoreElements()) {
                        InetAddress ip = inet.nextElement();
                        // Integer.SIZE / 8 is 32 / 8 = 4, so only 4-byte IPv4 addresses pass;
                        // 16-byte IPv6 addresses are skipped.
                        if (!ip.isLoopbackAddress() && ip.getAddress().length == (Integer.SIZE / 8)) {
                            return ip.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }

    /**
     * Hides the keyboard attached to the view's window; a null view or a missing input service
     * does nothing.
     */
    public static void collapseSoftKeyboardByView(View view) {
        InputMethodManager imm = (InputMethodManager) MainActivity.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Falls back to "Unknown" when the package cannot be found, which getSwType then classes as
     * SW_TYPE_UNKNOWN because it starts with 'U'.
     */
    public static String getAppVersionName() {
        Context context = MainActivity.getAppContext();
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        String versionName;

        try {
            pi = pm.getPackageInfo(MainActivity.getAppContext().getPackageName(), 0);
            versionName = pi.versionName;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "Unknown";
        }
        return versionName;
    }

    /**
     * Requests, in one dialog batch, only those permissions from the list that are not yet
     * granted; the answer arrives in the activity's onRequestPermissionsResult with
     * REQUEST_CODE_PERMISSIONS.
     */
    public static void requestPermissions(Activity activity) {
        List<String> permissionList = new ArrayList<>();
        List<String> requestPermissionList = new ArrayList<>();

        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // RECORD_AUDIO is asked for only on API level 29 and later.
        if (Build.VERSION.SDK_INT >= 29) {
            permissionList.add(Manifest.permission.RECORD_AUDIO);
        }
        permissionList.add(Manifest.permission.CAMERA);


        for (String permission: permissionList) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionList.add(permission);
            }
        }

        // When everything is already granted no request is made and no result callback follows.
        if (!requestPermissionList.isEmpty()) {
            ActivityCompat.requestPermissions(activity, requestPermissionList.toArray(new String[requestPermissionList.size()]), REQUEST_CODE_PERMISSIONS);
        }
    }

    /**
     * Creates and acquires a reference-counted multicast lock and hands it to the caller, who must
     * release it once per acquire for the lock to be freed.
     */
    public static WifiManager.MulticastLock requestMutlicastLockPermission(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        WifiManager.MulticastLock multicastLock = wifiManager.createMulticastLock("multicastLock");
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
        return multicastLock;
    }

    /**
     * Uses reflection to make a PackageParser$Package constructor accessible and to set
     * ActivityThread's mHiddenApiWarningShown flag to true on the current thread object.
     */
    public static void hideAPIWarnings() {
        try {
            Class.forName("android.content.pm.PackageParser$Package").getDeclaredConstructor(String.class)
                    .setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Kept in its own try block so a failure in the first block does not skip setting the
        // flag.
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getBluetoothName() {
        BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
        String bluetoothName = myDevice == null ? null : myDevice.getName();
        // A device without Bluetooth or a null adapter name gives an empty string.
        if (bluetoothName == null) {
            bluetoothName = "";
        }
        return bluetoothName;
    }

    /**
     * Returns the device model string from Build.MODEL.
     */
    public static String getDeviceModelName() {
        return android.os.Build.MODEL;
    }

    /**
     * Returns true after a full sleep, or false if the thread was interrupted; the exception is
     * caught here and not rethrown.
     */
    public static boolean genericSleep(int ms) {
        boolean ret = true;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Converts density-independent pixels to pixels: with density 2.75 and dpValue 10, 27.5 + 0.5
     * = 28.0, which truncates to 28.
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;

        /** 加上0.5是为了四舍五入，因为计算结果有小数点 */
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Classifies the installed app's version name by its first character: 'v' gives
     * SW_TYPE_OFFICIAL_RELEASE, 'J' gives SW_TYPE_DEVELOP, anything else or an empty name gives
     * SW_TYPE_UNKNOWN.
     */
    public static int getSwType() {
        String version = getAppVersionName();
        if (version.length() < 1) return SW_TYPE_UNKNOWN;
        if (version.charAt(0) == 'v') {
            Log.d(TAG, "SW TYPE is SW_TYPE_OFFICIAL_RELEASE");
            return SW_TYPE_OFFICIAL_RELEASE;
        } else if (version.charAt(0) == 'J') {
            Log.d(TAG, "SW TYPE is SW_TYPE_DEVELOP");
            return SW_TYPE_DEVELOP;
        }
        else {
            Log.d(TAG, "SW TYPE is SW_TYPE_UNKNOWN");
            return SW_TYPE_UNKNOWN;
        }
    }

    /**
     * The format is chosen from the installed app's version prefix, not from inputVersion's own
     * first character, so both strings in isNeedUpgrade are split the same way; an unknown type
     * returns an empty array.
     */
    public static String[] parseVersionNumber(String inputVersion) {
        String[] parsed = new String[0];
        int swType = getSwType();

        if (swType == SW_TYPE_DEVELOP) {
            parsed = inputVersion.substring(1).split("_"); // ex. J1_b01
        } else if (swType == SW_TYPE_OFFICIAL_RELEASE) {
            parsed = inputVersion.substring(1).split("\\."); // ex. v10.5.8
        }
        return parsed;
    }

    /**
     * Compares the installed version with targetVer and returns true when the target is newer or
     * when the force property is set; unknown formats or empty parses return false without
     * consulting the force flag.
     */
    public static boolean isNeedUpgrade(String targetVer) {
        String[] currVerStrings = parseVersionNumber(getAppVersionName());
        String[] targetVerStrings = parseVersionNumber(targetVer);
        // getSystemProperty returns an empty string rather than null on failure, so the comparison
        // here cannot throw.
        boolean isForceUpgrade = getSystemProperty(FORCE_APP_UPGRADE).equalsIgnoreCase("true") ? true : false;

        long currVer = 0;
        long targetVer_long = 0;

        if (currVerStrings.length >= 1 && targetVerStrings.length >= 1) {
            int swType = getSwType();

            if (swType == SW_TYPE_DEVELOP) {
                // Develop builds compare only the number after 'J': "J2_b03" against "J1_b01"
                // gives 2 > 1, so an upgrade is reported.
                currVer = Integer.parseInt(currVerStrings[0]); // ex 1
                targetVer_long = Integer.parseInt(targetVerStrings[0]); // ex 1
            } else if (swType == SW_TYPE_OFFICIAL_RELEASE) {
                // Release builds pack major, minor and patch into one number, which keeps ordering
                // only while minor and patch stay below 100 and 1000: target "v10.6.0" packs to
                // 1006000, which beats a current 1005008.
                currVer = Integer.parseInt(currVerStrings[0]) * 100000
                        + Integer.parseInt(currVerStrings[1]) * 1000
                        + Integer.parseInt(currVerStrings[2]); // ex 10*100000 + 5*1000 + 8 = 1005008
                targetVer_long = Integer.parseInt(targetVerStrings[0]) * 100000
                                + Integer.parseInt(targetVerStrings[1]) * 1000
                                + Integer.parseInt(targetVerStrings[2]); // ex 10*100000 + 5*1000 + 8 = 1005008
            }

            Log.d(TAG, "currentVersionNumber = " + currVer);
            Log.d(TAG, "targetVersionNumber = " + targetVer_long);
            Log.d(TAG, "force upgrade flag = " + isForceUpgrade);

            if (isForceUpgrade) {
                return true;
            }

            if (targetVer_long > currVer){
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Runs getprop for one property and returns its first output line, or an empty string when the
     * process fails or prints nothing.
     */
    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        java.lang.Process p = null;
        try {
            // Stderr is merged into stdout, so an error message from getprop would be read back as
            // the value.
            p = new ProcessBuilder().command(GETPROP_EXECUTABLE_PATH, propName).redirectErrorStream(true)
                    .start();
            input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            line = input.readLine();
        } catch (Exception ex) {
            Log.e(TAG, "Failed to read System Property " + propName, ex);
            return "";
        } finally {
            // The reader is closed and the process destroyed on every path, including the early
            // return from the catch.
            if(input != null) {
                try {input.close(); }
                catch (IOException e) {}
            }
            if(p != null){
                p.destroy();
            }
        }
        return (line == null) ? "" : line;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) MainActivity.getAppContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Posting to the main looper lets this be called from any thread, since a toast must be shown
     * from a looper thread.
     */
    public static void toastMessage(Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Posts to the main thread an upgrade prompt that cannot be dismissed by back or outside taps;
     * only its two buttons close it.
     */
    public static void showOtaDialog(Context context, MainActivity mainActivity, String packageName, String version, String url, String checsum) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The dialog is built on mainActivity, which also receives the download result, while
            // context only supplies strings.
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, R.style.wps_dialog);
            builder.setTitle(context.getString(R.string.app_upgrade_new_version_title));
            builder.setMessage(context.getString(R.string.app_upgrade_new_version_message, context.getString(R.string.app_name)));
            builder.setPositiveButton(context.getString(R.string.app_upgrade_update_button), (dialogInterface, i) -> {
                // DownloadApkActivity receives the package name, URL and checksum under the keys
                // "Package", "Url" and "Chksum", and its result returns to MainActivity with
                // REQUEST_CODE_DOWNLOAD_APK.
                Intent intent = new Intent(context, DownloadApkActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("Package", packageName);
                bundle.putString("Url", url);
                bundle.putString("Chksum", checsum);
                intent.putExtras(bundle);
                mainActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_DOWNLOAD_APK);
            });

            builder.setNegativeButton(context.getString(R.string.app_upgrade_later_button), null);
            builder.setCancelable(false);
            builder.show();
        });
    }

    /**
     * Opens this app's page in system settings; FLAG_ACTIVITY_NEW_TASK lets it start from a
     * non-Activity context.
     */
    public static void gotoAppDetailsSettings(@NonNull Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Always returns the same fixed name, whatever the build type.
     */
    public static String getPackageNameWithBuildType() {
        return "com.britevel.sender_release";
    }

    /**
     * getRealSize reports the full display in pixels, including areas used by system bars.
     */
    public static Size getScreenSize(Context context) {
        Point pt = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(pt);
        return new Size(pt.x, pt.y);
    }

    /**
     * Returns true when the camera is already granted; otherwise starts a request and returns
     * false, with the answer arriving later under REQUEST_CODE_CAMERA.
     */
    public static boolean checkAndRequestCameraPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same check as the Activity overload, but the request is made through the fragment so the
     * fragment receives the result.
     */
    public static boolean checkAndRequestCameraPermission(Fragment fragment) {
        if (ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows at once on the calling thread a non-cancelable dialog whose positive button opens this
     * app's settings page so the user can grant a denied permission.
     */
    public static void showRequestPermissionDialog(Context context, String textMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.wps_dialog);
        builder.setMessage(textMessage);

        builder.setPositiveButton(context.getString(R.string.generic_dialog_go_to_settings), (dialogInterface, i) -> {
            gotoAppDetailsSettings(context);
        });

        builder.setNegativeButton(context.getString(R.string.remove_photo_dialog_negative), null);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * context must be an Activity, because the positive button casts it to start the Wi-Fi
     * settings panel for a result under request code 2.
     */
    public static void showEnableWifiDialog(Context context, String textMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.wps_dialog);
        builder.setMessage(textMessage);

        builder.setPositiveButton(context.getString(R.string.generic_dialog_positive), (dialogInterface, i) -> {
            Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
            ((Activity)context).startActivityForResult(panelIntent, 2);
        });

        builder.setNegativeButton(context.getString(R.string.generic_dialog_negative), null);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Maps colour ids 0 to 7 to hex strings; any other id, negative ones included, keeps the
     * "#000000" set before the switch.
     */
    public static String colorIdToHexString(int colorId) {
        String ret;

        ret = "#000000";
        switch (colorId) {
            case 0: //black
                ret = "#000000";
                break;
            case 1: //red
                ret = "#ff0000";
                break;
            case 2: //orange
                ret = "#ff7f00";
                break;
            case 3: //yellow
                ret = "#ffff00";
                break;
            case 4: //green
                ret = "#00ff00";
                break;
            case 5: //blue
                ret = "#0000ff";
                break;
            case 6: //gray
                ret = "#7f7f7f";
                break;
            case 7: //purple
                ret = "#8b00ff";
                break;
        }
        return ret;
    }


}
