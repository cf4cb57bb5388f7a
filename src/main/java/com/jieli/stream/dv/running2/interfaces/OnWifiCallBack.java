package com.jieli.stream.dv.running2.interfaces;

import android.net.wifi.WifiInfo;

/**
 * Told by WifiHelper, on the main thread, when a Wi-Fi connection is seen or a Wi-Fi error occurs.
 */
public interface OnWifiCallBack {
    void onConnected(WifiInfo wifiInfo);

    void onError(int error);
}
