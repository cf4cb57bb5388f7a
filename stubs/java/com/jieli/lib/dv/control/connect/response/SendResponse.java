// Stands in for the DV control library's SendResponse (com.jieli.lib.dv.control), which can't be had.
package com.jieli.lib.dv.control.connect.response;

/**
 * Result of one command, on the main thread: 1 when it was sent to the device, 0 when not.
 */
public interface SendResponse {
    void onResponse(Integer code);
}
