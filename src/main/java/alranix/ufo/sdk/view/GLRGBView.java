/*
 * Passes each frame from GLBaseView's fields (the decoder buffer address, the frame bytes, the
 * video size and the dual flag) to static native drawing functions. It also passes each surface
 * size to the same renderer.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

import javax.microedition.khronos.opengles.GL10;

/**
 * Shows RGBA 8888 video frames through the native renderer of UFOSDK.
 */
public class GLRGBView extends GLBaseView {

    static {
        System.loadLibrary("UFOSDK");
    }

    public GLRGBView(Context context) {
        super(context);
    }

    public GLRGBView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Asks for a redraw at once, so a changed dual flag shows without waiting for the next frame
     * to arrive.
     */
    @Override
    public void setViewDual(boolean dual) {
        mViewDual = dual;
        requestRender();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        // The native renderer keeps its own view size, so it must hear about every surface change
        // before the next draw.
        nativeSurfaceChanged(width, height);
    }

    /**
     * Draws the decoder's buffer when one was given, else the frame bytes.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // The buffer address is checked first, so it wins when both are set; with neither set,
        // nothing is drawn.
        if (mDataPtr != 0) {
            nativeDrawPtr(mDataPtr, mVideoWidth, mVideoHeight, mViewDual);
        } else if (mVideoData != null) {
            nativeDrawData(mVideoData, mVideoWidth, mVideoHeight, mViewDual);
        }
    }

    private static native void nativeSurfaceChanged(int width, int height);

    private static native void nativeDrawPtr(long dataPtr, int width, int height, boolean dual);

    private static native void nativeDrawData(byte[] data, int width, int height, boolean dual);
}
