package com.jieli.stream.dv.running2.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.jieli.lib.dv.control.DeviceClient;
import com.jieli.stream.dv.running2.util.ClientManager;
import com.jieli.stream.dv.running2.util.IConstant;
import com.jieli.stream.dv.running2.util.WifiHelper;

/**
 * Connects the DV control client to the device. Command 1 ("service_command") connects to
 * "connect_ip", or to the Wi-Fi gateway when that extra is absent, unless already connected; the
 * client's connect-state listeners see the result.
 */
public class CommunicationService extends Service {
    private static final String TAG = "CommunicationService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getIntExtra("service_command", -1) == 1) {
            String ip = intent.getStringExtra("connect_ip");
            if (TextUtils.isEmpty(ip)) {
                ip = WifiHelper.getInstance(getApplicationContext()).getGateWay(getApplicationContext());
            }
            DeviceClient client = ClientManager.getClient();
            Log.i(TAG, "connect " + ip + ", isConnected=" + client.isConnected());
            if (!client.isConnected()) {
                client.connect(ip, IConstant.CTP_PORT);
            }
        }
        return START_NOT_STICKY;
    }
}
