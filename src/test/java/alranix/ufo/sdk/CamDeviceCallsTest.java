package alranix.ufo.sdk;

import com.privolor.plugplay.DvLiveViewTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import alranix.ufo.sdk.utils.FileUtil;
import standin.UfoCamera;

import static com.privolor.plugplay.DvLiveViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J16: CAM's device calls reach the stand-in, and what it sends back reaches the callbacks. */
@RunWith(RobolectricTestRunner.class)
public class CamDeviceCallsTest {
    private UfoCamera mCamera;
    private CAM mCam;
    private final List<String> mEvents = new ArrayList<>();
    private final AtomicInteger mPlayed = new AtomicInteger();
    private final AtomicInteger mFrames = new AtomicInteger();
    private final AtomicInteger mAlarms = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        mCamera = new UfoCamera(DvLiveViewTest.jpegFrames()).uid("UFO-J16");
        mCamera.start();
        FileUtil.deleteFile(new File(FileUtil.getCamUidPath("")));
        // a microphone that gives 800 bytes every 50 ms, as 8 kHz 16-bit audio comes
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        mCam = new CAM("UFO-J16", "camuser", "PASSWORD_PLACEHOLDER", "air", "127.0.0.1", 6320);
        mCam.setSDKStateEventCallback((cam, msg) -> mEvents.add(Integer.toHexString(msg.what & 0xFFFF) + "=" + msg.arg1));
        mCam.setSDKPlaybackCallback(mPlayed::addAndGet);
        mCam.setSDKVideoCallback((timestamp, data, w, h) -> mFrames.incrementAndGet());
        mCam.setSDKAlarmImagePushCallback(mAlarms::incrementAndGet);
        mCam.connectDirect(false);
        waitFor(mCam::isConnected);
    }

    @After
    public void tearDown() {
        mCam.deInit();
        ShadowAudioRecord.clearSource();
        mCamera.stop();
        FileUtil.deleteFile(new File(FileUtil.getCamUidPath("")));
    }

    @Test
    public void talkTfCardCommandsAlarmPushAndStateEvents() throws Exception {
        assertTrue(mCam.openTalk());
        waitFor(() -> mCamera.talkPackets.get() >= 3);
        mCam.closeTalk();

        mCam.tfSnapshot();
        mCam.tfOpenRecord();
        waitFor(() -> mEvents.contains("8f15=1") && mEvents.contains("8f14=1"));
        assertTrue(mCam.tfFileOpen("20240101120000.avi"));
        waitFor(() -> mPlayed.get() > 20000 && mFrames.get() > 0 && mCamera.playbackPackets.get() > 10);
        mCam.tfFileClose();
        mCam.tfCloseRecord();
        waitFor(() -> mEvents.contains("8f46=0") && mEvents.contains("8f14=0"));

        assertTrue(mCam.openVideo(1));
        waitFor(mCam::isVideoOpened);
        assertTrue(mCam.videoFlip());
        assertTrue(mCam.videoMirror());
        assertTrue(mCam.otherCmdSend(0x0F24, 1));
        waitFor(() -> mEvents.contains("8f22=1") && mEvents.contains("8f23=1") && mEvents.contains("8f24=1"));
        assertEquals(0, mCamera.badFrames.get());

        mCamera.pushAlarmImage(DvLiveViewTest.jpegFrames().get(0));
        waitFor(() -> mAlarms.get() == 1);
        List<File> alarms = mCam.getAlarmPicFiles();
        assertEquals(1, alarms.size());
        assertTrue(alarms.get(0).getName().matches("\\d{14}\\.jpg"));
        assertTrue(alarms.get(0).length() > 0);
    }
}
