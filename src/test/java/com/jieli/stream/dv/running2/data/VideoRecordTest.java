/*
 * Records into a real AVI file with VideoRecord and checks the listener events, which are posted
 * to the main looper and run only when a test idles it. The first test writes two JPEG frames and
 * one type-2 chunk, then a frame of unknown type, and reads the closed file back to check its
 * frame, stream and index counts. The second test closes one recording and prepares the next at
 * once, and checks that each listener gets its own events.
 */
package com.jieli.stream.dv.running2.data;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.privolor.plugplay.DvLiveViewTest.aviInt;
import static com.privolor.plugplay.DvLiveViewTest.jpegFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * VideoRecord's rules: a failed write closes the recording, whose file is then complete; a close
 * keeps a listener that prepare sets right after it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRecordTest {

    @Test
    public void failedWriteClosesTheRecordingWithAllFramesInTheFile() throws Exception {
        List<String> events = new ArrayList<>();
        OnRecordStateListener listener = listener("", events);
        VideoRecord record = new VideoRecord();
        assertFalse(record.write(1, jpegFrames().get(0))); // nothing prepared yet

        record.prepare(false, listener, "T1");
        String path = record.getCurrentFilePath();
        assertTrue(path.endsWith("/DCIM/PlugPlay/video/REC_T1.avi"));
        assertTrue(record.write(1, jpegFrames().get(0)));
        // Type 2 data goes to the second stream and becomes the 01wb index entry checked below.
        assertTrue(record.write(2, new byte[1600]));
        assertTrue(record.write(1, jpegFrames().get(1)));
        assertFalse(record.write(7, new byte[4])); // no such frame type: the recording closes
        // Once the recording has closed, writes fail until the next prepare.
        assertFalse(record.write(1, jpegFrames().get(2)));
        // Listener events are posted to the main looper, so they run only once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("prepared", events.get(0));
        assertEquals("complete " + path, events.get(1));
        assertEquals("stop", events.get(events.size() - 1));
        assertTrue(record.getCurrentFilePath() == null);

        byte[] avi = Files.readAllBytes(new File(path).toPath());
        assertEquals(2, aviInt(avi, 48)); // video frames
        assertEquals(2, aviInt(avi, 56)); // streams: video and audio
        String text = new String(avi, "ISO-8859-1");
        // The RIFF size at offset 4 counts every byte after the first 8.
        assertEquals(avi.length - 8, aviInt(avi, 4));
        int index = text.indexOf("idx1");
        // The index holds 16 bytes per entry: 2 video frames plus 1 type-2 chunk make 3, and the
        // failed write left nothing.
        assertEquals(3 * 16, aviInt(avi, index + 4));
        // Entries start 8 bytes after the idx1 tag, so the second entry's id is at index + 24. It
        // must be the chunk written between the two frames.
        assertEquals("01wb", text.substring(index + 24, index + 28));
    }

    @Test
    public void prepareRightAfterCloseKeepsTheNewListener() {
        List<String> events = new ArrayList<>();
        VideoRecord record = new VideoRecord();
        record.prepare(false, listener("old ", events), "T2");
        shadowOf(Looper.getMainLooper()).idle();
        // close and the next prepare run back to back without idling, so the old stop event is
        // still queued when the new listener is set.
        record.close();
        record.prepare(false, listener("new ", events), "T3");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("old stop"));
        // The new listener hears prepared last, and the old one still gets its own stop.
        assertEquals("new prepared", events.get(events.size() - 1));
        record.close();
    }

    private static OnRecordStateListener listener(final String name, final List<String> events) {
        return new OnRecordStateListener() {
            public void onPrepared() { events.add(name + "prepared"); }
            public void onCompletion(String path) { events.add(name + "complete " + path); }
            public void onStop() { events.add(name + "stop"); }
            public void onError(String message) { events.add(name + "error"); }
        };
    }
}
