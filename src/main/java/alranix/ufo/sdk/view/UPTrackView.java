/*
 * Touch overlay for choosing a target for a native tracker, which is loaded when the class
 * initializes, and for showing the tracked box. A press stops any running track. A drag draws a
 * selection box unless click mode is on. Release arms either a click request, with the point as
 * view fractions, or a box request if both sides exceed 10 pixels. The next updateTrackFrame sends
 * that request to native code, and later frames go to nativeUpdateFrame while tracking.
 * postEventFromJNI updates the connected, tracked and followed flags, reports each change to
 * UPTrackCallback and moves the drawn box.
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
import android.view.MotionEvent;
import android.view.View;

public class UPTrackView extends View implements View.OnTouchListener {

    private static final int STROKE_WIDTH = 5;
    private static final int STROKE_COLOR = 0xff00ff00;

    static {
        System.loadLibrary("upuavtrack");
    }

    protected long mContext;
    private int mWidth;
    private int mHeight;
    private Paint mPaint;
    private RectF mRectF;
    private Paint mTipPaint;
    private RectF mTipRectF;

    /**
     * Touch-down point in pixels; in click mode onUpEvent replaces it with view fractions for
     * nativeStartDetect.
     */
    float mStartX;
    float mStartY;

    boolean _sdkConnected;
    boolean _trackStarted;
    boolean _followStarted;

    /**
     * _isTracking gates nativeUpdateFrame; the two _should flags are one-shot requests that
     * updateTrackFrame consumes.
     */
    boolean _isTracking;
    boolean _isClickToSelect;
    boolean _shouldClickTrack;
    boolean _shouldRectTrack;

    UPTrackCallback mCallback;

    public UPTrackView(Context context) {
        this(context, null);
    }

    public UPTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setStateCallback(UPTrackCallback callback) {
        mCallback = callback;
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setSize(int size) {
        mPaint.setStrokeWidth(size);
    }

    public void updateTrackFrame(int frame) {
        // Each request is cleared before use so it is sent only once. The box branch returns, so
        // that frame skips nativeUpdateFrame, while the click branch falls through to it.
        if (_shouldClickTrack) {
            _shouldClickTrack = false;
            nativeStartDetect(frame, mStartX, mStartY);
        } else if (_shouldRectTrack) {
            _shouldRectTrack = false;
            // Example: a 100, 50, 300, 250 box on a 1000x500 view is sent as 0.1, 0.1, 0.3, 0.5.
            nativeStartTrack(frame,
                    mRectF.left / mWidth, mRectF.top / mHeight,
                    mRectF.right / mWidth, mRectF.bottom / mHeight);
            return;
        }
        if (_isTracking) {
            nativeUpdateFrame(frame);
        }
    }

    public boolean sdkConnected() {
        return _sdkConnected;
    }

    public boolean trackStarted() {
        return _trackStarted;
    }

    public boolean followStarted() {
        return _followStarted;
    }

    public boolean isClickTrack() {
        return _isClickToSelect;
    }

    public void setClickTrack(boolean clickTrack) {
        this._isClickToSelect = clickTrack;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        // Gray guide box over the middle half on each axis; an 800x400 view gives 200, 100, 600,
        // 300.
        mTipRectF = new RectF(w / 4, h / 4, w * 3 / 4, h * 3 / 4);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Other actions, such as cancel, are ignored. Returning true consumes the whole gesture,
        // so move and up events keep arriving.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            onDownEvent(event.getX(), event.getY());
        } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
            onMoveEvent(event.getX(), event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            onUpEvent(event.getX(), event.getY());
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(mTipRectF, mTipPaint);
        canvas.drawRect(mRectF, mPaint);
    }

    private void onDownEvent(float x, float y) {
        // Frames stop reaching nativeUpdateFrame from the press until release.
        _isTracking = false;
        if (_trackStarted) {
            nativeStopTrack();
        }
        invalidateRect(0, 0, 0, 0);
        mStartX = x;
        mStartY = y;
    }

    private void onMoveEvent(float x, float y) {
        if(_isClickToSelect) return;
        // Ordering the edges keeps left below right and top below bottom, whatever the drag
        // direction.
        if (x > mStartX) {
            mRectF.left = mStartX;
            mRectF.right = x;
        } else {
            mRectF.left = x;
            mRectF.right = mStartX;
        }

        if (y > mStartY) {
            mRectF.top = mStartY;
            mRectF.bottom = y;
        } else {
            mRectF.top = y;
            mRectF.bottom = mStartY;
        }
        invalidate();
    }

    private void onUpEvent(float x, float y) {
        if(_isClickToSelect) {
            mStartX = x / mWidth;
            mStartY = y / mHeight;
            _shouldClickTrack = true;
        } else {
            // Both sides must be over 10 pixels; a smaller drag counts as a tap, and its box is
            // cleared.
            if ((mRectF.right - mRectF.left > 10) && (mRectF.bottom - mRectF.top) > 10) {
                _shouldRectTrack = true;
            } else {
                invalidateRect(0, 0, 0, 0);
            }
        }
        // Set even when no request was armed, so frames go to nativeUpdateFrame again after any
        // release.
        _isTracking = true;
    }

    private void invalidateRect(float left, float top, float right, float bottom) {
        mRectF.set(left * mWidth, top * mHeight, right * mWidth, bottom * mHeight);
        invalidate();
    }

    private void postInvalidateRect(float left, float top, float right, float bottom) {
        mRectF.set(left * mWidth, top * mHeight, right * mWidth, bottom * mHeight);
        // Used from postEventFromJNI, since postInvalidate can be called from any thread.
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
        mTipPaint.setColor(Color.GRAY);
        mTipPaint.setStrokeWidth(1);
        // The view is its own touch listener, so onTouch receives its events.
        this.setOnTouchListener(this);
    }

    private void didStatusChanged() {
        if (mCallback != null) {
            mCallback.onStateChanged(_sdkConnected, _trackStarted, _followStarted);
        }
    }

    public void postEventFromJNI(int event, boolean tracked, boolean followed, float x, float y, float w, float h) {
        switch (event) {
            case 0: //initialized
                Log.e("MSG : ", " track start ");
                if (!_sdkConnected) {
                    _sdkConnected = true;
                    didStatusChanged();
                }
                break;
            case 1: //destroyed
                if (_sdkConnected) {
                    _sdkConnected = false;
                    didStatusChanged();
                }
                Log.e("MSG : ", " track end ");
                break;
            case 2: //status update
                // _isTracking follows the native tracked state, so losing the target also stops
                // frame forwarding. A single status update can notify twice, once for tracking and
                // once for following.
                if (_trackStarted != tracked) {
                    _trackStarted = tracked;
                    _isTracking = _trackStarted;
                    didStatusChanged();
                }
                if (_trackStarted) {
                    if (_followStarted != followed) {
                        _followStarted = followed;
                        didStatusChanged();
                    }
                } else {
                    // Following is kept only while tracking; when tracking ends with following
                    // still on, native following is stopped too.
                    if (_followStarted) {
                        _followStarted = false;
                        nativeStopFollow();
                        didStatusChanged();
                    }
                    // The box is cleared on every status update received while not tracking.
                    postInvalidateRect(0, 0, 0, 0);
                }
                break;
            case 3:
                break;
            case 4: //track update
                if (_trackStarted) {
                    // x, y, w and h are applied as the left, top, right and bottom edges, each as
                    // a fraction of the view.
                    postInvalidateRect(x, y, w, h);
                }
                break;
        }
    }

    public interface UPTrackCallback {
        /**
         * The first argument receives _sdkConnected.
         */
        void onStateChanged(boolean collected, boolean tracked, boolean followed);
    }

    public native int nativeTrackConnect(String table);
    public native void nativeTrackCreate(AssetManager manager, String lutMat, String detMat,
                                       long controller, int w, int h);
    public native void nativeTrackDestroy();
    public native void nativeStartDetect(int image, float x, float y);
    public native void nativeStartTrack(int image, float x0, float y0, float x1, float y1);
    public native void nativeStopTrack();
    public native void nativeStartFollow();
    public native void nativeStopFollow();
    public native void nativeUpdateFrame(int image);
}
