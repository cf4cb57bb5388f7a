/*
 * Runs VCRActivity against a UfoCamera started for each test. It reads GLBaseView's private
 * mDataPtr by reflection to tell when a frame has reached the view. The first test goes through
 * listen, snapshot, record and reconnect in that order, checking the saved JPEG and fields of the
 * AVI header. The second checks that pausing closes audio and that listening works again after
 * resume. The third runs VideoRecordThread and FFDecodeThread directly. Setup and tearDown both
 * delete FileUtil's camera folder so media lists start empty.
 */
package com.privolor.plugplay.oldversion;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.privolor.plugplay.DvLiveViewTest;
import com.privolor.plugplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import alranix.ufo.sdk.CAM;
import alranix.ufo.sdk.thread.FFDecodeThread;
import alranix.ufo.sdk.thread.VideoRecordThread;
import alranix.ufo.sdk.utils.FileUtil;
import alranix.ufo.sdk.view.GLBaseView;
import standin.UfoCamera;

import static com.privolor.plugplay.DvLiveViewTest.isJpeg;
import static com.privolor.plugplay.DvLiveViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The old live view on the UFO camera stand-in, through the shared CAM. */
@RunWith(RobolectricTestRunner.class)
public class OldLiveViewTest {
    private UfoCamera mCamera;
    private ActivityController<VCRActivity> mController;

    @Before
    public void setUp() throws Exception {
        mCamera = new UfoCamera(DvLiveViewTest.jpegFrames());
        mCamera.start();
        FileUtil.deleteFile(new File(FileUtil.getCamUidPath("")));
        // Gives every MediaPlayer data source a 100 ms duration and no preparation delay, so any
        // player the activity sets up can prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void tearDown() {
        if (mController != null) mController.pause().stop().destroy();
        mCamera.stop();
        FileUtil.deleteFile(new File(FileUtil.getCamUidPath("")));
    }

    @Test
    public void showsFramesListensSnapshotsRecordsAndReconnects() throws Exception {
        mController = Robolectric.buildActivity(VCRActivity.class,
                new Intent().putExtra("model", "MD81").putExtra("UDP", true)).setup();
        VCRActivity live = mController.get();
        CAM cam = live.mCam;
        Field shown = GLBaseView.class.getDeclaredField("mDataPtr");
        shown.setAccessible(true);
        // A nonzero mDataPtr means frame data was handed to the GL view; with the UDP extra set,
        // the frames must also have come over UDP.
        waitFor(() -> shown.getLong(live.mGlView) != 0 && mCamera.udpPackets.get() > 0);
        // Exactly one login, so setup did not open a second session.
        assertEquals(1, mCamera.logins.get());
        DvLiveViewTest.assertControlsFit(live.findViewById(R.id.fx_bar));

        live.findViewById(R.id.BtnHeadsetOfAudio).performClick();
        // More than 2 audio packets shows the audio keeps streaming after listening is switched
        // on.
        waitFor(() -> cam.isAudioOpened() && mCamera.audioPackets.get() > 2);

        live.findViewById(R.id.BtnControlScreens_).performClick();
        // getPictureFiles gives null until the folder holds a file, so a non-null list means the
        // snapshot was written.
        waitFor(() -> FileUtil.getPictureFiles(cam.getUid()) != null);
        assertTrue(isJpeg(Files.readAllBytes(FileUtil.getPictureFiles(cam.getUid()).get(0).toPath()), 0));

        live.findViewById(R.id.BtnControlVideo_).performClick();
        assertEquals(View.VISIBLE, live.mSubPanelPlayrecord.getVisibility());
        // About 1 s of real time between the two presses lets several frames be recorded.
        Thread.sleep(1000);
        live.findViewById(R.id.BtnControlVideo_).performClick();
        assertEquals(View.GONE, live.mSubPanelPlayrecord.getVisibility());
        // idx1 is the index chunk at the end of an AVI; polling for it waits until the recording
        // is closed, not just started.
        waitFor(() -> {
            List<File> videos = FileUtil.getVideoFiles(cam.getUid());
            return videos != null && videos.size() == 1
                    && new String(Files.readAllBytes(videos.get(0).toPath()), "ISO-8859-1").contains("idx1");
        });
        byte[] avi = Files.readAllBytes(FileUtil.getVideoFiles(cam.getUid()).get(0).toPath());
        assertEquals("RIFF", new String(avi, 0, 4));
        // Offset 48 is dwTotalFrames in the AVI main header.
        assertTrue("video frames", DvLiveViewTest.aviInt(avi, 48) > 3);
        String text = new String(avi, "ISO-8859-1");
        assertTrue("audio stream", text.contains("01wb"));
        // Searching for strf after auds picks the audio stream's format chunk, not the video's;
        // its sample rate sits 12 bytes in.
        int strf = text.indexOf("strf", text.indexOf("auds"));
        assertEquals("audio at the rate the app plays", 16000, DvLiveViewTest.aviInt(avi, strf + 12));

        // The camera goes away: the view reconnects after 3 s, and the new session gets its
        // frames over TCP (the UDP hello belonged to the old one).
        shown.setLong(live.mGlView, 0);
        // mDataPtr was reset to 0 first, so the later wait can only pass on a frame from the new
        // session.
        mCamera.dropClients();
        // Waiting for state 0 makes sure CAM has seen the drop before the looper clock moves on.
        waitFor(() -> cam.getConnectState() == 0);
        // Advances the main looper 3 s so the delayed reconnect runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A second login together with a shown frame proves the view reconnected and draws again.
        waitFor(() -> mCamera.logins.get() == 2 && shown.getLong(live.mGlView) != 0);
        assertTrue("frames over TCP", mCamera.tcpVideoPackets.get() > 0);
    }

