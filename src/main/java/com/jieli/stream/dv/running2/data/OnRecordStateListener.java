package com.jieli.stream.dv.running2.data;

/**
 * VideoRecord's callbacks, on the main thread.
 */
public interface OnRecordStateListener {
    void onPrepared();

    void onCompletion(String path);

    void onStop();

    void onError(String message);
}
