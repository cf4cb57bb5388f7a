/*
 * Runs against a local UfoCamera that serves JPEG frames under a fixed uid. It is started before
 * each test and stopped afterwards, together with the singleton managers. The first test connects
 * a CAM over P2P through CamManager, then finds the uid by LAN search and connects again. The
 * second test drives an NIOSocket against a plain ServerSocket.
 */
package alranix.ufo.sdk;

import android.content.Context;

import com.privolor.plugplay.DvLiveViewTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import alranix.ufo.sdk.manager.CamManager;
import alranix.ufo.sdk.manager.LANCamManager;
import alranix.ufo.sdk.socket.ASocket;
import alranix.ufo.sdk.socket.NIOSocket;
import standin.UfoCamera;

import static com.privolor.plugplay.DvLiveViewTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** CAM.connect goes over P2P for an "HBWY" uid the LAN search has not seen, else over the LAN. */
@RunWith(RobolectricTestRunner.class)
public class CamConnectTest {
    private static final String UID = "HBWY-000015";
    private UfoCamera mCamera;
    private String mFound;

    @Before
    public void setUp() throws Exception {
        mCamera = new UfoCamera(DvLiveViewTest.jpegFrames()).uid(UID);
        mCamera.start();
    }

    @After
    public void tearDown() {
        // The managers are process-wide singletons, so their observers and state are cleared here
        // to keep one test from seeing another's.
        LANCamManager.shareInstance().removeLANCamObserver();
        CamManager.shareInstance().deInitManager();
        mCamera.stop();
    }

    private CAM cam(String uid) {
        // Port 0 leaves the port to be learned; the LAN case later expects 6320.
        return new CAM(uid, "camuser", "PASSWORD_PLACEHOLDER", "air", "127.0.0.1", 0);
    }

    @Test
    public void connectsOverP2PThenOverLan() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CamManager manager = CamManager.shareInstance();
        manager.initManager(ctx);

        // This uid is never reported by the search; the test only waits until its connect state
        // reaches 1.
        CAM other = cam("NOT-IN-LAN");
        other.connect(ctx);
        waitFor(() -> other.getConnectState() == 1);

        CAM p2p = cam(UID);
        manager.camAdd(p2p, ctx);
        manager.camsConnect(ctx);
        // The wait ends once the camera has counted at least one 0x0F17 command; by then exactly
        // one P2P session and one login are expected.
        waitFor(() -> p2p.isConnected() && mCamera.commands(0x0F17) > 0);
        assertEquals(1, mCamera.p2pSessions.get());
        assertEquals(1, mCamera.logins.get());
        // Deleting the CAM from the manager must drop its connect state back to 0.
        manager.camDelete(p2p, ctx);
        waitFor(() -> p2p.getConnectState() == 0);

        // The observer is added after the P2P part, and the next connects start only once the
        // search has reported UID.
        LANCamManager.shareInstance().addLANCamObserver(new LANCamManager.CAMSearchedCallback() {
            public void onSearchedOne(LANCamManager.LANCAM cam) {
                mFound = cam.uid;
            }

            public void onSearched(List<LANCamManager.LANCAM> cams) {
            }
        });
        waitFor(() -> UID.equals(mFound));
        CAM wrong = new CAM(UID, "camuser", "wrong", "air", "127.0.0.1", 0);
        List<Integer> states = new ArrayList<>();
        wrong.setSDKConnectCallback((c, state, error) -> states.add(state));
        wrong.connect(ctx);
        waitFor(() -> states.contains(1)); // the failed login reaches the caller
        CAM lan = cam(UID);
        lan.connect(ctx);
        waitFor(lan::isConnected);
        // The connection uses port 6320 even though the CAM was made with port 0. Logins rise to 2
        // while P2P sessions stay at 1, so this connection did not use P2P.
        assertEquals(6320, lan.getPort());
        assertEquals(2, mCamera.logins.get());
        assertEquals(1, mCamera.p2pSessions.get());
        lan.disconnect();
        waitFor(() -> lan.getConnectState() == 0);
    }

    @Test
    public void lanSocketSendsWholeArraysAndClosesWhenAsked() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        // ServerSocket(0) takes a free port, and try-with-resources closes the server even when an
        // assertion fails.
        try (ServerSocket server = new ServerSocket(0)) {
            NIOSocket socket = new NIOSocket(new ASocket.ASocketCallback() {
                public void socketDidReadData(byte[] data, int length) {
                }

                public void socketDidError(int type) {
                }

                public void socketDidConnected() {
                    events.add("connected");
                }

                public void socketDidDisconnected() {
                    events.add("disconnected");
                }

                public void socketKeepAlive() {
                }
            }, UID, "127.0.0.1", server.getLocalPort(), 2);
            // socketOpen runs on its own thread so that this thread is free to accept the
            // connection.
            new Thread(socket::socketOpen).start();
            Socket peer = server.accept();
            // The 5 s read timeout makes a stalled transfer fail the test instead of hanging it.
            peer.setSoTimeout(5000);
            waitFor(() -> events.contains("connected"));
            // 16 << 20 is 16 × 1,048,576 = 16,777,216 bytes.
            byte[] big = new byte[16 << 20]; // more than the send buffer takes at once
            // The fixed seed 7 makes the data the same on every run.
            new Random(7).nextBytes(big);
            socket.socketWrite(big);
            InputStream in = peer.getInputStream();
            byte[] got = new byte[big.length];
            for (int n = 0; n < got.length; n += in.read(got, n, got.length - n)) {
                socket.socketWrite(new byte[0]); // a wakeup, as the keep-alive gives
            }
            assertArrayEquals(big, got);

            socket.socketClose(); // nothing queued, nothing to read
            waitFor(() -> events.contains("disconnected"));
            // After close, the peer reads -1, the end of the stream, once the disconnected event
            // has fired.
            assertEquals(-1, in.read());
        }
    }
}
