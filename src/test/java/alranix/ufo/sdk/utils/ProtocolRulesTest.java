/*
 * Drives DataUtil, DataHandle and UDPVideoHandle with hand-built bytes. Command frames from
 * packageData are checked whole or by their check-byte rule. Packets from packet are fed to
 * DataHandle in pieces, with slices, a lost slice, junk and bad lengths, and to UDPVideoHandle out
 * of order. Both handlers report to the one callback, which records each delivery as type:payload
 * and each video-info change as res plus the resolution, so each test asserts the order of mGot.
 */
package alranix.ufo.sdk.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The wire rules under the old live view, CAM.connect and the device calls: command frames, packet parsing and UDP reordering. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {
    private final List<String> mGot = new ArrayList<>();
    private final DataHandle.DataHandleCallback mCallback = new DataHandle.DataHandleCallback() {
        public void onData(int type, int timestamp, byte[] data, int len) {
            mGot.add(type + ":" + new String(data, 0, len));
        }

        public void onVideoInfoChange(int codec, int resolution) {
            mGot.add("res" + resolution);
        }

        public void didLostVideoData() {
        }
    };

    /** A packet behind the 22-byte header; slice -1 for a whole one. */
    static byte[] packet(int type, int seq, int slice, String payload) {
        byte[] d = payload.getBytes();
        byte[] p = new byte[22 + d.length];
        p[0] = (byte) 144;
        p[1] = (byte) type;
        p[2] = (byte) (seq >> 8);
        p[3] = (byte) seq;
        if (slice >= 0) {
            p[12] = 28;
            p[13] = (byte) slice;
        }
        p[14] = 2;
        p[20] = (byte) d.length;
        System.arraycopy(d, 0, p, 22, d.length);
        return p;
    }

    /**
     * Concatenates the arrays in order, regrowing the result for each one.
     */
    static byte[] join(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] p : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + p.length);
            System.arraycopy(p, 0, all, at, p.length);
        }
        return all;
    }

    /**
     * A frame is valid when bytes 1 to length-2, summed as signed bytes, have 0x55 as their low
     * byte and the last byte is 0x0D. The leading 0x7E is left out of the sum.
     */
    static void assertChecked(byte[] frame) {
        int sum = 0;
        for (int i = 1; i < frame.length - 1; i++) sum += frame[i];
        assertEquals(0x55, sum & 0xFF);
        assertEquals(0x0D, frame[frame.length - 1]);
    }

    @Test
    public void commandFramesCarryCodeLengthPayloadAndCheckByte() {
        // Bytes 1-2 hold the command and byte 3 counts the payload. Shutdown carries four zero
        // bytes, and its check byte 0x42 brings 0x0F + 4 + 0x42 to 0x55.
        assertArrayEquals(new byte[]{0x7E, 0x0F, 0x00, 4, 0, 0, 0, 0, 0x42, 0x0D},
                DataUtil.packageData(CtrlCmd.C_SHUTDOWN));
        byte[] video = DataUtil.packageData(CtrlCmd.C_VIDEO, 0, 3);
        assertEquals(10, video.length);
        assertEquals(3, video[5]);
        assertChecked(video);
        // The login payload is the extra byte 0, then user and password, each as a length byte and
        // its bytes: 1 + 3 + 4 = 8.
        byte[] login = DataUtil.packageData(CtrlCmd.C_CONNECT, (byte) 0, DataUtil.auther2Byte("ab", "xyz"));
        assertArrayEquals(new byte[]{0x7E, 0x0F, 0x10, 8, 0, 2, 'a', 'b', 3, 'x', 'y', 'z'}, Arrays.copyOf(login, 12));
        assertChecked(login);
        // the length byte counts the encoded bytes, not the characters
        byte[] u = "Zo\u00eb".getBytes();
        assertArrayEquals(join(new byte[]{(byte) u.length}, u, new byte[]{2, 'p', 'w'}), DataUtil.auther2Byte("Zo\u00eb", "pw"));
        byte[] name = DataUtil.packageData(CtrlCmd.C_TF_PALY, (byte) 0, "a.avi".getBytes());
        // 6 is the leading 0 byte plus the five bytes of a.avi.
        assertEquals(6, name[3]);
        assertChecked(name);
        assertEquals(CtrlCmd.C_CONNECT_RES, (short) DataUtil.bytesToShort2(new byte[]{(byte) 0x8F, 0x10}, 0));

        // The 144 at offset 0 is not taken as a head, but the packet's at 3 is. Searching from
        // offset 4 finds none and returns -1.
        byte[] stream = join(new byte[]{(byte) 144, 7, 1}, packet(100, 0, -1, "x"));
        assertEquals(3, DataUtil.getRtpHeadPos(stream, 0, stream.length));
        assertEquals(-1, DataUtil.getRtpHeadPos(stream, 4, stream.length - 4));
    }

    @Test
    public void packetsAreJoinedSlicedAndDroppedByTheirHeaders() {
        DataHandle handle = new DataHandle(mCallback);
        byte[] cmd = packet(100, 0, -1, "hello");
        // The first 15 bytes stop short of the 22-byte header, so nothing is delivered until the
        // rest arrives.
        handle.addToParse(Arrays.copyOf(cmd, 15), 15);
        assertEquals(0, mGot.size());
        handle.addToParse(Arrays.copyOfRange(cmd, 15, cmd.length), cmd.length - 15);
        assertEquals(Arrays.asList("100:hello"), mGot);

        // slices 1..3 make a frame; slice 5 is lost, so the frame of 4..6 is dropped
        byte[] frames = join(packet(101, 1, 128, "AB"), packet(101, 2, 0, "CD"), packet(101, 3, 64, "EF"),
                packet(101, 4, 128, "GH"), packet(101, 6, 64, "IJ"), packet(101, 7, -1, "KL"),
                packet(101, 8, -1, "MN"));
        handle.addToParse(frames, frames.length);
        // res2 is reported once, before the first type-101 delivery. The three slices are joined
        // into one payload, and the whole packets 7 and 8 still pass after the dropped frame.
        assertEquals(Arrays.asList("100:hello", "res2", "101:ABCDEF", "101:KL", "101:MN"), mGot);

        // bytes before a header are skipped, also when the packet comes in two parts
        mGot.clear();
        byte[] late = join("junk".getBytes(), packet(0, 0, -1, "0123456789abcdefghij"));
        // The cut at 30 falls 4 bytes into the payload, behind 4 junk bytes and the 22-byte
        // header. The handler must therefore keep the partial packet across calls.
        handle.addToParse(Arrays.copyOf(late, 30), 30);
        handle.addToParse(Arrays.copyOfRange(late, 30, late.length), late.length - 30);
        assertEquals(Arrays.asList("0:0123456789abcdefghij"), mGot);

        // a length that can't be right is dropped, and parsing goes on
        handle.addToParse(cmd, -1);
        handle.addToParse(new byte[0x80001], 0x80001);
        handle.addToParse(cmd, cmd.length);
        assertEquals(Arrays.asList("0:0123456789abcdefghij", "100:hello"), mGot);
    }

    @Test
    public void udpPacketsAreReordered() {
        UDPVideoHandle handle = new UDPVideoHandle(mCallback);
        // 3 and 4 wait until 2 fills the gap, and the repeated 3 is dropped. res2 comes before the
        // first delivery.
        for (int seq : new int[]{1, 3, 4, 2, 3}) {
            byte[] p = packet(101, seq, -1, "s" + seq);
            handle.addToParse(p, p.length);
        }
        assertEquals(Arrays.asList("res2", "101:s1", "101:s2", "101:s3", "101:s4"), mGot);

        // past 8 waiting packets the gap is given up, and the late one is dropped
        mGot.clear();
        // Sequence 5 is missing, so 6 to 13, eight packets, wait and nothing is delivered. The
        // ninth, 14, makes the handler give up on 5 and flush the rest.
        for (int seq : new int[]{6, 7, 8, 9, 10, 11, 12, 13, 14, 5}) {
            byte[] p = packet(101, seq, -1, "s" + seq);
            handle.addToParse(p, p.length);
            if (seq == 13) assertEquals(0, mGot.size());
        }
        assertEquals(Arrays.asList("101:s6", "101:s7", "101:s8", "101:s9", "101:s10", "101:s11",
                "101:s12", "101:s13", "101:s14"), mGot);

        // two late packets in reverse order wait behind the gap, then follow it in order
        mGot.clear();
        // After 14 the next expected sequence is 15, so 17 and 16 wait and 15 releases all three.
        for (int seq : new int[]{17, 16, 15}) {
            byte[] p = packet(101, seq, -1, "s" + seq);
            handle.addToParse(p, p.length);
        }
        assertEquals(Arrays.asList("101:s15", "101:s16", "101:s17"), mGot);
    }
}
