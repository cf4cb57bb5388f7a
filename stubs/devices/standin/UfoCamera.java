/*
 * Runs an imitation of a network camera on the loopback address, built for tests that read its
 * public counters. start binds two TCP servers and three UDP sockets, then starts threads that
 * accept connections and receive datagrams. Each TCP connection, or each P2P connection whose
 * first bytes name the right DID, becomes a Session: one thread reads command frames and answers
 * through send, while a pump thread streams video, audio and playback at timed intervals once a
 * login and the matching command have opened them. The UDP video thread records the last one-byte
 * hello, and video goes to that address only when the hello is newer than the session. stop closes
 * every socket, ends the sessions and joins the listener threads.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the UFO camera that the SDK (alranix.ufo.sdk) talks to, on 127.0.0.1, written
 * from the protocol the SDK's code shows. Plain Java, no Android.
 *
 * - TCP 6320: 0x7E command frames in (0x7E, code, length, payload, check, 0x0D; the check makes
 *   the bytes from the code to the check add up to 0x55), and 804-byte talk packets (0x0F 0x13,
 *   then a big-endian length of 800 and the samples). Out: packets behind a 22-byte header:
 *   0x90, type (100 command, 101 MJPEG, 0 audio, 26 alarm picture), sequence (2, big-endian),
 *   timestamp (4, big-endian), SSRC 0 (4), slice bits 0x1C in byte 12 with start 0x80 / end 0x40
 *   in byte 13, resolution 1..6 in byte 14, payload length (2, little-endian) at 20. A reply is
 *   the request's code with the top bit set and the payload [0, state, error, flags]: login 4
 *   (or 1 and the connection ends), video/audio/talk/playback 2 open and 0 closed, TF record 1/0,
 *   flip and mirror their new setting, any other command the value it was sent; keep-alive is
 *   answered with 0x0F17, a logout (0x0F10 with 1) ends the connection.
 * - UDP 8989: after the client's one-byte packet, the live video of the TCP session that began
 *   before it goes there, one slice a datagram; without one it goes over the TCP connection.
 * - UDP 8899: answers the LAN search 0x0F16. UDP 8898: counts the aircraft control datagrams.
 * - TCP 6330 (P2P): the P2P replacement's framing (see com.p2p.pppp_api.PPPP_APIs); the client
 *   sends the DID, then commands on channel 2 and reads packets on channel 1, each behind an
 *   8-byte header (0xFE, length 2 little-endian, 0x10 0x20 0x30, check, 0xFD).
 *
 * Run: java standin.UfoCamera [-uid U] [-alias A] [-user U] [-pwd P] [-fps N] [-wav F.wav]
 *      [-alarm F.jpg] frame.jpg...   (frames are cycled; -alarm pushes F.jpg 2 s after a login)
 */
public class UfoCamera {
    public static final int CMD_PORT = 6320;
    public static final int VIDEO_PORT = 8989;
    public static final int SEARCH_PORT = 8899;
    public static final int FLY_PORT = 8898;
    public static final int P2P_PORT = 6330;

    static final int T_AUDIO = 0, T_IMAGE = 26, T_CMD = 100, T_MJPEG = 101;
    static final int SLICE = 1400;
    static final int AUDIO_RATE = 16000; // the rate the app plays the camera's audio at
    static final int[][] RESOLUTIONS = {{320, 240}, {640, 480}, {1280, 720}, {720, 480}, {1920, 1080}, {640, 360}};

    // what the tests read
    public final AtomicInteger searches = new AtomicInteger();
    public final AtomicInteger logins = new AtomicInteger();
    public final AtomicInteger failedLogins = new AtomicInteger();
    public final AtomicInteger p2pSessions = new AtomicInteger();
    public final AtomicInteger udpPackets = new AtomicInteger();
    public final AtomicInteger tcpVideoPackets = new AtomicInteger();
    public final AtomicInteger audioPackets = new AtomicInteger();
    public final AtomicInteger playbackPackets = new AtomicInteger();
    public final AtomicInteger talkPackets = new AtomicInteger();
    public final AtomicInteger flyDatagrams = new AtomicInteger();
    public final AtomicInteger badFrames = new AtomicInteger();
    private final Map<Integer, AtomicInteger> mCommands = new ConcurrentHashMap<Integer, AtomicInteger>();

