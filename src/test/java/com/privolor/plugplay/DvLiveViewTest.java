/*
 * Runs VCRActivity against a DvCamera that serves three JPEG frames on IConstant.CTP_PORT. Before
 * each test, CommunicationService is started and the test waits until ClientManager's client is
 * connected. The test checks that a decoded frame reaches the GL view, that recording writes an
 * AVI whose first movie chunk holds a JPEG, that a snapshot writes a JPEG, that the listen button
 * sends VIDEO_MIC commands to the camera, and that pausing the activity closes an open recording
 * with an index. The public static helpers build the frames, poll the main looper with a time
 * limit, and read AVI bytes.
 */
package com.privolor.plugplay;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.stream.dv.running2.ui.service.CommunicationService;
import com.jieli.stream.dv.running2.util.ClientManager;
import com.jieli.stream.dv.running2.util.IConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import alranix.ufo.sdk.view.GLBaseView;
import standin.DvCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The new live view on the DV camera stand-in: frames shown, recording, photo, listen. */
@RunWith(RobolectricTestRunner.class)
public class DvLiveViewTest {
    /**
     * Started in setUp and stopped in tearDown. Its received() holds the command text the app sent
     * it.
     */
    private DvCamera mCamera;
    /**
     * Kept so tearDown can close an activity that a failing test left open. The test sets it to
     * null after closing the activity itself, so tearDown does not destroy it twice.
     */
    private ActivityController<VCRActivity> mController;

