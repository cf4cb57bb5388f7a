package alranix.ufo.sdk.codec;

/**
 * IMA ADPCM decoder of the native library UFOSDK.
 */
public final class AdpcmCodec {

    static {
        System.loadLibrary("UFOSDK");
    }

    private AdpcmCodec() {
    }

    /**
     * Decodes len bytes of 4-bit IMA ADPCM (low nibble first) into 16-bit little-endian PCM, so out
     * must hold len * 4 bytes. The predictor and step index carry over from the previous call.
     */
    public static native void decode(byte[] in, int len, byte[] out);
}
