// Stands in for the DV control library's OnRecordListener (com.jieli.lib.dv.control), which can't be had.
package com.jieli.lib.dv.control.player;

/**
 * Recorder states: 1 a file started (its path), 2 a file is complete (its path), 3 stopped.
 */
public interface OnRecordListener {
    void onStateChanged(int state, String msg);

    void onError(int code, String msg);
}
