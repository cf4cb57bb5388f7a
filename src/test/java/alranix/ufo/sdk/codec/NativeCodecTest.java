package alranix.ufo.sdk.codec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The native side of the SDK's codecs: decode and snapshot, AVI recording, IMA ADPCM. */
@RunWith(RobolectricTestRunner.class)
public class NativeCodecTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private static byte[] redJpeg(int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, 0xff0000);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void jpegDecodesToDecoderSizeAndSnapshots() throws Exception {
        byte[] jpeg = redJpeg(32, 24);
        assertNull(FFDecoder.getDecoder(9, 0, 64, 48));
        FFDecoder decoder = FFDecoder.getDecoder(0, 0, 64, 48);
        assertTrue(decoder.snapshot(mTmp.getRoot() + "/none.jpg") < 0);
        assertTrue(decoder.decode(new byte[]{1, 2, 3, 4, 5}, 5) <= 0);
        assertEquals(1, decoder.decode(jpeg, jpeg.length));
        assertTrue(decoder.getDecodedDataPtr() != 0);
        File snap = new File(mTmp.getRoot(), "snap.jpg");
        assertEquals(0, decoder.snapshot(snap.getPath()));
        decoder.deinitDecoder();

        BufferedImage img = ImageIO.read(snap);
        assertEquals(64, img.getWidth());
        assertEquals(48, img.getHeight());
        int rgb = img.getRGB(32, 24);
        assertTrue(Integer.toHexString(rgb), (rgb >> 16 & 0xff) > 200 && (rgb & 0xff) < 60);
    }

    @Test
    public void recordedAviHoldsEveryFrameAndAudioChunk() throws Exception {
        byte[] jpeg = redJpeg(32, 24);
        File avi = new File(mTmp.getRoot(), "rec.avi");
        FFRecorder recorder = new FFRecorder();
        assertTrue(recorder.initRecorder(avi.getPath(), 0, 32, 24, true) > 0);
        for (int i = 0; i < 3; i++) {
            recorder.recordVideo(jpeg, jpeg.length);
            recorder.recordAudio(new byte[1600], 1600);
        }
        recorder.deinitRecorder();

        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", tag(b, 0));
        assertEquals("AVI ", tag(b, 8));
        String movi = new String(b.array(), "ISO-8859-1");
        int p = movi.indexOf("movi") + 4;
        int video = 0;
        int audio = 0;
        while (p + 8 <= b.limit() && !tag(b, p).equals("idx1")) {
            String id = tag(b, p);
            int size = b.getInt(p + 4);
            if (id.equals("00dc")) {
                assertEquals(jpeg.length, size);
                video++;
            } else if (id.equals("01wb")) {
                audio++;
            }
            p += 8 + size + (size & 1);
        }
        assertEquals(3, video);
        assertEquals(3, audio);
    }

    @Test
    public void adpcmReadsLowNibbleFirstAndKeepsState() {
        byte[] loud = new byte[64];
        java.util.Arrays.fill(loud, (byte) 0x77);
        AdpcmCodec.decode(loud, loud.length, new byte[256]); // predictor 32767, step index 88
        byte[] out = new byte[4];
        AdpcmCodec.decode(new byte[]{0x08}, 1, out);
        ByteBuffer b = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(32767 - (32767 >> 3), b.getShort(0));
        assertEquals(32767 - (32767 >> 3) + (29794 >> 3), b.getShort(2));
    }

    private static String tag(ByteBuffer b, int at) {
        return new String(b.array(), at, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
