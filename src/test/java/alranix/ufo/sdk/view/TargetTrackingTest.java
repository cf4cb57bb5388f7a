/*
 * Drives UPTrackView with touches through onTouch and with frames through updateTrackFrame,
 * reading the box it keeps in mRectF. A drag picks the rectangle spanned by its two points, and a
 * tap in click mode picks a fixed-size box around the tap. Each change of connected, tracked or
 * followed is logged by the callback and checked in order at the end.
 */
package alranix.ufo.sdk.view;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** UPTrackView picks a target by drag or tap and hands frames to the tracker. */
@RunWith(RobolectricTestRunner.class)
public class TargetTrackingTest {

    @Test
    public void dragOrTapPicksTargetAndFramesKeepTheBox() {
        UPTrackView view = new UPTrackView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 1000, 500);
        final List<String> states = new ArrayList<>();
        view.setStateCallback(new UPTrackView.UPTrackCallback() {
            @Override
            public void onStateChanged(boolean connected, boolean tracked, boolean followed) {
                states.add(connected + " " + tracked + " " + followed);
            }
        });
        view.nativeTrackCreate(null, "lut", "det", 0, 1000, 500);

        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 300, 50);
        touch(view, MotionEvent.ACTION_UP, 300, 50);
        view.updateTrackFrame(1);
        // The drag from (100,100) to (300,50) is stored with its edges sorted: left 100, top 50,
        // right 300, bottom 100.
        assertBox(view, 100, 50, 300, 100);
        view.nativeStartFollow();
        view.updateTrackFrame(2);
        assertBox(view, 100, 50, 300, 100);

        view.setClickTrack(true);
        touch(view, MotionEvent.ACTION_DOWN, 500, 250);
        // In click mode a press clears the box, and only the release sets a new one.
        assertBox(view, 0, 0, 0, 0);
        touch(view, MotionEvent.ACTION_UP, 500, 250);
        view.updateTrackFrame(3);
        // The tap at (500,250) gives a 200 by 100 box centred on it: 500 ± 100 and 250 ± 50.
        assertBox(view, 400, 200, 600, 300);
        view.nativeTrackDestroy();

        // Each state change is logged once, through drag, follow, tap and frames, ending with all
        // false after destroy.
        assertEquals(Arrays.asList("true false false", "true true false", "true true true",
                "true false true", "true false false", "true true false",
                "true false false", "false false false"), states);
    }

    private static void touch(UPTrackView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        // Down time and event time are the same, as for a fresh touch. The event is recycled once
        // onTouch returns.
        view.onTouch(view, e);
        e.recycle();
    }

    private static void assertBox(UPTrackView view, float l, float t, float r, float b) {
        RectF box = ReflectionHelpers.getField(view, "mRectF");
        assertEquals(new RectF(l, t, r, b).toShortString(), box.toShortString());
    }
}
