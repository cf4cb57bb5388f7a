// Stands in for the DV control library's Constants (com.jieli.lib.dv.control), which can't be had.
package com.jieli.lib.dv.control.utils;

/**
 * Connection states as DeviceClient reports them: 0 connected, 1 disconnected, 2 connecting,
 * 3 connecting failed, 4 dropped with an error.
 */
public class Constants {

    public static String getConnectDescription(int state) {
        switch (state) {
            case 0:
                return "connected";
            case 1:
                return "disconnected";
            case 2:
                return "connecting";
            case 3:
                return "connect failed";
            case 4:
                return "connection dropped";
            default:
                return "unknown state " + state;
        }
    }
}
