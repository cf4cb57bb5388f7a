/*
 * Checks that a frame starts with the JPEG marker bytes FF D8, writes it to a new file named from
 * the current second, and reports the outcome through ClientContext.post. Both the success and the
 * failure paths post exactly one result.
 */
package com.jieli.stream.dv.running2.data;

import android.os.Environment;
import android.util.Log;

import com.jieli.lib.dv.control.utils.ClientContext;
import com.jieli.stream.dv.running2.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a stream frame (a JPEG) as <external storage>/DCIM/PlugPlay/image/<yyyyMMddHHmmss>.jpg;
 * the listener is posted through ClientContext.post, as VideoRecord does.
 */
public class VideoCapture {
    private final String tag = getClass().getSimpleName();

    public static String PIC_DIR = "/image";
    private String fileDir = "/DCIM/PlugPlay";

    private OnVideoCaptureListener mListener;

    public void setOnCaptureListener(OnVideoCaptureListener listener) {
        mListener = listener;
    }

    /** onFailed when the frame is no JPEG or the file can't be written, else onCompleted. */
    public void capture(byte[] frame) {
        boolean saved = false;
        // Only the first two bytes are checked, and the frame must be longer than two bytes to
        // pass.
        if (frame != null && frame.length > 2 && (frame[0] & 0xFF) == 0xFF && (frame[1] & 0xFF) == 0xD8) {
            File dir = new File(Environment.getExternalStorageDirectory().getPath() + fileDir + PIC_DIR);
            // The result of mkdirs is not checked; a missing directory surfaces as an IOException
            // when the stream is opened.
            dir.mkdirs();
            // The name has one-second resolution, so two captures within the same second use the
            // same file name.
            File file = new File(dir, AppUtils.curTimeToFileName() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(frame);
                saved = true;
            } catch (IOException e) {
                Log.e(tag, "capture " + file + ": " + e);
            }
        } else {
            Log.e(tag, "capture: the frame is no JPEG");
        }
        // The result is copied into a final local so the anonymous Runnable can capture it.
        final boolean result = saved;
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the posted task runs, so a listener set or cleared
                // after capture is the one used; with none, the result is dropped.
                if (mListener != null) {
                    if (result) {
                        mListener.onCompleted();
                    } else {
                        mListener.onFailed();
                    }
                }
            }
        });
    }
}
