// Stands in for the DV control library's OnNotifyListener (com.jieli.lib.dv.control), which can't be had.
package com.jieli.lib.dv.control.receiver.listener;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;

/**
 * Every message of the device, on the main thread.
 */
public interface OnNotifyListener {
    void onNotify(NotifyInfo notifyInfo);
}
