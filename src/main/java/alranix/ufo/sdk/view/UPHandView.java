/*
 * Overlay view that draws a fixed guide box and the latest tracked hand box, and passes camera
 * frames to a native hand library loaded when the class initializes. updateHandFrame sends each
 * frame to signal detection when it is enabled, otherwise to hand tracking. Results come back
 * through the methods ending in JNICb. Signal results go to the signal callback; track updates
 * move the drawn box and reach the track callback on a 0..255 scale; a lost track collapses the
 * box and reports the lost state. Box coordinates arrive in a 640x360 frame and are scaled to view
 * fractions, then to pixels.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class UPHandView extends View {

    private static String TAG = "UPHandView\uff1a";
    /**
     * Size of the frame that the native track coordinates refer to.
     */
    private static final int TRACK_FRAME_HEIGHT = 360;
    private static final int TRACK_FRAME_WIDTH = 640;
    private static final int STROKE_WIDTH = 5;
    private static final int STROKE_COLOR = 0xff00ff00;

    static {
        System.loadLibrary("up_handSDK");
    }

    protected long mContext;
    private int mWidth;
    private int mHeight;
    private Paint mPaint;
    private RectF mRectF;
    private Paint mTipPaint;
    private RectF mRectHand;
    private RectF mRectThumb;
    private RectF mRectTrack;


    UPHandTrackCallback mTrackCallback;
    UPHandSinalCallback mSignalCallback;

    public UPHandView(Context context) {
        this(context, null);
    }

    public UPHandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            invalidate();
        }
    }

    public void setTrackCallback(UPHandTrackCallback callback) {
        mTrackCallback = callback;
    }

    public void setSignalCallback(UPHandSinalCallback callback) {
        mSignalCallback = callback;
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setSize(int size) {
        mPaint.setStrokeWidth(size);
    }

    public void updateHandFrame(int frame) {
        // Signal detection takes priority when both modes are enabled; when neither is enabled,
        // the frame is not forwarded.
        if (nativeIsHandSignalEnable()) {
            nativeHandSignalFrame(frame);
        } else if(nativeIsHandTrackEnable()){
            nativeHandTrackFrame(frame);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        mRectHand = new RectF(w / 2 - h / 6, h / 6, h * 5 / 6, h * 5 / 6);
        // Guide box covering the middle two thirds on each axis; a 1200x600 view gives 200, 100,
        // 1000, 500. mRectTrack shares this same object.
        mRectThumb = new RectF(w / 6, h / 6, w * 5 / 6, h * 5 / 6);
        mRectTrack = mRectThumb;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The guide box is drawn under the tracked box, which starts empty.
        canvas.drawRect(mRectTrack, mTipPaint);
        canvas.drawRect(mRectF, mPaint);
    }

    private void invalidateRect(float left, float top, float right, float bottom) {
        // Arguments are fractions of the view size; mRectF is the rectangle onDraw strokes with
        // mPaint.
        mRectF.set(left * mWidth, top * mHeight, right * mWidth, bottom * mHeight);
        invalidate();
    }

    private void postInvalidateRect(float left, float top, float right, float bottom) {
        mRectF.set(left * mWidth, top * mHeight, right * mWidth, bottom * mHeight);
        // postInvalidate schedules the redraw from any thread, whereas invalidate must run on the
        // UI thread.
        postInvalidate();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STROKE_WIDTH);
        mPaint.setColor(STROKE_COLOR);
        mRectF = new RectF(0, 0, 0, 0);
        mTipPaint = new Paint();
        mTipPaint.setAntiAlias(true);
        mTipPaint.setStyle(Paint.Style.STROKE);
        mTipPaint.setColor(Color.WHITE);
        mTipPaint.setStrokeWidth(1.5f);
        // Native setup runs last, after the paints and rectangle exist.
        nativeHandInit();
    }

    public void handSignalJNICb(float x, float y, float w, float h, float a) {
        if (mSignalCallback != null) {
            mSignalCallback.onHandSignal(x, y, w, h, a);
        }
        Log.d(TAG, String.format("handSignal_callback(%f, %f, %f, %f, %f,)", x, y, w, h, a));
    }

    public void handTrackUpdateJNICb(float x, float y, float w, float h, float a) {
        Log.d(TAG, String.format("handTrack_update_callback(%f, %f, %f, %f, %f,)", x, y, w, h, a));
        // Example on a 1280x720 view: x 320, y 90, w 64 and h 180 give fractions 0.5, 0.25, 0.6
        // and 0.75, which become pixels 640, 180, 768 and 540.
        postInvalidateRect(x / TRACK_FRAME_WIDTH, y / TRACK_FRAME_HEIGHT,
                (x + w) / TRACK_FRAME_WIDTH, (y + h) / TRACK_FRAME_HEIGHT);
        if (mTrackCallback != null) {
            // The box centre and width are scaled from the 640x360 track frame into 0..255. For example, x
            // 300 and w 40 give 320 / 640 * 255 = 127.
            int offx = (int)((x + w * 0.5f) / TRACK_FRAME_WIDTH * 0xFF);
            // The vertical centre is scaled by the 360-pixel height in the same way; only the
            // width is reported, not the height.
            int offy = (int)((y + h * 0.5f) / TRACK_FRAME_HEIGHT * 0xFF);
            int offw = (int)(w / TRACK_FRAME_WIDTH * 0xFF);
            mTrackCallback.onHandTrack(offx, offy, offw);
        }
    }

    public void handTrackLostJNICb(){
        Log.d(TAG, "handTrack_lost_callback");
        // Collapses the drawn hand box to zero size at the origin.
        postInvalidateRect(0, 0, 0, 0);
        if (mTrackCallback != null) {
            mTrackCallback.onHandState(false);
        }
    }

    /**
     * onHandTrack receives the centre and width on the 0..255 scale computed in
     * handTrackUpdateJNICb.
     */
    public interface UPHandTrackCallback {
        void onHandState(boolean tracked);
        void onHandTrack(int x, int y, int w);
    }

    public interface UPHandSinalCallback {
        void onHandSignal(float x, float y, float w, float h, float a);
    }

    public native void nativeHandInit();
    public native void nativeHandCreate(AssetManager manager, String[] weights,
                                       long controller, int w, int h);
    public native void nativeHandDestroy();
    public native boolean nativeIsHandEnable();
    public native boolean nativeIsHandTrackEnable();
    public native boolean nativeIsHandSignalEnable();
    public native void nativeHandSignalEnable(boolean enable);
    public native void nativeHandTrackEnable(boolean enable);
    public native void nativeHandTrackFrame(int image);
    public native void nativeHandSignalInterval(int interval);
    public native void nativeHandSignalFrame(int image);
}
