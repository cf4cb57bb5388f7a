/*
 * Base OpenGL ES 2.0 surface that is its own renderer. displayVideo stores a frame, either as a
 * Java byte array or as a native pointer, along with its size, and then requests a render. Because
 * rendering happens on demand, a frame is drawn only after such a request. Subclasses must supply
 * the frame and surface-change callbacks of GLSurfaceView.Renderer, as well as setViewDual.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLBaseView extends GLSurfaceView implements GLSurfaceView.Renderer {

    protected long mDataPtr;
    protected byte[] mVideoData;
    protected int mVideoWidth;
    protected int mVideoHeight;
    protected int mViewWidth;
    protected int mViewHeight;
    protected boolean mViewDual;

    public GLBaseView(Context context) {
        this(context, null);
    }

    public GLBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void displayVideo(byte[] data, int width, int height) {
        mVideoData = data;
        mVideoWidth = width;
        mVideoHeight = height;
        requestRender();
    }

    public void displayVideo(long dataPtr, int width, int height) {
        mDataPtr = dataPtr;
        mVideoWidth = width;
        mVideoHeight = height;
        requestRender();
    }

    public boolean isViewDual() {
        return mViewDual;
    }

    private void init() {
            // Request an OpenGL ES 2.0 compatible context.
            setEGLContextClientVersion(2);

            getHolder().setFormat(PixelFormat.TRANSLUCENT);

            // Requests 8-bit red, green, blue and alpha channels, a 16-bit depth buffer and no
            // stencil buffer; the alpha channel matches the translucent surface format.
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            // setRenderer must come after the EGL settings above, because GLSurfaceView rejects
            // those settings once a renderer is set.
            setRenderer(this);

            // Only render when there is a change in the drawing data
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public abstract void setViewDual(boolean dual);

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }
}
