/*
 * Ties the Wi-Fi receiver to the start/stop cycle, so notifications flow only while the activity
 * is started. Registration and unregistration both go through the application context, which must
 * be the same object for unregisterReceiver to find the receiver.
 */
package com.privolor.plugplay;

import android.app.Activity;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.privolor.plugplay.fragment.BaseFragment;
import com.jieli.stream.dv.running2.ui.MainApplication;
import com.jieli.stream.dv.running2.util.WifiHelper;

/**
 * Base activity. While started, it turns Wi-Fi and connectivity broadcasts into WifiHelper
 * notifications, with the same receiver as BaseFragment.
 */
public class BaseActivity extends Activity {

    private BaseFragment.BaseWifiBroadcastReceiver mReceiver;

    @Override
    protected void onStart() {
        super.onStart();
        registerBroadCastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check lets onStop run even if no receiver was registered. Clearing the field
        // lets the next onStart register a fresh one.
        if (mReceiver != null) {
            MainApplication.getApplication().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Registers the receiver unless it is registered already.
     */
    protected void registerBroadCastReceiver() {
        // Without this guard, an extra call from a subclass would register a second receiver and
        // double every notification.
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BaseFragment.BaseWifiBroadcastReceiver(this, WifiHelper.getInstance(this));
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        MainApplication.getApplication().registerReceiver(mReceiver, filter);
    }
}