    /** Three 640x480 JPEG frames of different colours. */
    public static List<byte[]> jpegFrames() throws Exception {
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            // The red channel is 0, 80 and 160 across the three frames while green and blue stay
            // fixed, so each frame differs from the others.
            g.setColor(new Color(80 * i, 120, 200));
            g.fillRect(0, 0, 640, 480);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            frames.add(out.toByteArray());
        }
        return frames;
    }

    /** Runs the main looper until the condition holds, at most 5 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Uses wall-clock time rather than looper time, because the condition depends on other
        // threads such as the camera socket. Each 20 ms sleep gives those threads time to work
        // before the looper runs posted callbacks. The wait fails after 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static boolean isJpeg(byte[] data, int offset) {
        // Tests for the JPEG start-of-image marker FF D8. It throws ArrayIndexOutOfBoundsException
        // if offset + 1 is past the end of the data.
        return (data[offset] & 0xFF) == 0xFF && (data[offset + 1] & 0xFF) == 0xD8;
    }

    /** A little-endian int of an AVI file. */
    public static int aviInt(byte[] avi, int offset) {
        // Reads the low byte first, so the bytes 03 00 00 00 give 3.
        return java.nio.ByteBuffer.wrap(avi, offset, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** Each control of the live view's bottom bar has a tappable width inside the bar. */
    public static void assertControlsFit(ViewGroup bar) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            View control = bar.getChildAt(i);
            // Both numbers are laid-out pixels. Each control must be at least 48 wide and end no
            // further right than the bar's own width.
            assertTrue(control.getWidth() >= 48 && control.getRight() <= bar.getWidth());
        }
    }

    @Before
    public void setUp() throws Exception {
        mCamera = new DvCamera(IConstant.CTP_PORT, jpegFrames());
        mCamera.start();
        Application app = RuntimeEnvironment.getApplication();
        // After the service starts with these extras, the test waits for ClientManager's client to
        // connect to the camera started above.
        Intent connect = new Intent(app, CommunicationService.class).putExtra("service_command", 1)
                .putExtra("connect_ip", "127.0.0.1");
        Robolectric.buildService(CommunicationService.class, connect).create().startCommand(0, 1);
        waitFor(() -> ClientManager.getClient().isConnected());
        // Every media source reports a 100 ms duration and no preparation delay, so the shadow
        // MediaPlayer can prepare any source the activity opens.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void tearDown() {
        // The activity is closed first, then ClientManager is released and the camera stopped, so
        // the activity shuts down while its connection still exists.
        if (mController != null) mController.pause().stop().destroy();
        ClientManager.release();
        mCamera.stop();
    }

    @Test
    public void showsFramesRecordsTakesPhotoAndListens() throws Exception {
        mController = Robolectric.buildActivity(VCRActivity.class,
                new Intent().putExtra("deviceName", "MD81s_cam")).setup();
        VCRActivity live = mController.get();
        // One second of looper time lets the work posted at startup run before the test waits for
        // frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // mDataPtr is private, so it is read by reflection. A nonzero value means the view got a
        // frame, and it must equal the decoder's output pointer, so the view shows the decoded
        // buffer itself.
        java.lang.reflect.Field shown = GLBaseView.class.getDeclaredField("mDataPtr");
        shown.setAccessible(true);
        waitFor(() -> shown.getLong(live.glrgbView) != 0);
        assertEquals(live.mDecoder.getDecodedDataPtr(), shown.getLong(live.glrgbView));
        assertControlsFit(live.findViewById(R.id.fx_bar));

        // The first click starts a recording. isRecordPrepared marks the writer as ready, 500 ms
        // of real time lets frames arrive, and the second click stops it.
        live.findViewById(R.id.BtnControlVideo_).performClick();
        waitFor(() -> live.isRecordPrepared);
        Thread.sleep(500);
        live.findViewById(R.id.BtnControlVideo_).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File root = new File(Environment.getExternalStorageDirectory(), "DCIM/PlugPlay");
        File[] videos = new File(root, "video").listFiles();
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().matches("REC_\\d{14}\\.avi"));
        byte[] avi = Files.readAllBytes(videos[0].toPath());
        assertEquals("RIFF", new String(avi, 0, 4));
        // In an AVI file, offset 48 holds the header's total frame count, which must be positive
        // once the file is closed.
        assertTrue("frames in the header", aviInt(avi, 48) > 0);
        // ISO-8859-1 maps each byte to one char, so the index in the string equals the byte
        // offset. After "movi" come the chunk id "00dc" at movi+4, a 4-byte size at movi+8, and
        // the frame data at movi+12.
        int movi = new String(avi, "ISO-8859-1").indexOf("movi");
        assertEquals("00dc", new String(avi, movi + 4, 4));
        assertTrue(isJpeg(avi, movi + 12));

        live.findViewById(R.id.BtnControlScreens_).performClick();
        File images = new File(root, "image");
        waitFor(() -> images.list() != null && images.list().length > 0);
        assertTrue(isJpeg(Files.readAllBytes(images.listFiles()[0].toPath()), 0));

        live.findViewById(R.id.BtnHeadsetOfAudio).performClick();
        waitFor(() -> mCamera.received().contains("VIDEO_MIC on=1"));
        live.findViewById(R.id.BtnHeadsetOfAudio).performClick();
        waitFor(() -> mCamera.received().contains("VIDEO_MIC on=0"));

        // A second recording is started and left open. Pausing the activity must close it, so
        // every video file then has an idx1 index and a positive frame count.
        live.findViewById(R.id.BtnControlVideo_).performClick(); // still recording on Home
        waitFor(() -> live.isRecordPrepared);
        Thread.sleep(300);
        mController.pause();
        for (File video : new File(root, "video").listFiles()) {
            byte[] finished = Files.readAllBytes(video.toPath());
            assertTrue(new String(finished, "ISO-8859-1").contains("idx1") && aviInt(finished, 48) > 0);
        }
        File decoded = new File(root, "decoded.jpg");
        // snapshot returns 0 here and writes the current decoded frame as a JPEG to that path.
        assertEquals(0, live.mDecoder.snapshot(decoded.getPath()));
        assertTrue(isJpeg(Files.readAllBytes(decoded.toPath()), 0));
        mController.stop().destroy();
        mController = null;
    }
}