    private String mUid = "UFO-STANDIN-01";
    private String mAlias = "MD81";
    private String mUser = "camuser";
    private String mPwd = "PASSWORD_PLACEHOLDER";
    private int mFps = 10;
    private final List<byte[]> mFrames;
    private short[] mPcm;
    private byte[] mAlarmOnLogin;

    private final InetAddress mLoopback = InetAddress.getLoopbackAddress();
    private ServerSocket mCmdServer, mP2PServer;
    private DatagramSocket mVideoSocket, mSearchSocket, mFlySocket;
    private final List<Thread> mThreads = new ArrayList<Thread>();
    private final List<Session> mSessions = new CopyOnWriteArrayList<Session>();
    private volatile boolean mRunning;
    private volatile SocketAddress mHelloAddr;
    private volatile long mHelloTime;

    public UfoCamera(List<byte[]> jpegFrames) {
        if (jpegFrames.isEmpty()) throw new IllegalArgumentException("no JPEG frames");
        mFrames = new ArrayList<byte[]>(jpegFrames);
        mPcm = new short[AUDIO_RATE];
        for (int i = 0; i < mPcm.length; i++) {
            mPcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / (double) AUDIO_RATE));
        }
    }

    public UfoCamera uid(String uid) { mUid = uid; return this; }
    public UfoCamera alias(String alias) { mAlias = alias; return this; }
    public UfoCamera account(String user, String pwd) { mUser = user; mPwd = pwd; return this; }
    public UfoCamera fps(int fps) { mFps = Math.max(1, fps); return this; }

    /** How many command frames with this code arrived (with a good check byte). */
    public int commands(int code) {
        AtomicInteger n = mCommands.get(code & 0xFFFF);
        return n == null ? 0 : n.get();
    }

    public synchronized void start() throws IOException {
        try {
            mCmdServer = server(CMD_PORT);
            mP2PServer = server(P2P_PORT);
            mVideoSocket = new DatagramSocket(new InetSocketAddress(mLoopback, VIDEO_PORT));
            mSearchSocket = new DatagramSocket(new InetSocketAddress(mLoopback, SEARCH_PORT));
            mFlySocket = new DatagramSocket(new InetSocketAddress(mLoopback, FLY_PORT));
        } catch (IOException e) {
            stop();
            throw e;
        }
        mRunning = true;
        thread("accept tcp", new Runnable() { public void run() { accept(mCmdServer, false); } });
        thread("accept p2p", new Runnable() { public void run() { accept(mP2PServer, true); } });
        thread("udp video", new Runnable() { public void run() { udpVideo(); } });
        thread("udp search", new Runnable() { public void run() { udpSearch(); } });
        thread("udp fly", new Runnable() { public void run() { udpFly(); } });
    }

    public synchronized void stop() {
        mRunning = false;
        close(mCmdServer);
        close(mP2PServer);
        for (DatagramSocket s : new DatagramSocket[]{mVideoSocket, mSearchSocket, mFlySocket}) {
            if (s != null) s.close();
        }
        dropClients();
        for (Thread t : mThreads) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mThreads.clear();
    }

    /** Ends every client connection the way a device going away does (FIN, not a reset). */
    public void dropClients() {
        for (Session s : mSessions) s.end();
    }

    /** Pushes an alarm picture to every logged-in client: 0x8F50 with name and size, then chunks. */
    public void pushAlarmImage(byte[] jpeg) {
        for (Session s : mSessions) {
            if (s.mLoggedIn) s.pushAlarm(jpeg);
        }
    }

    // ---- sockets ----

    private ServerSocket server(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(mLoopback, port));
        return s;
    }

    private void thread(String name, Runnable r) {
        Thread t = new Thread(r, "UfoCamera " + name);
        t.setDaemon(true);
        mThreads.add(t);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
        }
    }

    private void accept(ServerSocket server, boolean p2p) {
        while (mRunning) {
            try {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                final Session s = new Session(socket, p2p);
                mSessions.add(s);
                Thread t = new Thread(s, "UfoCamera client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void udpVideo() {
        DatagramPacket p = new DatagramPacket(new byte[64], 64);
        while (mRunning) {
            try {
                mVideoSocket.receive(p);
            } catch (IOException e) {
                return;
            }
            if (p.getLength() == 1) {
                mHelloAddr = p.getSocketAddress();
                mHelloTime = System.currentTimeMillis();
            }
        }
    }

    private void udpSearch() {
        DatagramPacket p = new DatagramPacket(new byte[256], 256);
        while (mRunning) {
            try {
                mSearchSocket.receive(p);
                byte[] d = java.util.Arrays.copyOf(p.getData(), p.getLength());
                if (d.length < 6 || d[0] != 0x7E || (((d[1] & 0xFF) << 8) | (d[2] & 0xFF)) != 0x0F16 || !checkOk(d)) {
                    badFrames.incrementAndGet();
                    continue;
                }
                searches.incrementAndGet();
                byte[] reply = frame(0x8F16, searchReply());
                mSearchSocket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (!mRunning) return;
            }
        }
    }

    /** 1, uid, alias, login host, login id (each behind a length byte), IP, 25 bytes, port, uid. */
    private byte[] searchReply() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);
        lengthPrefixed(b, mUid);
        lengthPrefixed(b, mAlias);
        lengthPrefixed(b, "");
        lengthPrefixed(b, "");
        byte[] ip = mLoopback.getAddress();
        b.write(ip, 0, 4);
        b.write(new byte[]{(byte) 255, 0, 0, 0}, 0, 4);     // netmask
        b.write(0);                                        // DHCP off
        b.write(ip, 0, 4);                                 // gateway
        b.write(ip, 0, 4);                                 // DNS 1
        b.write(ip, 0, 4);                                 // DNS 2
        b.write(new byte[8], 0, 8);
        b.write(CMD_PORT >> 8);
        b.write(CMD_PORT & 0xFF);
        lengthPrefixed(b, mUid);                           // the second uid of longer replies
        return b.toByteArray();
    }

    private static void lengthPrefixed(ByteArrayOutputStream b, String s) {
        byte[] v = s.getBytes();
        b.write(v.length);
        b.write(v, 0, v.length);
    }

    private void udpFly() {
        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        while (mRunning) {
            try {
                mFlySocket.receive(p);
                flyDatagrams.incrementAndGet();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---- the protocol's pieces ----

    static boolean checkOk(byte[] f) {
        int sum = 0;
        for (int i = 1; i < f.length - 1; i++) sum += f[i];
        return (sum & 0xFF) == 0x55 && f[f.length - 1] == 0x0D;
    }

    static byte[] frame(int code, byte[] payload) {
        byte[] f = new byte[payload.length + 6];
        f[0] = 0x7E;
        f[1] = (byte) (code >> 8);
        f[2] = (byte) code;
        f[3] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 4, payload.length);
        int sum = 0;
        for (int i = 1; i < f.length - 2; i++) sum += f[i];
        f[f.length - 2] = (byte) (0x55 - sum);
        f[f.length - 1] = 0x0D;
        return f;
    }

    static byte[] packet(int type, int seq, int time, int slice, int resolution, byte[] d, int off, int len) {
        byte[] p = new byte[22 + len];
        p[0] = (byte) 0x90;
        p[1] = (byte) type;
        p[2] = (byte) (seq >> 8);
        p[3] = (byte) seq;
        for (int i = 0; i < 4; i++) p[4 + i] = (byte) (time >> (24 - 8 * i));
        if (slice >= 0) {
            p[12] = 0x1C;
            p[13] = (byte) slice;
        }
        p[14] = (byte) resolution;
        p[20] = (byte) len;
        p[21] = (byte) (len >> 8);
        System.arraycopy(d, off, p, 22, len);
        return p;
    }

    /** The table index (1..6) of the JPEG's size, from its SOF segment; 1 when none fits. */
    static int resolutionOf(byte[] jpeg) {
        for (int i = 2; i + 9 < jpeg.length; ) {
            if ((jpeg[i] & 0xFF) != 0xFF) break;
            int m = jpeg[i + 1] & 0xFF;
            if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
                int h = ((jpeg[i + 5] & 0xFF) << 8) | (jpeg[i + 6] & 0xFF);
                int w = ((jpeg[i + 7] & 0xFF) << 8) | (jpeg[i + 8] & 0xFF);
                for (int r = 0; r < RESOLUTIONS.length; r++) {
                    if (RESOLUTIONS[r][0] == w && RESOLUTIONS[r][1] == h) return r + 1;
                }
                return 1;
            }
            i += 2 + (((jpeg[i + 2] & 0xFF) << 8) | (jpeg[i + 3] & 0xFF));
        }
        return 1;
    }

    private static final int[] STEPS = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34,
            37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253,
            279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411,
            1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
            7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623,
            27086, 29794, 32767};
    private static final int[] INDEX_STEP = {-1, -1, -1, -1, 2, 4, 6, 8};

    /** IMA ADPCM, 4 bits a sample, low nibble first; state = {predicted sample, step index}. */
    static byte[] adpcmEncode(short[] pcm, int off, int count, int[] state) {
        byte[] out = new byte[count / 2];
        for (int i = 0; i < count; i++) {
            int step = STEPS[state[1]];
            int diff = pcm[off + i] - state[0];
            int code = 0;
            if (diff < 0) {
                code = 8;
                diff = -diff;
            }
            int delta = step >> 3;
            if (diff >= step) { code |= 4; diff -= step; delta += step; }
            step >>= 1;
            if (diff >= step) { code |= 2; diff -= step; delta += step; }
            step >>= 1;
            if (diff >= step) { code |= 1; delta += step; }
            state[0] += (code & 8) != 0 ? -delta : delta;
            state[0] = Math.max(-32768, Math.min(32767, state[0]));
            state[1] = Math.max(0, Math.min(88, state[1] + INDEX_STEP[code & 7]));
            out[i / 2] |= (i & 1) == 0 ? code : code << 4;
        }
        return out;
    }

    // ---- one client, over TCP 6320 or over the P2P port ----

    final class Session implements Runnable {
        final Socket mSocket;
        final boolean mP2P;
        final long mStart = System.currentTimeMillis();
        OutputStream mOut;
        volatile boolean mLoggedIn, mVideo, mAudio, mTalk, mPlayback, mEnded;
        volatile long mVideoOpened;
        int mSeq, mFrame, mPcmPos;
        int[] mAdpcm = new int[2];
        int mTfRecord, mFlip, mMirror;

        Session(Socket socket, boolean p2p) {
            mSocket = socket;
            mP2P = p2p;
        }

        public void run() {
            try {
                InputStream in = new BufferedInputStream(mSocket.getInputStream());
                mOut = mSocket.getOutputStream();
                if (mP2P) {
                    DataInputStream d = new DataInputStream(in);
                    byte[] did = new byte[d.readUnsignedByte()];
                    d.readFully(did);
                    boolean known = new String(did, "US-ASCII").equals(mUid);
                    mOut.write(known ? 0 : 1);
                    mOut.flush();
                    if (!known) {
                        end();
                        return;
                    }
                    p2pSessions.incrementAndGet();
                    in = new ChannelCommands(d);
                }
                Thread pump = new Thread(new Runnable() { public void run() { pump(); } }, "UfoCamera stream");
                pump.setDaemon(true);
                pump.start();
                readCommands(new DataInputStream(in));
            } catch (IOException e) {
                // the client went away
            } finally {
                end();
            }
        }

        void end() {
            if (mEnded) return;
            mEnded = true;
            mSessions.remove(this);
            try {
                mSocket.shutdownOutput();
            } catch (IOException e) {
            }
            close(mSocket);
        }

        private void readCommands(DataInputStream in) throws IOException {
            while (!mEnded) {
                int b = in.readUnsignedByte();
                if (b == 0x7E) {
                    int code = in.readUnsignedShort();
                    byte[] f = new byte[in.readUnsignedByte() + 6];
                    f[0] = 0x7E;
                    f[1] = (byte) (code >> 8);
                    f[2] = (byte) code;
                    f[3] = (byte) (f.length - 6);
                    in.readFully(f, 4, f.length - 4);
                    if (!checkOk(f)) {
                        badFrames.incrementAndGet();
                        continue;
                    }
                    byte[] payload = java.util.Arrays.copyOfRange(f, 4, f.length - 2);
                    mCommands.computeIfAbsent(code, k -> new AtomicInteger()).incrementAndGet();
                    handle(code, payload);
                } else if (b == 0x0F && in.readUnsignedByte() == 0x13) {
                    byte[] samples = new byte[in.readUnsignedShort()];
                    in.readFully(samples);
                    if (samples.length != 800) badFrames.incrementAndGet();
                    else if (mTalk) talkPackets.incrementAndGet();
                } else {
                    badFrames.incrementAndGet();
                }
            }
        }

        private void handle(int code, byte[] p) throws IOException {
            int arg = p.length > 0 ? p[0] : 0;
            if (code == 0x0F10) {
                if (arg == 1) { // logout
                    end();
                    return;
                }
                String[] account = account(p);
                boolean ok = account != null && account[0].equals(mUser) && account[1].equals(mPwd);
                (ok ? logins : failedLogins).incrementAndGet();
                reply(0x8F10, ok ? 4 : 1, ok ? 0 : 1, 0x01);
                if (!ok) {
                    end();
                    return;
                }
                mLoggedIn = true;
                return;
            }
            if (!mLoggedIn) return;
            switch (code) {
                case 0x0F11:
                    mVideoOpened = System.currentTimeMillis();
                    mVideo = arg == 0;
                    if (mVideo) mSeq = 0; // a new stream: UDPVideoHandle takes 0 as its start
                    reply(0x8F11, mVideo ? 2 : 0, 0, 0);
                    break;
                case 0x0F12:
                    mAudio = arg == 0;
                    reply(0x8F12, mAudio ? 2 : 0, 0, 0);
                    break;
                case 0x0F13:
                    mTalk = arg == 0;
                    reply(0x8F13, mTalk ? 2 : 0, 0, 0);
                    break;
                case 0x0F17:
                    send(packet(T_CMD, 0, 0, -1, 0, frame(0x0F17, new byte[4]), 0, 10));
                    break;
                case 0x0F14:
                    mTfRecord = arg == 0 ? 1 : 0;
                    reply(0x8F14, mTfRecord, 0, 0);
                    break;
                case 0x0F15:
                    reply(0x8F15, 1, 0, 0);
                    break;
                case 0x0F46:
                    mPlayback = arg == 0 && p.length > 1 && p[1] != 0;
                    reply(0x8F46, mPlayback ? 2 : 0, arg == 0 && !mPlayback ? 1 : 0, 0);
                    break;
                case 0x0F22:
                    mFlip ^= 1;
                    reply(0x8F22, mFlip, 0, 0);
                    break;
                case 0x0F23:
                    mMirror ^= 1;
                    reply(0x8F23, mMirror, 0, 0);
                    break;
                default:
                    reply(code | 0x8000, arg, 0, 0);
                    break;
            }
        }

        /** payload: 0, user length, user, password length, password */
        private String[] account(byte[] p) {
            if (p.length < 2 || 2 + p[1] >= p.length || p[1] < 0) return null;
            int pl = p[2 + p[1]];
            if (pl < 0 || 3 + p[1] + pl > p.length) return null;
            return new String[]{new String(p, 2, p[1]), new String(p, 3 + p[1], pl)};
        }

        private void reply(int code, int state, int error, int flags) throws IOException {
            byte[] f = frame(code, new byte[]{0, (byte) state, (byte) error, (byte) flags});
            send(packet(T_CMD, 0, 0, -1, 0, f, 0, f.length));
        }

        /** To the client's connection; over P2P behind PPPSocket's 8-byte header on channel 1. */
        synchronized void send(byte[] packet) throws IOException {
            if (mP2P) {
                byte[] h = new byte[8 + packet.length];
                h[0] = (byte) 0xFE;
                h[1] = (byte) packet.length;
                h[2] = (byte) (packet.length >> 8);
                h[3] = 0x10;
                h[4] = 0x20;
                h[5] = 0x30;
                h[6] = (byte) (85 - (h[1] + h[2] + h[3] + h[4] + h[5]));
                h[7] = (byte) 0xFD;
                System.arraycopy(packet, 0, h, 8, packet.length);
                byte[] c = new byte[5];
                c[0] = 1;
                c[1] = (byte) (h.length >> 24);
                c[2] = (byte) (h.length >> 16);
                c[3] = (byte) (h.length >> 8);
                c[4] = (byte) h.length;
                mOut.write(c);
                mOut.write(h);
            } else {
                mOut.write(packet);
            }
            mOut.flush();
        }

        void pushAlarm(byte[] jpeg) {
            try {
                String name = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
                byte[] p = new byte[26];
                System.arraycopy(name.getBytes(), 0, p, 2, 18);
                for (int i = 0; i < 4; i++) p[22 + i] = (byte) (jpeg.length >> (24 - 8 * i));
                byte[] f = frame(0x8F50, p);
                send(packet(T_CMD, 0, 0, -1, 0, f, 0, f.length));
                for (int off = 0; off < jpeg.length; off += SLICE) {
                    send(packet(T_IMAGE, 0, 0, -1, 0, jpeg, off, Math.min(SLICE, jpeg.length - off)));
                }
            } catch (IOException e) {
                end();
            }
        }

        /** Sends the streams that are open: live video, audio, TF playback, a pending alarm. */
        private void pump() {
            long nextVideo = 0, nextAudio = 0, nextPlay = 0;
            long loginAt = 0;
            try {
                while (!mEnded && mRunning) {
                    long now = System.currentTimeMillis();
                    if (mAlarmOnLogin != null && mLoggedIn && loginAt == 0) loginAt = now;
                    if (loginAt > 0 && now - loginAt >= 2000) {
                        pushAlarm(mAlarmOnLogin);
                        loginAt = -1;
                    }
                    if ((mVideo || mPlayback) && now >= nextVideo) {
                        if (video(now, mPlayback)) nextVideo = now + 1000 / mFps;
                    }
                    if (mAudio && now >= nextAudio) {
                        int[] st = mAdpcm;
                        byte[] a = adpcmEncode(pcm(512), 0, 512, st);
                        send(packet(T_AUDIO, 0, (int) now, -1, 0, a, 0, a.length));
                        audioPackets.incrementAndGet();
                        nextAudio = now + 512 * 1000 / AUDIO_RATE;
                    }
                    if (mPlayback && now >= nextPlay) {
                        short[] s = pcm(512);
                        byte[] b = new byte[1024];
                        for (int i = 0; i < 512; i++) {
                            b[2 * i] = (byte) s[i];
                            b[2 * i + 1] = (byte) (s[i] >> 8);
                        }
                        send(packet(T_AUDIO, 0, (int) now, -1, 0, b, 0, b.length));
                        playbackPackets.incrementAndGet();
                        nextPlay = now + 512 * 1000 / AUDIO_RATE;
                    }
                    Thread.sleep(5);
                }
            } catch (IOException e) {
                end();
            } catch (InterruptedException e) {
                end();
            }
        }

        private short[] pcm(int n) {
            short[] s = new short[n];
            for (int i = 0; i < n; i++) {
                s[i] = mPcm[mPcmPos];
                mPcmPos = (mPcmPos + 1) % mPcm.length;
            }
            return s;
        }

        /** One frame, sliced; false while waiting for a UDP client's first packet. */
        private boolean video(long now, boolean playback) throws IOException {
            SocketAddress peer = null;
            if (!mP2P && !playback && mHelloAddr != null && mHelloTime >= mStart) peer = mHelloAddr;
            if (peer == null && !mP2P && !playback && now - mVideoOpened < 500) return false;
            byte[] jpeg = mFrames.get(mFrame++ % mFrames.size());
            int res = resolutionOf(jpeg);
            for (int off = 0; off < jpeg.length; off += SLICE) {
                int len = Math.min(SLICE, jpeg.length - off);
                int slice = jpeg.length <= SLICE ? -1
                        : off == 0 ? 0x80 : off + len == jpeg.length ? 0x40 : 0;
                byte[] p = packet(T_MJPEG, mSeq, (int) now, slice, res, jpeg, off, len);
                mSeq = (mSeq + 1) & 0xFFFF;
                if (peer != null) {
                    mVideoSocket.send(new DatagramPacket(p, p.length, peer));
                    udpPackets.incrementAndGet();
                } else {
                    send(p);
                    if (playback) playbackPackets.incrementAndGet();
                    else tcpVideoPackets.incrementAndGet();
                }
            }
            return true;
        }
    }

    /** The command bytes of a P2P client: channel 2's frames, each behind the 8-byte header. */
    final class ChannelCommands extends InputStream {
        final DataInputStream mIn;
        byte[] mBuf = new byte[0];
        int mPos;

        ChannelCommands(DataInputStream in) {
            mIn = in;
        }

        @Override
        public int read() throws IOException {
            while (mPos >= mBuf.length) {
                int channel = mIn.read();
                if (channel < 0) return -1;
                byte[] c = new byte[mIn.readInt()];
                mIn.readFully(c);
                if (channel != 2) continue;
                int sum = 0;
                for (int i = 1; i < 7 && i < c.length; i++) sum += c[i];
                int len = c.length < 8 ? -1 : (c[1] & 0xFF) | ((c[2] & 0xFF) << 8);
                if (c.length < 8 || (c[0] & 0xFF) != 0xFE || (c[7] & 0xFF) != 0xFD || (sum & 0xFF) != 85
                        || 8 + len > c.length) {
                    badFrames.incrementAndGet();
                    continue;
                }
                mBuf = java.util.Arrays.copyOfRange(c, 8, 8 + len);
                mPos = 0;
            }
            return mBuf[mPos++] & 0xFF;
        }
    }

    // ---- command line ----

    public static void main(String[] args) throws Exception {
        List<byte[]> frames = new ArrayList<byte[]>();
        String uid = null, alias = null, user = null, pwd = null, wav = null, alarm = null;
        int fps = 10;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.startsWith("-") && i + 1 < args.length) {
                String v = args[++i];
                if (a.equals("-uid")) uid = v;
                else if (a.equals("-alias")) alias = v;
                else if (a.equals("-user")) user = v;
                else if (a.equals("-pwd")) pwd = v;
                else if (a.equals("-fps")) fps = Integer.parseInt(v);
                else if (a.equals("-wav")) wav = v;
                else if (a.equals("-alarm")) alarm = v;
                else throw new IllegalArgumentException("unknown option " + a);
            } else {
                frames.add(Files.readAllBytes(new File(a).toPath()));
            }
        }
        if (frames.isEmpty()) {
            System.err.println("usage: UfoCamera [-uid U] [-alias A] [-user U] [-pwd P] [-fps N]"
                    + " [-wav F.wav] [-alarm F.jpg] frame.jpg...");
            System.exit(2);
        }
        final UfoCamera cam = new UfoCamera(frames).fps(fps);
        if (uid != null) cam.uid(uid);
        if (alias != null) cam.alias(alias);
        if (user != null || pwd != null) cam.account(user != null ? user : cam.mUser, pwd != null ? pwd : cam.mPwd);
        if (wav != null) cam.mPcm = wavSamples(Files.readAllBytes(new File(wav).toPath()));
        if (alarm != null) cam.mAlarmOnLogin = Files.readAllBytes(new File(alarm).toPath());
        cam.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() { cam.stop(); }
        });
        System.out.println("UFO camera " + cam.mUid + " on 127.0.0.1: TCP " + CMD_PORT + ", P2P " + P2P_PORT
                + ", UDP video " + VIDEO_PORT + ", search " + SEARCH_PORT + ", fly " + FLY_PORT);
        while (true) {
            Thread.sleep(10000);
            System.out.println("logins " + cam.logins + ", video packets udp " + cam.udpPackets + " tcp "
                    + cam.tcpVideoPackets + ", audio " + cam.audioPackets + ", talk " + cam.talkPackets
                    + ", fly " + cam.flyDatagrams + ", bad frames " + cam.badFrames);
        }
    }

    /** The 16-bit samples of a PCM WAV file (its first channel). */
    static short[] wavSamples(byte[] w) throws IOException {
        int channels = 1;
        for (int i = 12; i + 8 <= w.length; ) {
            int size = (w[i + 4] & 0xFF) | (w[i + 5] & 0xFF) << 8 | (w[i + 6] & 0xFF) << 16 | (w[i + 7] & 0xFF) << 24;
            String id = new String(w, i, 4, "US-ASCII");
            if (id.equals("fmt ")) {
                channels = Math.max(1, w[i + 10] & 0xFF);
            } else if (id.equals("data")) {
                int n = Math.min(size, w.length - i - 8) / (2 * channels);
                if (n == 0) break;
                short[] s = new short[n];
                for (int k = 0; k < n; k++) {
                    int o = i + 8 + 2 * channels * k;
                    s[k] = (short) ((w[o] & 0xFF) | (w[o + 1] << 8));
                }
                return s;
            }
            i += 8 + size + (size & 1);
        }
        throw new EOFException("no PCM samples in the WAV file");
    }
}
