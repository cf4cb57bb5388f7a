package com.jieli.stream.dv.running2.data;

/**
 * VideoCapture's result, on the main thread.
 */
public interface OnVideoCaptureListener {
    void onCompleted();

    void onFailed();
}
