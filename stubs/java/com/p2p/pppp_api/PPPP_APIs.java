package com.p2p.pppp_api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the P2P library's API (com.p2p.pppp_api.PPPP_APIs), with only the calls
 * CamManager and PPPSocket make. The P2P network can't be had here, so a session is one TCP
 * connection straight to the device, at the system properties ufo.p2p.host (default 127.0.0.1)
 * and ufo.p2p.port (default 6330, the P2P port of the UFO camera stand-in).
 *
 * Framing on that connection (integers big-endian):
 *   client to device, once: the DID's length (1 byte), the DID (ASCII);
 *   device to client, once: 0 when it is the device with that DID, anything else and it closes;
 *   then both ways, any number of: channel (1 byte), payload length (4 bytes), payload.
 * Each channel is a byte stream of its own: PPPP_Write appends to it, PPPP_Read takes from it.
 */
public class PPPP_APIs {
    public static final int ERROR_PPPP_SUCCESSFUL = 0;
    public static final int ERROR_PPPP_NOT_INITIALIZED = -1;
    public static final int ERROR_PPPP_TIME_OUT = -3;
    public static final int ERROR_PPPP_INVALID_PARAMETER = -5;
    public static final int ERROR_PPPP_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_PPPP_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPPP_SESSION_CLOSED = -12;

    private static final int CHANNELS = 8;
    private static final int CONNECT_TIMEOUT = 3000;

    private static volatile byte[] sServer;
    private static final Map<Integer, Session> sSessions = new ConcurrentHashMap<Integer, Session>();
    private static final AtomicInteger sNextHandle = new AtomicInteger();

    /** The server list stays as given: there is no P2P server to ask here. */
    public static int PPPP_Initialize(byte[] server) {
        sServer = server == null ? new byte[0] : server.clone();
        return ERROR_PPPP_SUCCESSFUL;
    }

    public static int PPPP_DeInitialize() {
        for (Integer handle : sSessions.keySet()) {
            PPPP_Close(handle);
        }
        sServer = null;
        return ERROR_PPPP_SUCCESSFUL;
    }

