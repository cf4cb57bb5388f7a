/*
 * Records incoming media frames into an AVI file on external storage and reports recording events
 * to an OnRecordStateListener through ClientContext.post. prepare stores the loop flag and
 * listener, then startAviWrapper discards any earlier wrapper, builds the output path, creates and
 * configures a new AviWrapper and starts it. After that, callers feed frames to write, and close
 * stops and releases the wrapper. The wrapper's state callbacks update mCurrentFilePath and
 * forward completion and stop events. Both write and close are synchronized on this object.
 */
package com.jieli.stream.dv.running2.data;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.jieli.lib.dv.control.model.MediaInfo;
import com.jieli.lib.dv.control.player.AviWrapper;
import com.jieli.lib.dv.control.player.MovWrapper;
import com.jieli.lib.dv.control.player.OnAviWrapperListener;
import com.jieli.lib.dv.control.player.OnRecordListener;
import com.jieli.lib.dv.control.utils.ClientContext;

import java.io.File;

public class VideoRecord {
    /**
     * The simple class name serves as the log tag for every message here.
     */
    private final String tag = getClass().getSimpleName();

    /**
     * The constructor sets this to null; while it is null, startAviWrapper uses 8000 as the audio
     * sample rate instead of the one from the media info.
     */
    private MediaInfo mMediaInfo = null;
    private MovWrapper mMovWrapper = null;
    private AviWrapper mAviWrapper;

    /**
     * Set to the computed path when recording starts, replaced by the path the wrapper reports in
     * state 1, and reset to null by close.
     */
    private String mCurrentFilePath;

    private OnRecordStateListener onStreamRecordListener = null;

    /**
     * Decides whether the AVI wrapper is created with the output directory or with no argument;
     * close resets it to false.
     */
    private boolean isLoopRecording = false;

    /**
     * Public and not final, and it is appended after fileDir, so changing it moves the output
     * folder of later recordings.
     */
    public static String VIDEO_DIR = "/video";
    private static final long DEFAULT_VIDEO_SIZE = 60 * 1024 * 1024;    // 默认的视频大小
    private static final long MIN_STORAGE_LIMIT = 200 * 1024 * 1024;    // 最小的存储空间
    private String fileDir = "/DCIM/PlugPlay";

