package com.jieli.stream.dv.running2.util;

import com.jieli.lib.dv.control.DeviceClient;

/**
 * Holds the one DV control client of the app.
 */
public class ClientManager {
    private static DeviceClient sClient;

    /** The client, created when there is none. */
    public static synchronized DeviceClient getClient() {
        if (sClient == null) {
            sClient = new DeviceClient();
        }
        return sClient;
    }

    /** Closes the client and drops it; the next getClient() starts afresh. */
    public static synchronized void release() {
        if (sClient != null) {
            sClient.close();
            sClient = null;
        }
    }
}
