// Stands in for the DV control library's RealtimeStream (com.jieli.lib.dv.control), which can't be had.
package com.jieli.lib.dv.control.player;

import android.util.Log;

import com.jieli.lib.dv.control.utils.ClientContext;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the device's real-time stream over UDP (datagram format: see DeviceClient) and hands
 * each complete frame to the listeners on its receiver thread. Mode 1 binds the given local port;
 * mode 0 sends a one-byte hello to the device's port and receives what comes back.
 */
public class RealtimeStream {
    private static final String TAG = "RealtimeStream";
    static final int FRAME_JPEG = 1;
    static final int FRAME_PCM = 2;
    static final int STATE_FLOWING = 2;
    static final int STATE_STOPPED = 3;
    private static final int HEADER = 18;
    private static final int POLL = 250;

    private final int mMode;
    private final List<OnRealTimeListener> mListeners = new CopyOnWriteArrayList<>();
    private DatagramSocket mSocket;
    private Thread mThread;
    private volatile boolean isReceiving;
    private volatile int mSoTimeout;
    private volatile boolean isDeviceTimestamp;
    private int mConfigA, mConfigB;
    private int mWidth, mHeight;

    public RealtimeStream(int mode) {
        mMode = mode;
    }

    /** Mode 1: binds the local port and starts receiving. */
    public boolean create(int port) {
        try {
            return start(new DatagramSocket(port));
        } catch (IOException e) {
            dispatchError(1, "bind " + port + ": " + e.getMessage());
            return false;
        }
    }

    /** Mode 0: says hello to the device's port and starts receiving its answer. */
    public boolean create(int port, String address) {
        try {
            DatagramSocket socket = new DatagramSocket();
            socket.connect(new InetSocketAddress(address, port));
            socket.send(new DatagramPacket(new byte[]{1}, 1));
            return start(socket);
        } catch (IOException e) {
            dispatchError(1, address + ":" + port + ": " + e.getMessage());
            return false;
        }
    }

    private synchronized boolean start(final DatagramSocket socket) throws IOException {
        Log.i(TAG, "mode " + mMode + " receiving on " + socket.getLocalPort());
        socket.setReceiveBufferSize(1 << 20);
        socket.setSoTimeout(POLL);
        mSocket = socket;
        isReceiving = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(socket);
            }
        }, TAG);
        mThread.start();
        return true;
    }

    private void receive(DatagramSocket socket) {
        byte[] buf = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        byte[][] slices = null;
        int seq = -1, got = 0;
        boolean flowing = false;
        long last = System.currentTimeMillis();
        while (isReceiving) {
            try {
                packet.setLength(buf.length);
                socket.receive(packet);
            } catch (InterruptedIOException e) {
                if (flowing && mSoTimeout > 0 && System.currentTimeMillis() - last > mSoTimeout) {
                    flowing = false;
                    dispatchState(STATE_STOPPED);
                }
                continue;
            } catch (IOException e) {
                if (isReceiving) dispatchError(2, e.getMessage());
                break;
            }
            if (packet.getLength() < HEADER) continue;
            ByteBuffer b = ByteBuffer.wrap(buf, 0, packet.getLength());
            int type = b.get();
            int rate = b.get() & 0xFF;
            int s = b.getInt();
            int index = b.getShort() & 0xFFFF;
            int count = b.getShort() & 0xFFFF;
            long timestamp = b.getLong();
            if (count == 0 || index >= count) continue;
            if (s != seq || slices == null || slices.length != count) {
                seq = s;
                slices = new byte[count][];
                got = 0;
            }
            if (slices[index] != null) continue;
            slices[index] = new byte[b.remaining()];
            b.get(slices[index]);
            if (++got < count) continue;
            int size = 0;
            for (byte[] slice : slices) size += slice.length;
            byte[] frame = new byte[size];
            size = 0;
            for (byte[] slice : slices) {
                System.arraycopy(slice, 0, frame, size, slice.length);
                size += slice.length;
            }
            slices = null;
            last = System.currentTimeMillis();
            if (!flowing) {
                flowing = true;
                dispatchState(STATE_FLOWING);
            }
            long pts = isDeviceTimestamp ? timestamp : last;
            for (OnRealTimeListener listener : mListeners) {
                if (type == FRAME_JPEG) {
                    listener.onVideo(type, rate, frame, pts, timestamp);
                } else if (type == FRAME_PCM) {
                    listener.onAudio(type, rate, frame, pts, timestamp);
                }
            }
        }
        isReceiving = false;
        socket.close();
    }

    private void dispatchState(final int state) {
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                for (OnRealTimeListener listener : mListeners) {
                    listener.onStateChanged(state);
                }
            }
        });
    }

    private void dispatchError(final int code, final String message) {
        Log.e(TAG, "error " + code + ": " + message);
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                for (OnRealTimeListener listener : mListeners) {
                    listener.onError(code, message);
                }
            }
        });
    }

    /** Milliseconds without a frame after which the listeners hear that frames stopped. */
    public void setSoTimeout(int timeout) {
        mSoTimeout = timeout;
    }

    /** pts is the device's timestamp when set, else the time the frame came. */
    public void useDeviceTimestamp(boolean use) {
        isDeviceTimestamp = use;
    }

    /** Two tuning values of the vendor's stream; this replacement keeps them and needs neither. */
    public void configure(int a, int b) {
        mConfigA = a;
        mConfigB = b;
    }

    /** The size the device reported; the frames (JPEG) carry their own. */
    public void setResolution(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public boolean isReceiving() {
        return isReceiving;
    }

    /** Stops receiving; when it returns, no listener is being called any more. */
    public void close() {
        Thread thread;
        synchronized (this) {
            isReceiving = false;
            thread = mThread;
            mThread = null;
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void release() {
        close();
        mListeners.clear();
    }

    public void registerStreamListener(OnRealTimeListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterStreamListener(OnRealTimeListener listener) {
        mListeners.remove(listener);
    }
}
