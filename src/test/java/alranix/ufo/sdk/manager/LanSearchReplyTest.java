/*
 * Checks LANCamManager.parse2LANCam on search replies that reply builds byte by byte. A full reply
 * yields uid, alias, host, port and a fixed user. Every shorter length or shorter array yields
 * null, and so does a string length byte with its high bit set. A long reply may carry a second
 * uid after the port.
 */
package alranix.ufo.sdk.manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The LAN search and CAM.connect rest on parse2LANCam reading a search reply and refusing one that is cut short. */
@RunWith(RobolectricTestRunner.class)
public class LanSearchReplyTest {

    /** 7E 8F 16 len 01, uid, alias, two empty fields, IP, 25 bytes, port 6320, then extra. */
    static byte[] reply(String uid, String alias, byte[] extra) {
        // Each string is written as one length byte followed by its bytes. The strings must
        // therefore be ASCII and under 256 characters for length() to match the byte count.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x7E);
        b.write(0x8F);
        b.write(0x16);
        b.write(0);
        b.write(1);
        for (String s : new String[]{uid, alias, "", ""}) {
            b.write(s.length());
            b.write(s.getBytes(), 0, s.length());
        }
        b.write(new byte[]{127, 0, 0, 1}, 0, 4);
        b.write(new byte[25], 0, 25);
        // The port goes out high byte first: 6320 is 0x18B0, written as 0x18 and then 0xB0.
        b.write(6320 >> 8);
        b.write(6320 & 0xFF);
        b.write(extra, 0, extra.length);
        return b.toByteArray();
    }

    @Test
    public void readsEveryFieldAndRefusesShortOrNegativeLengths() {
        byte[] r = reply("CAM-1", "Garden", new byte[0]);
        LANCamManager.LANCAM cam = LANCamManager.parse2LANCam(r, r.length);
        assertEquals("CAM-1", cam.uid);
        assertEquals("Garden", cam.alias);
        assertEquals("127.0.0.1", cam.host);
        assertEquals(6320, cam.port);
        // The reply carries no user, so the parser fills in this fixed name.
        assertEquals("MD99s", cam.user);
        // Every cut must be refused, whether it is given as a smaller length over the full array
        // or as a shorter array with the full length.
        for (int cut = 0; cut < r.length; cut++) {
            assertNull("cut at " + cut, LANCamManager.parse2LANCam(r, cut));
            assertNull("array of " + cut, LANCamManager.parse2LANCam(Arrays.copyOf(r, cut), r.length));
        }
        // Byte 5 is the uid's length byte. As a Java byte, 0x80 is -128, and the parser must
        // refuse it.
        r[5] = (byte) 0x80;
        assertNull(LANCamManager.parse2LANCam(r, r.length));

        // past 86 bytes a second uid may follow the port and replaces the first
        byte[] longer = reply("CAM-1", "a garden camera with a long alias name....", new byte[]{3, 'N', 'E', 'W'});
        assertEquals("NEW", LANCamManager.parse2LANCam(longer, longer.length).uid);
        // A zero-length second uid leaves the first one in place.
        byte[] empty = reply("CAM-1", "a garden camera with a long alias name....", new byte[]{0});
        assertNotNull(LANCamManager.parse2LANCam(empty, empty.length));
        assertEquals("CAM-1", LANCamManager.parse2LANCam(empty, empty.length).uid);
    }
}
