/*
 * Keeps a sortable list of nearby rooms found two ways: Wi-Fi beacon scan results and DNS-SD
 * discovery of a pairing service whose TXT record carries a JSON room description. init starts a
 * background thread that, every five seconds, raises each room's miss count, restarts mDNS
 * discovery and starts a Wi-Fi scan; results come back through the broadcast receiver and resolve
 * listeners into addNewRoom, which merges rooms by hostname and resets their miss count. The UI
 * thread then drops rooms missed too often, sorts the rest and redraws. Every access to the list
 * goes through the static lock mRoomListLock, and init must run before use and deinit to stop.
 */
package com.britevel.sender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomListAdapter extends RecyclerView.Adapter<RoomListAdapter.ViewHolder> {

    private static final String TAG = "RoomListAdapter";
    private static final String DEFAULT_SERVICE_TYPE = "_wps_pairing._tcp";
    /**
     * TXT attribute whose value is the JSON room record; services without it are ignored.
     */
    private static final String PAIRING_INFORMATION_KEY = "PAIRING_INFO";
    private static final int SCAN_INTERVAL_MS = 5000;
    /**
     * Poll interval while scanning is paused, also used as the delay before retrying a busy
     * resolve.
     */
    private static final int SKIP_SCAN_INTERVAL_MS = 100;
    /**
     * A room is removed once its missCount exceeds this, i.e. after three scan rounds raise it
     * with no sighting resetting it to 0 in between.
     */
    private static final int MAX_ACCEPTABLE_MISS_COUNT = 2;
    private static final int ROOM_TYPE_NONE = 0;
    /**
     * Passed to addNewRoom to choose which JSON fields are read and how an existing room is
     * updated.
     */
    private static final int ROOM_TYPE_WIFI_BEACON = 1;
    private static final int ROOM_TYPE_MDNS = 2;
    /**
     * Upper bound for the pull-to-refresh spinner; refreshListOnce clears it after this many
     * milliseconds if nothing else did.
     */
    private static final int MAX_REFRESH_TIME_MS = 10000;

    /**
     * Static, so every adapter instance shares one lock; it guards mRoomList across the scan
     * thread, NSD callbacks, the broadcast receiver and the UI thread.
     */
    private static final Object mRoomListLock = new Object();
    private Context mContext;
    private MainActivity mMainActivity;
    private SwipeRefreshLayout mSwipeWidget;
    private WifiManager mWifiManager;
    private List<RoomInfo> mRoomList;
    private Thread mUpdateThread = null;
    /**
     * Volatile because deinit writes it on the caller's thread while the scan loop reads it on its
     * own thread.
     */
    private volatile boolean mStopUpdateTask = false;
    private NsdManager mNsdManager;
    private boolean mMdnsDiscoverIsRunning = false;
    /**
     * Discovery generation in 0..999, redrawn on each discovery start; resolve listeners capture
     * it so a busy resolve is retried only within the same discovery run.
     */
    private int mMdnsDiscoverId = 0;
    private WifiManager.MulticastLock mMulticastLock;
    private ConstraintLayout mCantFindRoomLayout;
    /**
     * Room most recently tapped, handed to MainActivity before asking for screen-capture
     * permission.
     */
    private RoomInfo mCandidate = new RoomInfo();
    /**
     * Token of the latest refresh; a delayed refresh timeout acts only if no later refresh has
     * replaced it.
     */
    private int mRefreshId = 0;

    class ViewHolder extends RecyclerView.ViewHolder {
        private RoomInfoView roomInfo;

        ViewHolder(View view) {
            super(view);
            roomInfo = view.findViewById(R.id.room_info);
            // Row height is 9.3% of screen height, truncated to int: a 2000 px screen gives 186
            // px.
            int viewHight = (int) (Utilities.getScreenSize(mContext).getHeight() * 0.093f);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) roomInfo.getLayoutParams();
            layoutParams.height = viewHight;
            roomInfo.setLayoutParams(layoutParams);
            roomInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Can be -1 (no position) if the row is being removed; the bounds check below
                    // covers that.
                    final int index = getAdapterPosition();
                    Log.d(TAG, "ViewHolder onClick position = " + index);

                    if (!Utilities.isWifiStationEnabled()) {
                        mMainActivity.runOnUiThread(() -> Utilities.showEnableWifiDialog(mContext,
                                mContext.getResources().getString(R.string.message_enable_wifi_and_retry_hint)));
                        return;
                    }

                    // The list is read under the lock because the scan thread and NSD callbacks
                    // add to it concurrently.
                    synchronized (mRoomListLock) {
                        // The list may have changed since the item was laid out
                        if (index < 0 || index >= mRoomList.size()) {
                            return;
                        }
                        mCandidate = mRoomList.get(index);
                    }
                    // The room is passed on first so it is already set when the permission result
                    // comes back.
                    mMainActivity.setCurrentRoomInfo(mCandidate);
                    Log.d(TAG, "ViewHolder mCandidate: " + mCandidate.toString());
                    mMainActivity.requestMediaProjectionPermission();
                }
            });
        }
    }

    /**
     * Reads the finished scan results only while isNotDisconnected is false, matching the
     * condition that pauses the scan loop.
     */
    private BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "wifiScanReceiver onReceive");
            if (!isNotDisconnected()){
                handleWifiScanResult();
            }
        }
    };

    private Runnable scanAndUpdateTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "scanAndUpdateTask++");
            // Checked once at thread start; the loop still runs, and later rounds skip scanning
            // while Wi-Fi station mode is off.
            if (!Utilities.isWifiStationEnabled()) {
                mMainActivity.runOnUiThread(() -> Utilities.showEnableWifiDialog(mContext,
                        mContext.getString(R.string.message_enable_wifi_scan_hint)));
            }

            while (!mStopUpdateTask) {
                // While isNotDisconnected is true no scan runs and miss counts stay frozen, so
                // rooms are not aged out during a session.
                if (isNotDisconnected()) {
                    Utilities.genericSleep(SKIP_SCAN_INTERVAL_MS);
                    continue;
                }

                // The binder's Wi-Fi-changed flag is consumed here and triggers a full refresh
                // that toggles Wi-Fi and clears the list.
                if (mMainActivity.getSenderBinder() != null && mMainActivity.getSenderBinder().getWifiChanged()) {
                    mMainActivity.getSenderBinder().setWifiChanged(false);
                    refreshListOnce(true);
                }

                if (mContext != null) {
                    synchronized (mRoomListLock) {
                        // Miss counts rise before the new scans start; any room seen again in this
                        // round is reset to 0 by addNewRoom.
                        for (RoomInfo r : mRoomList) {
                            r.missCount++;
                        }
                    }

                    if (Utilities.isWifiStationEnabled()) {
                        // mDNS scan
                        while (mMdnsDiscoverIsRunning) {
                            try {
                                if (mMulticastLock.isHeld()) mMulticastLock.release();
                                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
                                Thread.sleep(20);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                mMdnsDiscoverIsRunning = false;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                mMdnsDiscoverIsRunning = false;
                            }
                        }
                        try {
                            // A multicast lock is needed to receive mDNS replies; it is released
                            // before each restart and in deinit.
                            mMulticastLock = Utilities.requestMutlicastLockPermission(mContext);
                            Log.v(TAG, "scanAndUpdateTask start mDNS scan");
                            mNsdManager.discoverServices(DEFAULT_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        // Set even if discoverServices threw, so the next round tries to stop it
                        // and, on the resulting exception, clears the flag.
                        mMdnsDiscoverIsRunning = true;

                        // beacon scan
                        Log.v(TAG, "scanAndUpdateTask start wifi scan");
                        boolean succeed = mWifiManager.startScan();
                        // When the scan cannot start, the results already held by WifiManager are
                        // used instead.
                        if (!succeed) {
                            Log.i(TAG, "scanAndUpdateTask wifi scan failed");
                            handleWifiScanResult();
                        }
                    }

                    // Rooms are dropped and sorted on the UI thread, in the same step as the
                    // notify, so the list never changes under rows the RecyclerView still shows.
                    mMainActivity.runOnUiThread(()->{
                        synchronized (mRoomListLock) {
                            for (int i = 0; i < mRoomList.size(); ++i) {
                                RoomInfo r = mRoomList.get(i);
                                // After remove, the next room shifts into index i, so i is stepped
                                // back to avoid skipping it.
                                if (r.missCount > MAX_ACCEPTABLE_MISS_COUNT) {
                                    mRoomList.remove(r);
                                    --i;
                                }
                            }

                            // Order comes from RoomInfo's own comparison.
                            Collections.sort(mRoomList);
                            notifyDataSetChanged();
                            // The empty-list hint stays hidden while a refresh spinner is showing.
                            mCantFindRoomLayout.setVisibility((!mSwipeWidget.isRefreshing() && mRoomList.size() == 0) ? View.VISIBLE : View.GONE);
                        }
                    });
                }

                Utilities.genericSleep(SCAN_INTERVAL_MS);
            }

            Log.d(TAG, "scanAndUpdateTask--");
        }
    };

    private NsdManager.DiscoveryListener mDiscoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.d(TAG, "onStopDiscoveryFailed: errorCode = " + errorCode);
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.d(TAG, "onStartDiscoveryFailed: errorCode = " + errorCode);
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            // Each found service is resolved with a new listener stamped with the current
            // discovery generation.
            if (mNsdManager != null)
                mNsdManager.resolveService(serviceInfo, getResolveListener());
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            // Lets the scan loop's stop-wait finish and start the next discovery.
            mMdnsDiscoverIsRunning = false;
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            mMdnsDiscoverId = (int)(Math.random() * 1000.0f);
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
        }
    };

    /**
     * Only stores the context; init does all setup.
     */
    public RoomListAdapter(Context context) {
        mContext = context;
    }

    /**
     * This must run before the adapter is used. It creates the list and starts the scan thread.
     * mContext must be a MainActivity. mMainActivity is assigned before the thread starts, which
     * reads it right away.
     */
    public void init() {
        Log.d(TAG, "init");
        mRoomList = new ArrayList<>();
        mNsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mMainActivity = (MainActivity) mContext;
        mUpdateThread = new Thread(scanAndUpdateTask);
        mUpdateThread.start();

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mContext.registerReceiver(wifiScanReceiver, filter);
        // Assigned after the scan thread has started.
        mCantFindRoomLayout = mMainActivity.findViewById(R.id.room_list_cant_find_room_layout);
    }

    /**
     * Unregisters the receiver, raises the stop flag and stops discovery, then joins the thread,
     * which blocks until the loop next checks the flag, up to one scan interval of sleep; the
     * multicast lock is released last.
     */
    public void deinit() {
        Log.d(TAG, "deinit");
        mContext.unregisterReceiver(wifiScanReceiver);
        mStopUpdateTask = true;
        if (mMdnsDiscoverIsRunning) {
            try {
                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        try {
            mUpdateThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (mMulticastLock != null && mMulticastLock.isHeld()) mMulticastLock.release();
    }

    public void setSwipeWidget(View swipeWidget) {
        mSwipeWidget = (SwipeRefreshLayout) swipeWidget;
        // Requires a 500 px pull before a refresh fires.
        mSwipeWidget.setDistanceToTriggerSync(500);
        mSwipeWidget.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "onRefresh");
                // A manual pull also toggles Wi-Fi, which drops all cached beacons.
                refreshListOnce(true);
            }
        });
    }

    /**
     * Synchronized on the adapter so two refresh requests do not interleave their token updates.
     */
    public synchronized void refreshListOnce(boolean switchWifi) {
        Log.d(TAG, "refreshListOnce++");
        mRefreshId = (int)(Math.random() * 1000.0f);

        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Turns Wi-Fi station mode off and back on 100 ms later, then shows the spinner
                // and empties the list so rooms are rebuilt from fresh scans.
                if (switchWifi){
                    Utilities.setWifiStation(false);
                    Utilities.genericSleep(100);
                    Utilities.setWifiStation(true);
                }

                synchronized (mRoomListLock) {
                    mSwipeWidget.setRefreshing(true);
                    mRoomList.clear();
                    notifyDataSetChanged();
                }
            }
        });

        final int localRefreshId = mRefreshId;
        // Runs on the UI thread after 10 s; a later refresh changes mRefreshId, so only the newest
        // timeout acts, e.g. refreshes at 0 s and 4 s leave only the 14 s timeout to stop the
        // spinner.
        mSwipeWidget.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (localRefreshId == mRefreshId) {
                    mSwipeWidget.setRefreshing(false);
                    // If rooms arrived, onBindViewHolder has already stopped the spinner and
                    // hidden the hint.
                    if (mRoomList.size() == 0) {
                        mCantFindRoomLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, MAX_REFRESH_TIME_MS);

        Log.d(TAG, "refreshListOnce--");
    }

    private void handleWifiScanResult() {
        // Each string is a beacon's JSON payload taken from the last scan results without starting
        // a new scan.
        List<String> beacons = Utilities.getWifiBeaconsWithoutScan();
        for (String beacon : beacons) {
            addNewRoom(beacon, ROOM_TYPE_WIFI_BEACON);
        }
    }

    private NsdManager.ResolveListener getResolveListener() {
        return new NsdManager.ResolveListener() {
            int id = mMdnsDiscoverId;

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // Only the already-active error is retried, after 100 ms and only while the same
                // discovery run is current; other failures drop the service until it is found
                // again.
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                    Utilities.genericSleep(SKIP_SCAN_INTERVAL_MS);
                    if (id == mMdnsDiscoverId)
                        mNsdManager.resolveService(serviceInfo, getResolveListener());
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Map<String, String> mdnsRawData = new HashMap<>();

                for (Map.Entry entry : serviceInfo.getAttributes().entrySet()) {
                    // TXT attribute values are raw bytes, decoded with the platform default
                    // charset.
                    // A key without a value (a boolean attribute) has a null value and is skipped.
                    if (entry.getValue() != null)
                        mdnsRawData.put((String) entry.getKey(), new String((byte[]) entry.getValue(), 0, ((byte[]) entry.getValue()).length));
                }

                // A resolved service without the pairing key adds nothing.
                if (mdnsRawData.containsKey(PAIRING_INFORMATION_KEY)) {
                    addNewRoom(mdnsRawData.get(PAIRING_INFORMATION_KEY), ROOM_TYPE_MDNS);
                }
            }
        };
    }

    /**
     * Parses one JSON room record and merges it by hostname; any missing field raises
     * JSONException and the record is dropped. Required: age, hostname, ipaddr and color_info_t,
     * whose first two inner arrays give the colours at index 0; beacons also need ssid and level.
     */
    private void addNewRoom(String rawData, int roomType) {
        // No rooms are added while paused, so late results from a finished scan cannot repopulate
        // the list.
        if (isNotDisconnected()) {
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(rawData);
            RoomInfo r = new RoomInfo();
            r.age = jsonObj.getInt("age");
            r.color1 = jsonObj.getJSONArray("color_info_t").getJSONArray(0).getInt(0);
            r.color2 = jsonObj.getJSONArray("color_info_t").getJSONArray(1).getInt(0);
            r.hostname = jsonObj.getString("hostname");
            r.ip = jsonObj.getString("ipaddr");

            if (roomType == ROOM_TYPE_WIFI_BEACON) {
                r.ssid = jsonObj.getString("ssid");
                r.level = jsonObj.getInt("level");
            }

            synchronized (mRoomListLock) {
                boolean newRoom = true;
                for (RoomInfo room : mRoomList) {
                    // Every entry with this hostname is checked, so duplicates would all be
                    // updated.
                    if (r.hostname.equals(room.hostname)) {
                        newRoom = false;

                        // Update the existed record
                        if (r.age >= room.age) {
                            if (roomType == ROOM_TYPE_WIFI_BEACON) {
                                room.level = r.level;
                                // A beacon's ssid and ip are adopted only when strictly newer and
                                // its ssid differs from the network the phone is on; otherwise the
                                // current address is kept.
                                if (!Utilities.getCurrentSsid().equals(r.ssid) && r.age > room.age) {
                                    room.ssid = r.ssid;
                                    room.ip = r.ip;
                                    room.hasMdns = false;
                                }
                            } else if (roomType == ROOM_TYPE_MDNS) {
                                // An mDNS sighting means the room is on the current network, so
                                // its ssid is cleared and hasMdns set.
                                room.ip = r.ip;
                                room.ssid = "";
                                room.hasMdns = true;
                            }

                            room.age = r.age;
                            room.color1 = r.color1;
                            room.color2 = r.color2;
                            room.missCount = 0;
                        }
                    }
                }

                if (newRoom) {
                    mRoomList.add(r);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True while the sender binder reports a connection status other than disconnected, or while
     * the activity's last action is not back-to-main; a null binder alone does not make it true.
     */
    private boolean isNotDisconnected() {
        return (mMainActivity.getSenderBinder() != null
                && mMainActivity.getSenderBinder().getConnectionStatus() != SenderService.CONNECTION_STATUS_DISCONNECTED)
                || !mMainActivity.getLastAction().equals(MainActivity.ACTION_BACK_TO_MAIN);
    }

    @Override
    public int getItemCount() {
        synchronized (mRoomListLock) {
            return mRoomList.size();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.room_list_holder, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Any bind with rooms present ends the refresh spinner and hides the empty-list hint.
        if (getItemCount() != 0) {
            mSwipeWidget.setRefreshing(false);
            mCantFindRoomLayout.setVisibility(View.GONE);
        }
        synchronized (mRoomListLock) {
            holder.roomInfo.setHostname(mRoomList.get(position).hostname);
            // The MDNS_LEVEL value is shown as the text "mDNS" instead of a number.
            holder.roomInfo.setLevel(mRoomList.get(position).level == RoomInfo.MDNS_LEVEL ? "mDNS" : String.valueOf(mRoomList.get(position).level));
            int color1 = mRoomList.get(position).color1;
            int color2 = mRoomList.get(position).color2;
            holder.roomInfo.setColors(color1, color2);
        }
    }

    /**
     * Draws the divider drawable under each attached row, across the padded width, with its
     * intrinsic height.
     */
    public static class RoomListDivider extends RecyclerView.ItemDecoration {
        private Drawable mDivider;

        public RoomListDivider(Drawable divider) {
            mDivider = divider;
        }

        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i <= childCount - 1; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Placed below the child's bottom margin; onDrawOver paints it above the rows' own
                // content.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(canvas);
            }
        }
    }
}
