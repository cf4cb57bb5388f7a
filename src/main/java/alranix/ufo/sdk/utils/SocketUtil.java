/*
 * Shared network constants: one host, three ports, and a 32 KiB (0x8000-byte) UDP receive size.
 */
package alranix.ufo.sdk.utils;

public final class SocketUtil {

    public static final String HOST = "203.0.113.1";
    public static final int CTRL_PORT = 8898;
    public static final int VIDEO_PORT = 8989;
    public static final int TCP_PORT = 6320;
    public static final int UDP_RECV_PACKET_SIZE = 0x8000;
}
