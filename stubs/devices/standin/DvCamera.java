// Stands in for the DV camera (the device behind the "MD81s" Wi-Fi) on 127.0.0.1; it speaks the
// wire format documented at the top of stubs/java/com/jieli/lib/dv/control/DeviceClient.java.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A DV camera: command connection on TCP (port given), stream of the given JPEG frames (cycled)
 * over UDP to the client's port 2224 at the asked rate, 8 kHz 16-bit mono PCM (a 440 Hz tone)
 * while the mic is on, keep-alives every 5 s.
 * Run: java standin.DvCamera [-p PORT] JPEG_FILE_OR_FOLDER...   (port 3333 by default)
 */
public class DvCamera {
    public static final int STREAM_PORT = 2224;
    private static final int SLICE = 60000;
    private static final int KEEP_ALIVE = 5000;

    private final int mPort;
    private final List<byte[]> mFrames;
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());
    private final List<Session> mSessions = Collections.synchronizedList(new ArrayList<Session>());
    private final List<Thread> mThreads = Collections.synchronizedList(new ArrayList<Thread>());
    private ServerSocket mServer;
    private DatagramSocket mUdp;
    private volatile SocketAddress mHelloTarget;
    private volatile boolean isRunning;

    public DvCamera(int port, List<byte[]> frames) {
        mPort = port;
        mFrames = frames;
    }

    /** The .jpg/.jpeg files among the paths, folders read in name order. */
    public static List<byte[]> readFrames(String... paths) throws IOException {
        List<byte[]> frames = new ArrayList<>();
        for (String path : paths) {
            File file = new File(path);
            File[] files = file.isDirectory() ? file.listFiles() : new File[]{file};
            Arrays.sort(files);
            for (File f : files) {
                String name = f.getName().toLowerCase();
                if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg"))) {
                    frames.add(Files.readAllBytes(f.toPath()));
                }
            }
        }
        return frames;
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        mServer = new ServerSocket();
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress(loopback, mPort));
        mUdp = new DatagramSocket(new InetSocketAddress(loopback, mPort));
        isRunning = true;
        spawn(new Runnable() {
            public void run() {
                accept();
            }
        });
        spawn(new Runnable() {
            public void run() {
                hello();
            }
        });
    }

    public void stop() {
        isRunning = false;
        try {
            mServer.close();
        } catch (IOException ignored) {
        }
        mUdp.close();
        synchronized (mSessions) {
            for (Session s : mSessions) s.close();
        }
        List<Thread> threads;
        synchronized (mThreads) {
            threads = new ArrayList<>(mThreads);
        }
        for (Thread t : threads) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Every command line received so far. */
    public List<String> received() {
        synchronized (mReceived) {
            return new ArrayList<>(mReceived);
        }
    }

    private void spawn(Runnable r) {
        Thread t = new Thread(r, "DvCamera");
        t.setDaemon(true);
        mThreads.add(t);
        t.start();
    }

    private void accept() {
        while (isRunning) {
            try {
                final Session s = new Session(mServer.accept());
                mSessions.add(s);
                spawn(new Runnable() {
                    public void run() {
                        s.read();
                    }
                });
                spawn(new Runnable() {
                    public void run() {
                        s.pump();
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    /** A one-byte datagram on the command port makes the stream go to where it came from. */
    private void hello() {
        DatagramPacket p = new DatagramPacket(new byte[16], 16);
        while (isRunning) {
            try {
                mUdp.receive(p);
                mHelloTarget = p.getSocketAddress();
            } catch (IOException e) {
                return;
            }
        }
    }

    private class Session {
        final Socket mSocket;
        final OutputStream mOut;
        volatile boolean isStreaming, isMicOn, isClosed;
        volatile int mFps = 20;
        int mSeq, mFrame;
        double mPhase;

        Session(Socket socket) throws IOException {
            mSocket = socket;
            mOut = socket.getOutputStream();
        }

        void read() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    mReceived.add(line);
                    String[] parts = line.split(" ");
                    Map<String, String> params = new HashMap<>();
                    for (int i = 1; i < parts.length; i++) {
                        String[] kv = parts[i].split("=", 2);
                        if (kv.length == 2) params.put(kv[0], kv[1]);
                    }
                    switch (parts[0]) {
                        case "OPEN_RT_STREAM":
                            int fps = toInt(params.get("fps"), 20);
                            mFps = fps > 0 ? fps : 20;
                            isStreaming = true;
                            send("OPEN_RT_STREAM w=" + toInt(params.get("w"), 640) + " h="
                                    + toInt(params.get("h"), 480) + " format=0");
                            break;
                        case "CLOSE_RT_STREAM":
                            isStreaming = false;
                            send(line);
                            break;
                        case "VIDEO_MIC":
                            isMicOn = "1".equals(params.get("on"));
                            send(line);
                            break;
                        default:
                            send(line);
                    }
                }
            } catch (IOException ignored) {
            }
            close();
        }

        /** Frames at the asked rate while streaming, audio while the mic is on, keep-alives. */
        void pump() {
            long lastAlive = System.currentTimeMillis();
            try {
                while (!isClosed && isRunning) {
                    Thread.sleep(isStreaming ? 1000 / mFps : 50);
                    if (isStreaming && !mFrames.isEmpty()) {
                        sendFrame(1, mFrames.get(mFrame++ % mFrames.size()));
                        if (isMicOn) sendFrame(2, tone(8000 / mFps));
                    }
                    if (System.currentTimeMillis() - lastAlive >= KEEP_ALIVE) {
                        lastAlive = System.currentTimeMillis();
                        send("CTP_KEEP_ALIVE");
                    }
                }
            } catch (InterruptedException | IOException e) {
                close();
            }
        }

        private byte[] tone(int samples) {
            ByteBuffer b = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < samples; i++) {
                b.putShort((short) (8000 * Math.sin(mPhase)));
                mPhase += 2 * Math.PI * 440 / 8000;
            }
            return b.array();
        }

        private void sendFrame(int type, byte[] data) throws IOException {
            SocketAddress target = mHelloTarget != null ? mHelloTarget
                    : new InetSocketAddress(mSocket.getInetAddress(), STREAM_PORT);
            int count = Math.max(1, (data.length + SLICE - 1) / SLICE);
            int seq = mSeq++;
            for (int i = 0; i < count; i++) {
                int off = i * SLICE, len = Math.min(SLICE, data.length - off);
                ByteBuffer b = ByteBuffer.allocate(18 + len);
                b.put((byte) type).put((byte) mFps).putInt(seq).putShort((short) i).putShort((short) count)
                        .putLong(System.currentTimeMillis()).put(data, off, len);
                mUdp.send(new DatagramPacket(b.array(), b.position(), target));
            }
        }

        synchronized void send(String line) throws IOException {
            mOut.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            mOut.flush();
        }

        void close() {
            isClosed = true;
            isStreaming = false;
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 3333;
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("-p".equals(args[i]) && i + 1 < args.length) port = Integer.parseInt(args[++i]);
            else paths.add(args[i]);
        }
        List<byte[]> frames = readFrames(paths.toArray(new String[0]));
        if (frames.isEmpty()) {
            System.err.println("usage: java standin.DvCamera [-p PORT] JPEG_FILE_OR_FOLDER...");
            System.exit(2);
        }
        DvCamera camera = new DvCamera(port, frames);
        camera.start();
        System.out.println("DV camera on 127.0.0.1:" + port + " (TCP commands), " + frames.size() + " frames");
        Thread.currentThread().join();
    }
}
