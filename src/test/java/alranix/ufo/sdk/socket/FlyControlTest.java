/*
 * Starts a UfoCamera that counts the datagrams reaching its fly-control port, then opens
 * FlyCtrlSocket and sends two control frames of different lengths. It waits until both are
 * counted. After deInitUdp, a send returns false and the count stays at 2.
 */
package alranix.ufo.sdk.socket;

import com.privolor.plugplay.DvLiveViewTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.UfoCamera;

import static com.privolor.plugplay.DvLiveViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** FlyCtrlSocket's control datagrams reach the aircraft's port 8898. */
@RunWith(RobolectricTestRunner.class)
public class FlyControlTest {
    private UfoCamera mCamera;

    @After
    public void tearDown() {
        mCamera.stop();
    }

    @Test
    public void controlDatagramsArriveUntilClosed() throws Exception {
        mCamera = new UfoCamera(DvLiveViewTest.jpegFrames());
        mCamera.start();
        FlyCtrlSocket fly = new FlyCtrlSocket();
        assertTrue(fly.initUdp());
        assertTrue(fly.sendCtrlData(new byte[]{0x66, (byte) 0x80, (byte) 0x80, 0x10, (byte) 0x99}));
        assertTrue(fly.sendCtrlData(new byte[]{0x66, 0x7F, (byte) 0x80, 0x10, 0x00, 0x11, (byte) 0x99}));
        waitFor(() -> mCamera.flyDatagrams.get() == 2);
        fly.deInitUdp();
        assertFalse(fly.sendCtrlData(new byte[]{0x66}));
        // Gives a stray datagram time to arrive, so the final count shows that nothing was sent
        // after closing.
        Thread.sleep(100);
        assertEquals(2, mCamera.flyDatagrams.get());
    }
}
