/*
 * Byte helpers for the device protocol. The packageData overloads frame control messages as a 0x7E
 * head, big-endian command code, length byte, payload, checksum and 0x0D end. The conversion
 * helpers read and write integers in both byte orders. getRtpHeadPos, delData and getData locate,
 * compact and copy media packets for DataHandle. Implementing CtrlCmd makes the command constants
 * available here unqualified.
 */
package alranix.ufo.sdk.utils;

import java.util.TimeZone;

public final class DataUtil implements CtrlCmd {

    /**
     * Fixed messages are 10 bytes: head, two code bytes, length 4, four payload bytes, checksum
     * and end.
     */
    private static final byte PACKAGE_MIN_LEN = 10;
    private static final byte DATA_MIN_LEN = 4;

    private static final byte C_HEAD = 0x7E;
    private static final byte C_END = 0x0D;
    private static final byte C_CHECK = 0x55;

    private static final int RTP_SSRC = 0;
    public static final int RTP_HEAD_BYTE_TWO_VIDEO = 96;
    public static final int RTP_HEAD_BYTE_VIDEO_MJPEG = 101;
    public static final int RTP_HEAD_BYTE_IMAGE_JPEG = 26;
    public static final int RTP_HEAD_BYTE_CMD = 100;
    public static final int RTP_HEAD_BYTE_FILE = 120;
    public static final int RTP_HEAD_BYTE_DOWNLOAD = 121;
    public static final int RTP_HEAD_BYTE_TWO_AUDIO = 0;
    private static final int RTP_HEAD_BYTE_ONE = 144;
    public static final int SLICE = 28;
    public static final int SLICE_START = 128;
    public static final int SLICE_END = 64;

    /**
     * 获取校验码
     */
    private static byte createCheckCode(byte[] data){
        // Sums the signed bytes from index 1 up to the checksum slot (code, length and payload)
        // and returns 0x55 minus that sum as a byte. For packageData(C_SHUTDOWN) the sum is 0x0F +
        // 0x00 + 0x04 = 19, so the checksum is 85 - 19 = 66 (0x42).
        int i,sum = 0;
        for(i = 1;i < data.length - 2;i++){
            sum += data[i];
        }
        return (byte) (C_CHECK - sum);
    }
    /**
     * Must run last, after the payload is written, because the checksum covers the payload.
     */
    private static void commEnd(byte[] data) {
        data[data.length - 2] = createCheckCode(data);
        data[data.length - 1] = C_END;
    }
    private static void commHead(byte[] data, int data_code) {
        data[0] = C_HEAD;
        // The command code goes out big-endian: 0x0F10 gives bytes 0x0F, 0x10.
        data[1] = (byte)(data_code >> 8 & 0xff);
        data[2] = (byte)(data_code & 0xff);
    }

    public static byte[] packageData(short data_code) {
        byte[] buffer = new byte[PACKAGE_MIN_LEN];
        commHead(buffer, data_code);
        buffer[3] = DATA_MIN_LEN;
        commEnd(buffer);
        return buffer;
    }

    public static byte[] packageData(short data_code, int data) {
        byte[] buffer = new byte[PACKAGE_MIN_LEN];
        commHead(buffer, data_code);
        buffer[3] = DATA_MIN_LEN;
        // Only the low 8 bits of data are kept; the unused payload bytes stay 0.
        buffer[4] = (byte) data;
        commEnd(buffer);
        return buffer;
    }

    public static byte[] packageData(short data_code, int data1, int data2) {
        byte[] buffer = new byte[PACKAGE_MIN_LEN];
        commHead(buffer, data_code);
        buffer[3] = DATA_MIN_LEN;
        buffer[4] = (byte) data1;
        buffer[5] = (byte) data2;
        commEnd(buffer);
        return buffer;
    }

    public static byte[] packageData(short data_code, byte[] data) {
        int len = data.length;
        byte[] buffer = new byte[1 + 2 + 1 + len + 2];
        commHead(buffer, data_code);
        // The length byte keeps only the low 8 bits of data.length, so it matches the payload only
        // up to 255 bytes.
        buffer[3] = (byte) len;
        System.arraycopy(data, 0, buffer, 4, len);
        commEnd(buffer);
        return buffer;
    }