    @Test
    public void leavingTheScreenStopsListening() throws Exception {
        mController = Robolectric.buildActivity(VCRActivity.class, new Intent()).setup();
        CAM cam = mController.get().mCam;
        View listen = mController.get().findViewById(R.id.BtnHeadsetOfAudio);
        // No extras are given here, and audio is only switched on once video is open.
        waitFor(cam::isVideoOpened);
        listen.performClick();
        waitFor(cam::isAudioOpened);
        mController.pause();
        // Pausing alone must close audio, with no press of the listen button.
        waitFor(() -> !cam.isAudioOpened());
        mController.resume();
        listen.performClick();
        waitFor(cam::isAudioOpened);
    }

    @Test
    public void recordKeepsBothRatesAndDecodeWithoutDecoderEnds() throws Exception {
        VideoRecordThread rec = new VideoRecordThread("UFO-REC", 0, 640, 360, true);
        rec.setVideoFrame(10);
        rec.setAudioFrame(8000);
        rec.start();
        // Even when stopped right after start, the thread must leave a finished AVI whose header
        // carries the rates set above.
        rec.stopRecordThread();
        rec.join(5000);
        String name = rec.getVideoThumbnailName();
        // The AVI path is the thumbnail name with .jpg swapped for .avi.
        byte[] avi = Files.readAllBytes(new File(name.replace(".jpg", ".avi")).toPath());
        // Offset 32 is dwMicroSecPerFrame; 1,000,000 / 10 frames a second = 100,000 µs.
        assertEquals("10 frames a second", 100000, DvLiveViewTest.aviInt(avi, 32));
        String text = new String(avi, "ISO-8859-1");
        assertEquals(8000, DvLiveViewTest.aviInt(avi, text.indexOf("strf", text.indexOf("auds")) + 12));

        // run() executes on the test thread instead of start(), so the call returns only when the
        // thread body has ended.
        new FFDecodeThread(2, 0, 640, 360).run(); // no decoder for codec 2: the thread just ends
    }
}