    /**
     * The listener is read when the posted runnable runs, not when it is posted, so a listener
     * cleared in between never receives the message.
     */
    private void dispatchErrorMessage(final String msg) {
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                if (onStreamRecordListener != null) {
                    onStreamRecordListener.onError(msg);
                }
            }
        });
    }

    public VideoRecord() {
        mMediaInfo = null;
    }

    /**
     * Both fields are set before startAviWrapper runs because it reads isLoopRecording and its
     * error path reads the listener. onPrepared is posted only on success; on failure the listener
     * gets onError instead.
     */
    public void prepare(boolean isLoopRecording, OnRecordStateListener listener, String name) {
        this.isLoopRecording = isLoopRecording;
        onStreamRecordListener = listener;

        if (startAviWrapper(name)) {
            ClientContext.post(new Runnable() {
                @Override
                public void run() {
                    if (onStreamRecordListener != null) {
                        onStreamRecordListener.onPrepared();
                    }
                }
            });
        }
    }

    private final OnRecordListener onRecordListener = new OnRecordListener() {
        @Override
        public void onStateChanged(int w, final String msg) {
            // 1: 开始录制, 2: 录制完成, 3: 已停止
            switch (w) {
                case 1:
                    // In state 1 the message carries the file path being written, and it replaces
                    // the path that was computed up front.
                    mCurrentFilePath = msg;
                    break;
                case 2:
                    ClientContext.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onStreamRecordListener != null) {
                                onStreamRecordListener.onCompletion(msg);
                            }
                        }
                    });
                    break;
                case 3:
                    ClientContext.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onStreamRecordListener != null) {
                                onStreamRecordListener.onStop();
                            }
                        }
                    });
                    break;
            }

        }

        @Override
        public void onError(int w, String msg) {
            // The code is only logged; the listener receives just the message text.
            Log.e(tag, "Code " + w + ", msg:" + msg);
            dispatchErrorMessage(msg);
        }
    };

    /**
     * This is the listener that startAviWrapper registers on each new AviWrapper.
     */
    private final OnAviWrapperListener onAviWrapperListener = new OnAviWrapperListener() {
        @Override
        public void onStateChanged(int w, final String msg) {
            // 1: 开始录制, 2: 录制完成, 3: 已停止
            switch (w) {
                case 1:
                    // The path reported by the wrapper replaces the one computed in
                    // startAviWrapper.
                    mCurrentFilePath = msg;
                    break;
                case 2:
                    ClientContext.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onStreamRecordListener != null) {
                                onStreamRecordListener.onCompletion(msg);
                            }
                        }
                    });
                    break;
                case 3:
                    ClientContext.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onStreamRecordListener != null) {
                                onStreamRecordListener.onStop();
                            }
                        }
                    });
                    break;
            }
        }

        @Override
        public void onError(int w, String msg) {
            Log.e(tag, "Code " + w + ", msg:" + msg);
            dispatchErrorMessage(msg);
        }
    };

    private boolean startAviWrapper(String fileName) {
        // A wrapper left from an earlier prepare is stopped and destroyed first, so only one
        // wrapper receives frames.
        if (mAviWrapper != null) {
            if (mAviWrapper.isRecording())
                mAviWrapper.stopRecording();
            mAviWrapper.destroy();
            mAviWrapper = null;
        }
        // The output folder is external storage, then fileDir, then VIDEO_DIR; mkdirs also creates
        // any missing parent folders.
        String path = Environment.getExternalStorageDirectory().getPath() + fileDir + VIDEO_DIR;
        File mkPath = new File(path);
        if (!mkPath.exists()) {
            mkPath.mkdirs();
        }
        // For example, a name of 001 gives the folder path followed by /REC_001.avi.
        String filePath = path + File.separator + "REC_" + fileName + ".avi";


        if (TextUtils.isEmpty(filePath)) {
            Log.e(tag, "Output path is incorrect");
            dispatchErrorMessage("Output path is incorrect");
            return false;
        }
        Log.i(tag, "Output path " + filePath);
        // Set before recording starts so that getCurrentFilePath has a value before the wrapper's
        // state 1 callback arrives.
        mCurrentFilePath = filePath;
        mAviWrapper = new AviWrapper();
        if (isLoopRecording) {
            // For loop recording, create receives the output directory instead of no argument.
            if (!mAviWrapper.create(path)) {
                dispatchErrorMessage("Create failed");
                return false;
            }
        } else {
            if (!mAviWrapper.create()) {
                dispatchErrorMessage("Create failed");
                return false;
            }
        }
        mAviWrapper.setPath(filePath);
        mAviWrapper.setVideoDuration(300);
        mAviWrapper.setOnRecordListener(onAviWrapperListener);
        if (null == mMediaInfo) {
            // Falls back to an 8000 sample rate when no media info is available.
            mAviWrapper.setAudioTrack(8000, 1, 16);
        } else {
            mAviWrapper.setAudioTrack(mMediaInfo.getSampleRate(), 1, 16);
        }
        mAviWrapper.configureVideo(20, 1280, 720);
        // Recording starts before true is returned, so frames may be passed to write as soon as
        // prepare returns.
        mAviWrapper.startRecording();
        return true;
    }

    /**
     * The AVI wrapper takes priority when it exists. With no wrapper at all, ret stays false, so
     * close runs and only logs a warning.
     */
    public synchronized boolean write(int type, byte[] data) {
        boolean ret = false;
        if (mMovWrapper != null || mAviWrapper != null) {
            if (mAviWrapper != null) {
                ret = mAviWrapper.write(type, data);
            } else {
                ret = mMovWrapper.write(type, data);
            }
        }
        if (!ret) {
            Log.w(tag, "write data failed.");
            // A failed write closes the recorder, and later writes keep failing until prepare is
            // called again.
            close();
        }
        return ret;
    }

    /**
     * 关闭录制, 释放资源
     */
    public synchronized void close() {
        // Even when there is nothing to close, the path and loop flag below are still reset.
        if (mAviWrapper == null && mMovWrapper == null) {
            Log.w(tag, "mAviWrapper or mMovWrapper not init.");
        } else {
            if (mAviWrapper != null) {
                if (mAviWrapper.isRecording()) {
                    mAviWrapper.stopRecording();
                }
                // onStop is posted and the listener cleared in the same runnable, so callbacks
                // queued after it find no listener, unless prepare has set a new one meanwhile.
                final OnRecordStateListener listener = onStreamRecordListener;
                ClientContext.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onStop();
                        }
                        if (onStreamRecordListener == listener) onStreamRecordListener = null;
                    }
                });
                // The wrapper is destroyed right away, while the stop callback runs later on the
                // posted thread.
                mAviWrapper.destroy();
                mAviWrapper = null;
            } else {
                // onStop is posted only when the MOV wrapper closes successfully. The field is
                // nulled in either case.
                if (mMovWrapper.close()) {
                    ClientContext.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onStreamRecordListener != null) {
                                onStreamRecordListener.onStop();
                            }
                            onStreamRecordListener = null;
                        }
                    });
                } else {
                    Log.e(tag, "Mov close failed");
                }

                mMovWrapper = null;
            }
        }
        mCurrentFilePath = null;
        isLoopRecording = false;
    }

    /**
     * Returns null before the first prepare and after any close.
     */
    public String getCurrentFilePath() {
        return mCurrentFilePath;
    }

}
