package alranix.ufo.sdk.codec;

/**
 * Video decoder of the native library UFOSDK: MJPEG (codec 0) or H.264 (codec 1) frames into one
 * RGBA 8888 buffer of the size the decoder was made with.
 */
public final class FFDecoder {

    static {
        System.loadLibrary("UFOSDK");
    }

    private long mHandle;

    private FFDecoder(long handle) {
        mHandle = handle;
    }

    /**
     * Returns null when the decoder can't be made (unknown codec, bad size).
     */
    public static FFDecoder getDecoder(int codecId, int pixFormat, int width, int height) {
        long handle = nativeInit(codecId, pixFormat, width, height);
        return handle == 0 ? null : new FFDecoder(handle);
    }

    /**
     * Returns the number of frames that came out (> 0 when the buffer holds a new frame).
     */
    public int decode(byte[] data, int len) {
        return nativeDecode(mHandle, data, len);
    }

    /**
     * The address of the RGBA buffer; it stays the same until deinitDecoder.
     */
    public long getDecodedDataPtr() {
        return nativeGetDataPtr(mHandle);
    }

    /**
     * Writes the last decoded frame to path as a JPEG; returns 0 on success, < 0 otherwise.
     */
    public int snapshot(String path) {
        return nativeSnapshot(mHandle, path);
    }

    public void deinitDecoder() {
        long handle = mHandle;
        mHandle = 0;
        nativeRelease(handle);
    }

    private static native long nativeInit(int codecId, int pixFormat, int width, int height);

    private static native int nativeDecode(long handle, byte[] data, int len);

    private static native long nativeGetDataPtr(long handle);

    private static native int nativeSnapshot(long handle, String path);

    private static native void nativeRelease(long handle);
}