    public static byte[] packageData(short data_code, byte cmd, byte[] data) {
        int len = data.length;
        byte[] buffer = new byte[1 + 2 + 1 + 1 + len + 2];
        commHead(buffer, data_code);
        // The length counts the extra cmd byte as well as data.
        buffer[3] = (byte) (len + 1);
        buffer[4] = cmd;
        System.arraycopy(data, 0, buffer, 5, len);
        commEnd(buffer);
        return buffer;
    }

    public static byte[] toBytes(int sdata) {
        byte[] buffer = new byte[2];
        buffer[0] = (byte) (sdata & 0xff);
        buffer[1] = (byte) (sdata >> 8 & 0xff);
        return buffer;
    }

    public static String getString(byte[] data, int start) {
        StringBuffer sBuffer = new StringBuffer();
        // Each of the four bytes is printed unsigned, from 0 to 255, and the values are joined
        // with dots.
        sBuffer.append(data[start] & 0xff);
        sBuffer.append('.');
        sBuffer.append(data[start + 1] & 0xff);
        sBuffer.append('.');
        sBuffer.append(data[start + 2] & 0xff);
        sBuffer.append('.');
        sBuffer.append(data[start + 3] & 0xff);
        return sBuffer.toString();
    }

    /**
     * Each string gets a one-byte length prefix that counts its encoded bytes, then those bytes.
     * With auther2 null, a trailing 0 byte ends the buffer.
     */
    public static byte[] auther2Byte(String auther, String auther2) {
        // getBytes uses the platform default charset, and each length prefix holds only the low 8
        // bits.
        byte[] a = auther.getBytes();
        if (auther2 == null) {
            byte[] buffer = new byte[1 + a.length + 1];
            buffer[0] = (byte) a.length;
            System.arraycopy(a, 0, buffer, 1, a.length);
            buffer[buffer.length - 1] = 0;
            return buffer;
        }
        byte[] b = auther2.getBytes();
        byte[] buffer = new byte[1 + a.length + 1
                + b.length];
        buffer[0] = (byte) a.length;
        System.arraycopy(a, 0, buffer, 1, a.length);
        buffer[1 + a.length] = (byte) b.length;
        System.arraycopy(b, 0, buffer,  + 1 +a.length + 1, b.length);
        return buffer;
    }

    /**
     * @return current time byte[]
     */
    public static byte[] getCurTime() {
        long curTime = System.currentTimeMillis();
        // Shifts UTC milliseconds by the default zone's offset at that instant, including daylight
        // time, so the value sent is local seconds.
        curTime = curTime + TimeZone.getDefault().getOffset(curTime);
        curTime = curTime / 1000;
        byte buffer[] = new byte[4];
        // Writes the low 32 bits big-endian, e.g. 0x12345678 becomes {0x12, 0x34, 0x56, 0x78}.
        buffer[0] =  (byte)((curTime >> 24) & 0xff);
        buffer[1] = (byte)((curTime >> 16) & 0xff);
        buffer[2] = (byte)((curTime >> 8  & 0xff));
        buffer[3] =  (byte)(curTime  & 0xff);
        return buffer;
    }

    public static void memcpy(byte[] buffer, int dest, int value, int len) {
        byte[] tmp = new byte[4];
        // tmp holds value little-endian and only the first len bytes are copied, so len 2 writes
        // the low 16 bits and a len above 4 throws.
        tmp[3] = (byte) ((value & 0xff000000) >> 24);
        tmp[2] = (byte) ((value & 0x00ff0000) >> 16);
        tmp[1] = (byte) ((value & 0x0000ff00) >> 8);
        tmp[0] = (byte) (value & 0x000000ff);
        System.arraycopy(tmp, 0, buffer, dest, len);
    }

    public static void memcpy(byte[] buffer, int dest, short value, int len) {
        byte[] tmp = new byte[4];
        // Bytes 2 and 3 of tmp stay 0, so len 4 writes the short followed by two zero bytes.
        tmp[0] = (byte) (value & 0x000000ff);
        tmp[1] = (byte) ((value & 0x0000ff00) >> 8);
        System.arraycopy(tmp, 0, buffer, dest, len);
    }

    public static void memcpy(byte[] dest, int destPos, byte[] src,
                              int srcPos, int len) {
        // Copies forward one byte at a time; unlike System.arraycopy, an overlapping move to a
        // higher index in the same array repeats bytes.
        for (int i = 0; i < len; i++) {
            dest[destPos + i] = src[srcPos + i];
        }
    }

