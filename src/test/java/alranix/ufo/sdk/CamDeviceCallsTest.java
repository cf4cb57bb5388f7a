/*
 * Before each test, starts a UfoCamera with uid UFO-CALLS, empties the per-uid file folder and
 * installs a microphone source. It then builds a CAM on port 6320 whose callbacks record state
 * events, played amounts, video frames and alarm pushes, and connects it directly. The single test
 * then checks, in order: talk, TF card snapshot, recording and playback, video flip, mirror and a
 * further command, the ending of live decoding and audio threads, alarm image pushes, and an alarm
 * name padded with zero bytes.
 */
package alranix.ufo.sdk;

import com.privolor.plugplay.DvLiveViewTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import alranix.ufo.sdk.utils.FileUtil;
import standin.UfoCamera;

import static com.privolor.plugplay.DvLiveViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** CAM's device calls reach the stand-in, and what it sends back reaches the callbacks. */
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
        mCamera = new UfoCamera(DvLiveViewTest.jpegFrames()).uid("UFO-CALLS");
        mCamera.start();
        // The folder is emptied before and after, so getAlarmPicFiles later sees exactly the one
        // pushed image.
        FileUtil.deleteFile(new File(FileUtil.getCamUidPath("")));
        // a microphone that gives 800 bytes every 50 ms, as 8 kHz 16-bit audio comes
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Each read reports the whole requested size after the sleep and leaves the
                // buffer's contents untouched.
                return size;
            }
        });
        mCam = new CAM("UFO-CALLS", "camuser", "PASSWORD_PLACEHOLDER", "air", "127.0.0.1", 6320);
        // Each event is stored as the low 16 bits of msg.what in hex plus arg1; for example, what
        // 0x8F15 with arg1 1 gives "8f15=1".
        mCam.setSDKStateEventCallback((cam, msg) -> mEvents.add(Integer.toHexString(msg.what & 0xFFFF) + "=" + msg.arg1));
        // mPlayed accumulates the int that each playback callback passes, which the wait later
        // compares against 20000.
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
        // The wait ends once the camera has received at least three talk packets.
        waitFor(() -> mCamera.talkPackets.get() >= 3);
        mCam.closeTalk();

        mCam.tfSnapshot();
        mCam.tfOpenRecord();
        // Snapshot and record must each come back as an event with value 1 before playback starts.
        waitFor(() -> mEvents.contains("8f15=1") && mEvents.contains("8f14=1"));
        assertTrue(mCam.tfFileOpen("20240101120000.avi"));
        // Playback must sum above 20000, deliver at least one video frame and reach more than 10
        // packets at the camera.
        waitFor(() -> mPlayed.get() > 20000 && mFrames.get() > 0 && mCamera.playbackPackets.get() > 10);
        mCam.tfFileClose();
        mCam.tfCloseRecord();
        waitFor(() -> mEvents.contains("8f46=0") && mEvents.contains("8f14=0"));

        assertTrue(mCam.openVideo(1));
        waitFor(mCam::isVideoOpened);
        assertTrue(mCam.videoFlip());
        assertTrue(mCam.videoMirror());
        assertTrue(mCam.otherCmdSend(0x0F24, 1));
        // Flip, mirror and command 0x0F24 each come back as an event with value 1, and the camera
        // has counted no bad frames.
        waitFor(() -> mEvents.contains("8f22=1") && mEvents.contains("8f23=1") && mEvents.contains("8f24=1"));
        assertEquals(0, mCamera.badFrames.get());

        // TF playback over live video and audio ends their decoder and player
        assertTrue(mCam.openAudio());
        // The thread fields are read only after the audio thread exists; reading earlier could
        // give null.
        waitFor(() -> ReflectionHelpers.getField(mCam, "mAudioThread") != null);
        Thread decoder = ReflectionHelpers.getField(mCam, "mDecodeThread");
        Thread player = ReflectionHelpers.getField(mCam, "mAudioThread");
        assertTrue(mCam.tfFileOpen("20240101120000.avi"));
        // The 5 s joins bound the wait, and the assertion then requires that both threads have
        // ended.
        decoder.join(5000);
        player.join(5000);
        assertFalse(decoder.isAlive() || player.isAlive());

        mCamera.pushAlarmImage(DvLiveViewTest.jpegFrames().get(0));
        waitFor(() -> mAlarms.get() == 1);
        List<File> alarms = mCam.getAlarmPicFiles();
        assertEquals(1, alarms.size());
        // A pushed alarm is saved as a 14-digit name plus .jpg and is not empty.
        assertTrue(alarms.get(0).getName().matches("\\d{14}\\.jpg"));
        assertTrue(alarms.get(0).length() > 0);

        // a name shorter than 18 bytes comes padded with zero bytes
        byte[] jpeg = DvLiveViewTest.jpegFrames().get(0);
        // The header carries 0x8F 0x50 at bytes 1 and 2, the name from offset 6, and the image
        // length as a big-endian int at offset 26, ByteBuffer's default byte order.
        byte[] head = new byte[30];
        head[1] = (byte) 0x8F;
        head[2] = 0x50;
        System.arraycopy("a.jpg".getBytes(), 0, head, 6, 5);
        ByteBuffer.wrap(head, 26, 4).putInt(jpeg.length);
        // The header is passed first and the image second; they are separate onData calls.
        mCam.onData(100, 0, head, 0);
        mCam.onData(26, 0, jpeg, 0);
        // The file is checked right after onData with no wait, so it must be written within the
        // call, and its name must not include the zero padding.
        assertTrue(new File(alarms.get(0).getParentFile(), "a.jpg").length() > 0);
    }
}
