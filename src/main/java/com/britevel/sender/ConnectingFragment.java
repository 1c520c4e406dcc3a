/*
 * Shows a spinning loading image while the sender connects to the room that MainActivity reports
 * as current, then hands off to the sender binder. After the page-flip delay it chooses a path
 * from the room info. It either requests a network and polls the binder's connection status on a
 * background thread, or switches Wi-Fi to the room's SSID. The shared network callback binds the
 * process to any network that becomes available. If a connect is pending, it asks the binder to
 * connect to the room IP; loss or unavailability broadcasts a connect-failed dialog action.
 * mStopPolling, set in onDestroyView, stops both the delayed start and the polling thread.
 */
package com.britevel.sender;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class ConnectingFragment extends BaseFragment  {
    private static final String TAG = "ConnectingFragment";
    /**
     * With the 200 ms interval, this gives 10000/200 = 50 as the starting count, which allows at
     * most 49 polls, about 9.8 s.
     */
    private static final int POLLING_TIMEOUT_MS = 10000;
    /**
     * Passed to the Wi-Fi switch, which gets a longer limit than the polled paths.
     */
    private static final int POLLING_TIMEOUT_MS_ANDROID_Q_METHOD = 15000;
    private static final int POLLING_INTERVAL_MS = 200;

    private MainActivity mMainActivity;
    private View mViewRoot = null;
    private Animation mLoadingAnimation;
    private ImageView mLoadingView;
    private RoomInfo mRoomInfo;
    /**
     * Read by the delayed runnable and the polling thread; once true, neither starts work nor
     * broadcasts a failure.
     */
    private boolean mStopPolling = false;
    /**
     * True from a network request until its first onAvailable, so the connect call is made once
     * per request; cleared on loss or unavailability.
     */
    private boolean mWaitToConnect = false;
    private ConnectivityManager mConnectivityManager;

    private ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            Log.d(TAG, "networkCallback: onAvailable");
            // Binding the whole process routes the following connect over this network rather than
            // the default one.
            mConnectivityManager.bindProcessToNetwork(network);

            if (mWaitToConnect) {
                mWaitToConnect = false;
                Utilities.genericSleep(50);
                Log.d(TAG, "networkCallback try to connect device to " + mRoomInfo.toString());
                mMainActivity.getSenderBinder().connect(mRoomInfo.ip);
            }
        }
        @Override
        public void onUnavailable() {
            Log.d(TAG, "networkCallback: onUnavailable");
            // The request could not be met; the callback is unregistered here, so onDestroyView's
            // own unregister then lands in its catch.
            mMainActivity.sendBroadcast(new Intent("com.optoma.sender.action.ACTION_POP_CONNECT_FAILED_DIALOG"));
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            mWaitToConnect = false;
        }
        @Override
        public void onLost(Network network) {
            Log.d(TAG, "networkCallback: onLost");
            mMainActivity.sendBroadcast(new Intent("com.optoma.sender.action.ACTION_POP_CONNECT_FAILED_DIALOG"));
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            mWaitToConnect = false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainActivity = (MainActivity)getActivity();
        mViewRoot = inflater.inflate(R.layout.connecting_page, container, false);
        mLoadingView = mViewRoot.findViewById(R.id.connecting_page_loading);

        // One full turn about the image centre each second, repeated until the view goes away.
        mLoadingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        mLoadingAnimation.setDuration(1000);
        mLoadingAnimation.setRepeatCount(Animation.INFINITE);

        mConnectivityManager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        return mViewRoot;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        mStopPolling = true;
        // The callback is not registered when the page is left before the flip ends, nor after
        // onUnavailable or onLost unregistered it.
        try {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "onDestroyView: network callback not registered");
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLoadingView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The page may be gone before the flip ends; it then asks for no network.
                if (mStopPolling)
                    return;

                mLoadingView.startAnimation(mLoadingAnimation);

                // A request from an earlier run is still pending; the same callback object must be
                // unregistered before it is registered again.
                if (mWaitToConnect)
                    mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);

                mWaitToConnect = true;
                mRoomInfo = mMainActivity.getCurrentRoomInfo();

                // Cases are tried in order: manual IP, already on the room's SSID, no SSID but
                // mDNS or a hostname matching the current SSID, then a non-empty SSID to join. The
                // final else is reached only with an empty SSID and neither mDNS nor a hostname
                // match.
                if (mRoomInfo.isIpConnection) {
                    Log.d(TAG, "onActivityCreated connect by input IP manually");
                    Utilities.requestNetwork(mNetworkCallback);
                    pollingConnectionStatus(POLLING_TIMEOUT_MS);
                } else if (Utilities.getCurrentSsid().equals(mRoomInfo.ssid)) {
                    Log.d(TAG, "onActivityCreated connect with same ssid");
                    Utilities.requestNetwork(mNetworkCallback);
                    pollingConnectionStatus(POLLING_TIMEOUT_MS);
                } else if (mRoomInfo.ssid.isEmpty() && (mRoomInfo.hasMdns || Utilities.getCurrentSsid().equals(mRoomInfo.hostname))) {
                    Log.d(TAG, "onActivityCreated connect by mDNS information");
                    Utilities.requestNetwork(mNetworkCallback);
                    pollingConnectionStatus(POLLING_TIMEOUT_MS);
                } else if (!mRoomInfo.ssid.isEmpty()) {
                    Log.d(TAG, "onActivityCreated connect by Wifi beacon information");

                    // Set Wifi changed flag before switching Wifi
                    mMainActivity.getSenderBinder().setWifiChanged(true);
                    // This path starts no polling thread; success or failure arrives only through
                    // the callback, which is also handed to the binder.
                    Utilities.connectToWifi(mRoomInfo.ssid, mNetworkCallback, POLLING_TIMEOUT_MS_ANDROID_Q_METHOD);

                    mMainActivity.getSenderBinder().setNetworkCallback(mNetworkCallback);
                } else {
                    Log.e(TAG, "onActivityCreated unhandled case, room info = " + mRoomInfo.toString());
                    Utilities.requestNetwork(mNetworkCallback);
                    pollingConnectionStatus(POLLING_TIMEOUT_MS);
                }
            }
        }, getContext().getResources().getInteger(R.integer.animFlipTime));
    }

    private void pollingConnectionStatus(int timeoutMs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int remainedCount = timeoutMs/POLLING_INTERVAL_MS;
                int connectionStatus = SenderService.CONNECTION_STATUS_DISCONNECTED;

                // The pre-decrement means the count reaches 0 after 49 passes; leaving the page
                // ends the loop early.
                while(--remainedCount > 0 && !mStopPolling) {
                    connectionStatus = mMainActivity.getSenderBinder().getConnectionStatus();
                    // Any status above CONNECTING counts as connected.
                    if (connectionStatus > SenderService.CONNECTION_STATUS_CONNECTING) { // connected (>=2)
                        Log.d(TAG, "pollingConnectionStatus: connected");
                        break;
                    }
                    Utilities.genericSleep(POLLING_INTERVAL_MS);
                }

                // A timeout is reported only if the page is still shown; after onDestroyView the
                // thread ends silently.
                if (connectionStatus <= SenderService.CONNECTION_STATUS_CONNECTING && !mStopPolling) {
                    Log.d(TAG, "pollingConnectionStatus timeout");
                    mMainActivity.sendBroadcast(new Intent("com.optoma.sender.action.ACTION_POP_CONNECT_FAILED_DIALOG"));
                }
            }
        }).start();
    }
}