    public static int PPPP_Connect(String did, byte enableLanSearch, int udpPort) {
        if (sServer == null) return ERROR_PPPP_NOT_INITIALIZED;
        if (did == null || did.isEmpty() || did.length() > 255) return ERROR_PPPP_INVALID_PARAMETER;
        Socket socket = new Socket();
        try {
            String host = System.getProperty("ufo.p2p.host", "127.0.0.1");
            int port = Integer.getInteger("ufo.p2p.port", 6330);
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            socket.setSoTimeout(CONNECT_TIMEOUT);
            socket.setTcpNoDelay(true);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] id = did.getBytes("US-ASCII");
            out.writeByte(id.length);
            out.write(id);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            if (in.readUnsignedByte() != 0) {
                socket.close();
                return ERROR_PPPP_DEVICE_NOT_ONLINE;
            }
            socket.setSoTimeout(0);
            int handle = sNextHandle.getAndIncrement();
            Session s = new Session(handle, did, socket, in, out);
            sSessions.put(handle, s);
            s.start();
            return handle;
        } catch (java.net.SocketTimeoutException e) {
            closeQuietly(socket);
            return ERROR_PPPP_TIME_OUT;
        } catch (IOException e) {
            closeQuietly(socket);
            return ERROR_PPPP_DEVICE_NOT_ONLINE;
        }
    }

    public static int PPPP_Check(int handle, st_PPPP_Session info) {
        Session s = sSessions.get(handle);
        if (s == null) return ERROR_PPPP_INVALID_SESSION_HANDLE;
        if (s.mClosed) return ERROR_PPPP_SESSION_CLOSED;
        info.Skt = s.mSocket.getLocalPort();
        info.RemoteIP = s.mSocket.getInetAddress().getHostAddress();
        info.RemotePort = s.mSocket.getPort();
        info.MyLocalIP = s.mSocket.getLocalAddress().getHostAddress();
        info.MyLocalPort = s.mSocket.getLocalPort();
        // No NAT between this machine and the device: the outside address is the local one.
        info.MyWanIP = info.MyLocalIP;
        info.MyWanPort = info.MyLocalPort;
        info.ConnectTime = (int) ((System.currentTimeMillis() - s.mStart) / 1000);
        info.DID = s.mDid;
        info.CorD = 0;
        info.Mode = 0;
        return ERROR_PPPP_SUCCESSFUL;
    }

    public static int PPPP_Write(int handle, byte channel, byte[] data, int len) {
        Session s = sSessions.get(handle);
        if (s == null) return ERROR_PPPP_INVALID_SESSION_HANDLE;
        if (channel < 0 || channel >= CHANNELS || len < 0 || len > data.length) return ERROR_PPPP_INVALID_PARAMETER;
        synchronized (s.mOut) {
            if (s.mClosed) return ERROR_PPPP_SESSION_CLOSED;
            try {
                s.mOut.writeByte(channel);
                s.mOut.writeInt(len);
                s.mOut.write(data, 0, len);
                s.mOut.flush();
            } catch (IOException e) {
                s.close();
                return ERROR_PPPP_SESSION_CLOSED;
            }
        }
        return len;
    }

    /**
     * Reads exactly len[0] bytes of the channel into buf and sets len[0] to the count read.
     * timeout is in milliseconds, negative to wait for as long as the session lasts.
     */
    public static int PPPP_Read(int handle, byte channel, byte[] buf, int[] len, int timeout) {
        Session s = sSessions.get(handle);
        if (s == null) return ERROR_PPPP_INVALID_SESSION_HANDLE;
        int want = len[0];
        if (channel < 0 || channel >= CHANNELS || want < 0 || want > buf.length) return ERROR_PPPP_INVALID_PARAMETER;
        long end = System.currentTimeMillis() + timeout;
        synchronized (s) {
            while (s.mLength[channel] < want && !s.mClosed) {
                long wait = timeout < 0 ? 0 : end - System.currentTimeMillis();
                if (timeout >= 0 && wait <= 0) break;
                try {
                    s.wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            int n = Math.min(want, s.mLength[channel]);
            if (n < want && s.mClosed) {
                len[0] = 0;
                return ERROR_PPPP_SESSION_CLOSED;
            }
            System.arraycopy(s.mData[channel], 0, buf, 0, n);
            System.arraycopy(s.mData[channel], n, s.mData[channel], 0, s.mLength[channel] - n);
            s.mLength[channel] -= n;
            len[0] = n;
            return n < want ? ERROR_PPPP_TIME_OUT : ERROR_PPPP_SUCCESSFUL;
        }
    }

    public static int PPPP_Close(int handle) {
        Session s = sSessions.remove(handle);
        if (s == null) return ERROR_PPPP_INVALID_SESSION_HANDLE;
        s.close();
        return ERROR_PPPP_SUCCESSFUL;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    /** One connection, with a thread that sorts what arrives into the channels' buffers. */
    private static final class Session extends Thread {
        final String mDid;
        final Socket mSocket;
        final DataInputStream mIn;
        final DataOutputStream mOut;
        final long mStart = System.currentTimeMillis();
        final byte[][] mData = new byte[CHANNELS][4096];
        final int[] mLength = new int[CHANNELS];
        volatile boolean mClosed;

        Session(int handle, String did, Socket socket, DataInputStream in, DataOutputStream out) {
            super("PPPP session " + handle);
            setDaemon(true);
            mDid = did;
            mSocket = socket;
            mIn = in;
            mOut = out;
        }

        @Override
        public void run() {
            try {
                while (!mClosed) {
                    int channel = mIn.readUnsignedByte();
                    int len = mIn.readInt();
                    if (channel >= CHANNELS || len < 0) break;
                    byte[] payload = new byte[len];
                    mIn.readFully(payload);
                    synchronized (this) {
                        int have = mLength[channel];
                        if (mData[channel].length < have + len) {
                            byte[] grown = new byte[Math.max(have + len, mData[channel].length * 2)];
                            System.arraycopy(mData[channel], 0, grown, 0, have);
                            mData[channel] = grown;
                        }
                        System.arraycopy(payload, 0, mData[channel], have, len);
                        mLength[channel] = have + len;
                        notifyAll();
                    }
                }
            } catch (IOException e) {
                // the device closed the connection, or PPPP_Close did
            }
            close();
        }

        void close() {
            closeQuietly(mSocket);
            synchronized (this) {
                mClosed = true;
                notifyAll();
            }
        }
    }
}
