/*
 * Registers an OnWifiCallBack on the WifiHelper singleton while MainActivity runs. It then sends
 * network-state and connectivity broadcasts through WifiStates and records each callback, either
 * as the formatted SSID or as the error code in text. The expected list fixes the order of
 * outcomes: one entry for the connect itself, one error for each of the three network-state
 * broadcasts that lack something, and three entries from the four connectivity cases, one of which
 * adds nothing. After the activity stops, a further connect adds no entry, so the receiver is
 * unregistered once the activity stops.
 */
package com.privolor.plugplay;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.jieli.stream.dv.running2.interfaces.OnWifiCallBack;
import com.jieli.stream.dv.running2.util.WifiHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Wi-Fi receiver BaseActivity and BaseFragment share: which broadcasts become a connection
 * and which an error code.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiReceiverTest {

    /**
     * Filled by the callbacks in the order they arrive; the final assertion depends on that order.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Test
    public void broadcastsBecomeConnectionsOrErrorCodes() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        WifiHelper.getInstance(RuntimeEnvironment.getApplication()).registerOnWifiCallback(new OnWifiCallBack() {
            @Override
            public void onConnected(WifiInfo wifiInfo) {
                // Android's WifiInfo.getSSID returns the name in quotes; formatSSID gives the bare
                // name that is compared below.
                mEvents.add(WifiHelper.formatSSID(wifiInfo.getSSID()));
            }

            @Override
            public void onError(int error) {
                mEvents.add(String.valueOf(error));
            }
        });
        // The WifiInfo this returns is reused below as the EXTRA_WIFI_INFO of a broadcast.
        WifiInfo info = WifiStates.connect("MD81s_1");
        Intent state = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        WifiStates.send(state); // no network info
        NetworkInfo mobile = WifiStates.network(ConnectivityManager.TYPE_MOBILE);
        WifiStates.send(new Intent(state).putExtra(WifiManager.EXTRA_NETWORK_INFO, mobile)
                .putExtra(WifiManager.EXTRA_WIFI_INFO, info)); // not Wi-Fi
        NetworkInfo wifiNet = WifiStates.network(ConnectivityManager.TYPE_WIFI);
        WifiStates.send(new Intent(state).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiNet)); // no SSID

        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        WifiStates.send(connectivity); // Wi-Fi on and active: the connection info
        shadowOf(WifiStates.connectivity()).setActiveNetworkInfo(mobile);
        WifiStates.send(connectivity); // Wi-Fi on but another network active: nothing
        WifiStates.wifi().setWifiEnabled(false);
        shadowOf(WifiStates.connectivity()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        WifiStates.send(connectivity); // Wi-Fi off, mobile data on
        shadowOf(WifiStates.connectivity()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        WifiStates.send(connectivity); // Wi-Fi off, no network

        // In order: the connect, the three rejected network-state broadcasts, then the active
        // Wi-Fi case repeating the SSID. The case where another network is active adds nothing,
        // Wi-Fi off with mobile data gives 61169, and Wi-Fi off with no network gives 61172.
        assertEquals(Arrays.asList("MD81s_1", "61168", "61169", "61170", "MD81s_1", "61169", "61172"), mEvents);

        home.pause().stop(); // unregistered while stopped
        WifiStates.connect("MD81s_2");
        // Still seven entries, so the connect made after stop reached no callback.
        assertEquals(7, mEvents.size());
    }
}
