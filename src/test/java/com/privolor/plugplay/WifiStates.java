package com.privolor.plugplay;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support (not a test): sets the Wi-Fi state on Robolectric's WifiManager and
 * ConnectivityManager and sends the broadcasts the app's receivers listen for. The gateway is
 * always 127.0.0.1.
 */
public final class WifiStates {

    public static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    public static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkInfo network(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    /** Joins the Wi-Fi named ssid and sends NETWORK_STATE_CHANGED with its info. */
    public static WifiInfo connect(String ssid) {
        WifiManager wifi = wifi();
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1: the first octet is the low byte
        shadowOf(wifi).setDhcpInfo(dhcp);
        NetworkInfo net = network(ConnectivityManager.TYPE_WIFI);
        shadowOf(connectivity()).setActiveNetworkInfo(net);
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, net)
                .putExtra(WifiManager.EXTRA_WIFI_INFO, info));
        return info;
    }

    /** Sends the broadcast and runs the main looper until it is handled. */
    public static void send(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
