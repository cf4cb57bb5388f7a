package com.jieli.stream.dv.running2.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.jieli.stream.dv.running2.interfaces.OnWifiCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * One helper on the application context: reads the Wi-Fi state from WifiManager and hands Wi-Fi
 * events to the registered callbacks on the main thread.
 */
public class WifiHelper {
    private static WifiHelper sInstance;

    private final Context mContext;
    private final WifiManager mWifiManager;
    private final List<OnWifiCallBack> mCallbacks = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private WifiHelper(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The helper is made again only when the application context is another one (a new process).
     */
    public static synchronized WifiHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new WifiHelper(appContext);
        }
        return sInstance;
    }

    public void registerOnWifiCallback(OnWifiCallBack callback) {
        synchronized (mCallbacks) {
            if (callback != null && !mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    public void unregisterOnWifiCallback(OnWifiCallBack callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    public void notifyWifiConnect(final WifiInfo wifiInfo) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (OnWifiCallBack callback : copyCallbacks()) {
                    callback.onConnected(wifiInfo);
                }
            }
        });
    }

    public void notifyWifiError(final int error) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (OnWifiCallBack callback : copyCallbacks()) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * A copy, so a callback may unregister itself while the others are being called.
     */
    private List<OnWifiCallBack> copyCallbacks() {
        synchronized (mCallbacks) {
            return new ArrayList<>(mCallbacks);
        }
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    public boolean isWifiOpen() {
        return mWifiManager.isWifiEnabled();
    }

    public int getWifiState() {
        return mWifiManager.getWifiState();
    }

    public WifiInfo getWifiConnectionInfo() {
        return mWifiManager.getConnectionInfo();
    }

    /**
     * The DHCP gateway as a dotted address, or null when there is none. DhcpInfo holds it
     * little-endian: the first octet is the low byte.
     */
    public String getGateWay(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo == null || dhcpInfo.gateway == 0) {
            return null;
        }
        int gateway = dhcpInfo.gateway;
        return (gateway & 0xFF) + "." + ((gateway >> 8) & 0xFF) + "." + ((gateway >> 16) & 0xFF) + "."
                + ((gateway >>> 24) & 0xFF);
    }

    /**
     * Drops the quotes Android puts around an SSID; null gives "".
     */
    public static String formatSSID(String ssid) {
        if (ssid == null) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Whether a network of this type (ConnectivityManager.TYPE_*) is connected.
     */
    public static boolean isNetWorkConnectedType(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(type);
        return info != null && info.isConnected();
    }
}
