// Stands in for the DV control library's OnRealTimeListener (com.jieli.lib.dv.control), which can't be had.
package com.jieli.lib.dv.control.player;

/**
 * Frames of a RealtimeStream (on its receiver thread) and its state and errors (on the main
 * thread). State 2: frames flow; 3: they stopped (no datagram within the stream's timeout).
 */
public interface OnRealTimeListener {
    void onVideo(int frameType, int frameRate, byte[] data, long pts, long timestamp);

    void onAudio(int frameType, int frameRate, byte[] data, long pts, long timestamp);

    void onStateChanged(int state);

    void onError(int code, String message);
}
