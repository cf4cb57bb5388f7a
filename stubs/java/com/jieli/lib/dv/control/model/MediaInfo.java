// Stands in for the DV control library's MediaInfo (com.jieli.lib.dv.control), which can't be had.
package com.jieli.lib.dv.control.model;

/**
 * Audio description of a stream; nothing in the app creates one.
 */
public class MediaInfo {
    private int mSampleRate = 8000;

    public int getSampleRate() {
        return mSampleRate;
    }
}
