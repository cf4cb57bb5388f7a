/*
 * Runs UPHandView's native hand calls under Robolectric on a 1280x720 view over a 640x360 detector
 * frame, switching signalling and tracking on and off between frames. Each callback records a line
 * in got. The test checks the signal box of frame 1, the view box after frame 2, the reported
 * track and the lost state once tracking is off.
 */
package alranix.ufo.sdk.view;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** UPHandView hands frames to the hand detector and relays its signal and track boxes. */
@RunWith(RobolectricTestRunner.class)
public class HandTrackingTest {

    @Test
    public void framesGiveSignalThenTrackThenLost() throws Exception {
        UPHandView view = new UPHandView(RuntimeEnvironment.getApplication());
        // The view is twice the detector frame in each direction, so frame coordinates are scaled
        // by 2 into mRectF.
        view.layout(0, 0, 1280, 720);
        final List<String> got = new ArrayList<>();
        view.setSignalCallback(new UPHandView.UPHandSinalCallback() {
            @Override
            public void onHandSignal(float x, float y, float w, float h, float a) {
                got.add(String.format("signal %.0f %.0f %.0f %.0f", x, y, w, h));
            }
        });
        view.setTrackCallback(new UPHandView.UPHandTrackCallback() {
            @Override
            public void onHandState(boolean tracked) {
                got.add("state " + tracked);
            }

            @Override
            public void onHandTrack(int x, int y, int w) {
                got.add("track " + x + " " + y + " " + w);
            }
        });
        view.nativeHandCreate(null, new String[0], 0, 640, 360);
        view.nativeHandSignalEnable(true);
        view.nativeHandTrackEnable(true);
        view.updateHandFrame(1);
        view.nativeHandSignalEnable(false);
        view.updateHandFrame(2);
        Field box = UPHandView.class.getDeclaredField("mRectF");
        box.setAccessible(true);
        // Doubling gives 60 x 2 = 120 and 300 x 2 = 600, and the left and right edges, near 106.7
        // and 533.3, become 213.3 and 1066.7.
        RectF r = (RectF) box.get(view); // the frame's track box (107,60)-(533,300), in the view
        assertEquals(213.3f, r.left, 1); assertEquals(120f, r.top, 1);
        assertEquals(1066.7f, r.right, 1); assertEquals(600f, r.bottom, 1);
        view.nativeHandTrackEnable(false);
        view.updateHandFrame(3);

        // Only frame 1 signals, since signalling is off before frame 2. Frame 3, with tracking
        // off, reports state false.
        assertEquals(Arrays.asList("signal 107 60 427 240", "track 127 127 169", "state false"), got);
    }
}
