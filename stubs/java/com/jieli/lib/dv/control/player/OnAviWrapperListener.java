// Stands in for the DV control library's OnAviWrapperListener (com.jieli.lib.dv.control), which can't be had.
package com.jieli.lib.dv.control.player;

/**
 * AviWrapper's states: 1 a file started (its path), 2 a file is complete (its path), 3 stopped.
 */
public interface OnAviWrapperListener {
    void onStateChanged(int state, String msg);

    void onError(int code, String msg);
}
