// Stands in for the DV control library's ClientContext (com.jieli.lib.dv.control), which can't be had.
package com.jieli.lib.dv.control.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * The library's link to the app's main thread.
 */
public class ClientContext {
    private static Handler sHandler;

    /** Runs the runnable on the main thread. */
    public static synchronized void post(Runnable runnable) {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        sHandler.post(runnable);
    }
}