    public static int bytesToInt(byte[] buffer, int start) {
        int value = 0;
        // Little-endian 32-bit read; bytesToInt2 is the big-endian form.
        value = (buffer[start] & 0xff) | ((buffer[start + 1] << 8) & 0xff00)
                | ((buffer[start + 2] << 16) & 0xff0000)
                | ((buffer[start + 3] << 24) & 0xff000000);
        return value;
    }
    public static int bytesToInt2(byte[] buffer, int start) {
        int value = 0;
        value = (buffer[start+3] & 0xff) | ((buffer[start+2] << 8) & 0xff00)
                | ((buffer[start+1] << 16) & 0xff0000)
                | ((buffer[start] << 24) & 0xff000000);
        return value;
    }

    public static int bytesToShort(byte[] buffer, int start) {
        int value = 0;
        // Unsigned little-endian 16-bit read in 0 to 65535; bytesToShort2 is the big-endian form.
        value = (buffer[start] & 0xff) | ((buffer[start + 1] << 8) & 0xff00);
        return value;
    }
    public static int bytesToShort2(byte[] buffer, int start) {
        int value = 0;
        value = (buffer[start+1] & 0xff) | ((buffer[start] << 8) & 0xff00);
        return value;
    }

    public static int bytesToInt(byte[] buffer, int start, int len) {
        // Returns an unsigned value for 1 and 2 bytes, a signed int for 4, and 0 for any other
        // length such as 3.
        if (len == 1) {
            return buffer[start] & 0xff;
        } else if (len == 2) {
            return (buffer[start] & 0xff)
                    | ((buffer[start + 1] << 8) & 0xff00);
        } else if (len == 4) {
            return bytesToInt(buffer, start);
        } else {
            return 0;
        }
    }

    public static byte[] shotToBytes(int value) {
        byte[] ret = new byte[2];
        ret[0] = (byte) (value & 0xff);
        ret[1] = (byte) ((value >> 8) & 0XFF);
        return ret;
    }

    /**
     * Finds the first index whose byte is 144 and whose next byte is one of the seven packet
     * types, with little-endian bytes 8 to 11 equal to RTP_SSRC. The result is an absolute index
     * into data, or -1 if there is none.
     */
    public static int getRtpHeadPos(byte[] data, int start, int len) {
        // The upper bound keeps i + 11 inside data, since bytes i+8 to i+11 are read.
        for (int i = start, j = Math.min(start + len, data.length - 11); i < j; i++) {
            // The cast is needed because data[i] is a signed byte, so comparing it directly with
            // the int 144 would never match.
            if (data[i] != (byte) RTP_HEAD_BYTE_ONE) {
                continue;
            }
            if (((data[i + 1] == (byte) RTP_HEAD_BYTE_TWO_VIDEO)
                    ||(data[i + 1] == (byte) RTP_HEAD_BYTE_TWO_AUDIO)
                    ||(data[i + 1] == (byte) RTP_HEAD_BYTE_VIDEO_MJPEG)
                    ||(data[i + 1] == (byte) RTP_HEAD_BYTE_IMAGE_JPEG)
                    ||(data[i + 1] == (byte) RTP_HEAD_BYTE_CMD)
                    ||(data[i + 1] == (byte) RTP_HEAD_BYTE_FILE)
                    ||(data[i + 1] == (byte) RTP_HEAD_BYTE_DOWNLOAD))
                    && DataUtil.bytesToInt(data, i + 8) == RTP_SSRC) {
                return i;
            }
        }
        return -1;
    }

    public static void delData(byte[] srcData, int srcPos, int len) {
        // System.arraycopy copies overlapping ranges as if through a temporary array, so the tail
        // lands intact at index 0.
        System.arraycopy(srcData, srcPos, srcData, 0, len);
    }

    public static byte[] getData(byte[] srcData, int start, int len) {
        byte[] out = new byte[len];
        System.arraycopy(srcData, start, out, 0, len);
        return out;
    }

    public static String byteToHex(byte[] bBuf, int iLen) {
        int i;
        StringBuffer sBuffer = new StringBuffer();
        for (i = 0; i < iLen; i++) {
            // Lowercase two-digit hex, each followed by a space: {0x7E, 0x0F} gives "7e 0f ".
            String szTmp = String.format("%02x", bBuf[i] & 0xFF);
            sBuffer.append(szTmp + " ");
        }
        return sBuffer.toString();
    }
}
