package alranix.ufo.sdk;

import android.content.Context;

import com.privolor.plugplay.DvLiveViewTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import alranix.ufo.sdk.manager.CamManager;
import alranix.ufo.sdk.manager.LANCamManager;
import standin.UfoCamera;

import static com.privolor.plugplay.DvLiveViewTest.waitFor;
import static org.junit.Assert.assertEquals;

/** J15: CAM.connect goes over P2P for an "HBWY" uid the LAN search has not seen, else over the LAN. */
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
        LANCamManager.shareInstance().removeLANCamObserver();
        CamManager.shareInstance().deInitManager();
        mCamera.stop();
    }

    private CAM cam(String uid) {
        return new CAM(uid, "camuser", "PASSWORD_PLACEHOLDER", "air", "127.0.0.1", 0);
    }

    @Test
    public void connectsOverP2PThenOverLan() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CamManager manager = CamManager.shareInstance();
        manager.initManager(ctx);

        CAM other = cam("NOT-IN-LAN");
        other.connect(ctx);
        waitFor(() -> other.getConnectState() == 1);

        CAM p2p = cam(UID);
        manager.camAdd(p2p, ctx);
        manager.camsConnect(ctx);
        waitFor(() -> p2p.isConnected() && mCamera.commands(0x0F17) > 0);
        assertEquals(1, mCamera.p2pSessions.get());
        assertEquals(1, mCamera.logins.get());
        manager.camDelete(p2p, ctx);
        waitFor(() -> p2p.getConnectState() == 0);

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
        assertEquals(6320, lan.getPort());
        assertEquals(2, mCamera.logins.get());
        assertEquals(1, mCamera.p2pSessions.get());
        lan.disconnect();
        waitFor(() -> lan.getConnectState() == 0);
    }
}
