package alranix.ufo.sdk.codec;

/**
 * AVI recorder of the native library UFOSDK: video frames are stored as they come (MJPEG for codec
 * 0, H.264 for codec 1), audio as 16-bit PCM, mono, 16 kHz unless setAudioFrame gives another
 * rate.
 */
public final class FFRecorder {

    static {
        System.loadLibrary("UFOSDK");
    }

    private long mHandle;
    private int mFrameRate = 25;
    private int mAudioRate = 16000;

    /**
     * Returns > 0 when the file is open.
     */
    public int initRecorder(String path, int codecId, int width, int height, boolean audio) {
        if (mHandle != 0) {
            deinitRecorder();
        }
        mHandle = nativeInit(path, codecId, width, height, mFrameRate, mAudioRate, audio);
        return mHandle == 0 ? -1 : 1;
    }

    public int recordVideo(byte[] data, int len) {
        return nativeWrite(mHandle, false, data, len);
    }

    public int recordAudio(byte[] data, int len) {
        return nativeWrite(mHandle, true, data, len);
    }

    /**
     * The frame rate of the next file that initRecorder opens.
     */
    public void setVideoFrame(int frameRate) {
        mFrameRate = frameRate;
    }

    /**
     * The audio sample rate of the next file that initRecorder opens.
     */
    public void setAudioFrame(int sampleRate) {
        mAudioRate = sampleRate;
    }

    /**
     * Writes the trailer and closes the file.
     */
    public void deinitRecorder() {
        long handle = mHandle;
        mHandle = 0;
        nativeRelease(handle);
    }

    private static native long nativeInit(String path, int codecId, int width, int height,
                                          int frameRate, int audioRate, boolean audio);

    private static native int nativeWrite(long handle, boolean audio, byte[] data, int len);

    private static native void nativeRelease(long handle);
}
