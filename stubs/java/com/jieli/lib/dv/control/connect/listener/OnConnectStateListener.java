// Stands in for the DV control library's OnConnectStateListener (com.jieli.lib.dv.control), which can't be had.
package com.jieli.lib.dv.control.connect.listener;

/**
 * Connection state changes of DeviceClient, on the main thread (states: see utils.Constants).
 */
public interface OnConnectStateListener {
    void onStateChanged(Integer state);
}
