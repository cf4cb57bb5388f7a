/*
 * Base for fragments that inflate a layout chosen by the subclass and, while started, turn Wi-Fi
 * and connectivity broadcasts into connect or error notifications on the shared Wi-Fi helper.
 * Subclasses set mLayoutId in initFragmentLayout, which runs in onCreateView before inflation.
 * They set up their views in initFragmentParas, which runs at every onStart once the view exists.
 * The receiver is registered on the application context at onStart and removed at onStop, so it is
 * live only between those calls.
 */
package com.privolor.plugplay.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.stream.dv.running2.ui.MainApplication;
import com.jieli.stream.dv.running2.util.WifiHelper;

public abstract class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";

    protected Activity mActivity;
    protected View mView;
    /**
     * -1 means unset; a subclass must assign a real layout resource in initFragmentLayout, or
     * inflation fails.
     */
    protected int mLayoutId = -1;

    public MainApplication mApplication;
    public WifiHelper mWifiHelper;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application and helper are fetched before initFragmentLayout runs, so subclasses can
        // already use mWifiHelper there.
        mApplication = MainApplication.getApplication();
        mWifiHelper = WifiHelper.getInstance(mApplication);
        initFragmentLayout();
        mView = inflater.inflate(mLayoutId, null);
        return mView;
    }

    protected abstract void initFragmentLayout();

    protected abstract void initFragmentParas();


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not once, so subclass setup must cope with repeated calls.
        initFragmentParas();
        registerBroadCastReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistered through the same application context it was registered on; setting it to
        // null lets the next onStart build a new receiver.
        if (mReceiver != null) {
            MainApplication.getApplication().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private BaseWifiBroadcastReceiver mReceiver;

    private void registerBroadCastReceiver() {
        if (mReceiver == null) {
            mReceiver = new BaseWifiBroadcastReceiver(mActivity, mWifiHelper);
        }
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        MainApplication.getApplication().registerReceiver(mReceiver, filter);
    }

    /**
     * Static, so BaseActivity registers the same receiver.
     */
    public static class BaseWifiBroadcastReceiver extends BroadcastReceiver {
        private final Activity mActivity;
        private WifiHelper mWifiHelper;

        public BaseWifiBroadcastReceiver(Activity activity, WifiHelper wifiHelper) {
            mActivity = activity;
            mWifiHelper = wifiHelper;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no intent or an empty action are ignored.
            if (intent == null) return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    // If no helper was supplied, it is fetched from the activity; each case uses
                    // the same fallback.
                    if (mWifiHelper == null) {
                        Log.e(TAG, "onReceive: ");
                        mWifiHelper = WifiHelper.getInstance(mActivity);
                    }
                    final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    final WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    // Each failed check reports its own fixed code through notifyWifiError and
                    // stops. Only a connected Wi-Fi network with a non-empty SSID reaches
                    // notifyWifiConnect. Any state other than CONNECTED falls through with no
                    // notification.
                    if (networkInfo == null) {
                        Log.e(TAG, "networkInfo is null");
                        mWifiHelper.notifyWifiError(61168);
                        return;
                    }
                    boolean isConnector = networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
                    if (isConnector) {
                        if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                            Log.e(TAG, "networkType is not TYPE_WIFI");
                            mWifiHelper.notifyWifiError(61169);
                            return;
                        }

                        if (wifiInfo == null || TextUtils.isEmpty(wifiInfo.getSSID())) {
                            Log.e(TAG, "wifiInfo is  empty or ssid is null");
                            mWifiHelper.notifyWifiError(61170);
                            return;
                        }
                        mWifiHelper.notifyWifiConnect(wifiInfo);
                    }
                    break;
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION://wifi连接状态改变
                    if (mWifiHelper == null) {
                        mWifiHelper = WifiHelper.getInstance(mActivity);
                    }
                    // This case only logs the new supplicant state and error; -1 is used when the
                    // intent carries no error extra.
                    SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                    Log.i(TAG, "supplicantError=" + error + ", state=" + supplicantState);
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    if (mWifiHelper == null) {
                        mWifiHelper = WifiHelper.getInstance(mActivity);
                    }
                    // With Wi-Fi off, the code is 61169 when a mobile connection exists and 61172
                    // when it does not. The variable was declared in the supplicant case, shares
                    // the switch scope and is assigned here before it is read.
                    if (!mWifiHelper.isWifiOpen()) {
                        error = 61169;
                        if (!WifiHelper.isNetWorkConnectedType(mActivity, ConnectivityManager.TYPE_MOBILE)) {
                            error = 61172;
                        }
                        mWifiHelper.notifyWifiError(error);
                    } else {
                        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo info = null;
                        if (manager != null) {
                            info = manager.getActiveNetworkInfo();
                        }
                        // If Wi-Fi is on but the active network is not Wi-Fi, this only logs.
                        // Otherwise the connection info comes from the helper rather than the
                        // intent, and a null result ends handling without a notification.
                        if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
                            Log.e(TAG, "Don't have Wifi Connection");
                        } else {
                            WifiInfo wifiInfo2 = mWifiHelper.getWifiConnectionInfo();
                            if (wifiInfo2 == null) return;
                            Log.i(TAG, "Have Wifi Connection:" + wifiInfo2.getSSID());
                            mWifiHelper.notifyWifiConnect(wifiInfo2);
                        }
                    }
                    break;

            }
        }
    }

}
