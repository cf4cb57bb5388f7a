// Stands in for the DV control library's device client (com.jieli.lib.dv.control), which can't be had.
package com.jieli.lib.dv.control;

import android.util.Log;

import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.ClientContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The connection to a DV camera: commands out, device messages in.
 *
 * Wire format (this replacement's own; the stand-in stubs/devices/standin/DvCamera speaks it):
 *
 * Commands: one TCP connection to the device's command port. Both ways one message per line
 * (UTF-8, '\n'): TOPIC followed by " key=value" pairs; keys and values hold no space, '=' or
 * line break.
 *   app to device:  APP_ACCESS type=T | OPEN_RT_STREAM kind=K format=F w=W h=H fps=R |
 *                   CLOSE_RT_STREAM kind=K | VIDEO_MIC on=0|1 | PHOTO_QUALITY level=L
 *   device to app:  each command's topic back with its result (OPEN_RT_STREAM w=W h=H format=0
 *                   when the stream starts), CTP_KEEP_ALIVE every few seconds,
 *                   CLOSE_PULL_RT_STREAM when the device ends a stream by itself.
 *   Every line the device sends becomes a NotifyInfo. A silence of READ_TIMEOUT ms (no
 *   keep-alive) counts as a dropped connection.
 *
 * Stream: UDP datagrams to the app's stream port (2224), or, when the app's RealtimeStream talks
 * to the device's port (mode 0), to where its one-byte hello datagram came from. Each datagram is
 * one slice of a frame behind an 18-byte big-endian header:
 *   type (1 byte: 1 JPEG video frame, 2 PCM audio, 16-bit little-endian samples), frame rate (1),
 *   frame sequence number (4), slice index (2), slice count (2), device timestamp in ms (8).
 * A frame is complete when all its slices have come; a frame whose slices are overtaken by the
 * next sequence number is dropped.
 */
public class DeviceClient {
    private static final String TAG = "DeviceClient";
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 15000;

    private final List<OnConnectStateListener> mStateListeners = new CopyOnWriteArrayList<>();
    private final List<OnNotifyListener> mNotifyListeners = new CopyOnWriteArrayList<>();
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();

    private Socket mSocket;
    private OutputStream mOutput;
    private String mAddress;
    private volatile boolean isConnected;
    private boolean isConnecting;
    private boolean isClosed;

    /**
     * Connects on its own thread; the listeners see 2, then 0 or 3. Ignored while connecting or
     * connected.
     */
    public synchronized void connect(final String address, final int port) {
        if (isConnecting || isConnected || isClosed) {
            return;
        }
        isConnecting = true;
        mAddress = address;
        dispatchState(2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
                    socket.setSoTimeout(READ_TIMEOUT);
                } catch (IOException e) {
                    Log.e(TAG, "connect " + address + ":" + port + " failed: " + e);
                    closeQuietly(socket);
                    synchronized (DeviceClient.this) {
                        isConnecting = false;
                    }
                    dispatchState(3);
                    return;
                }
                synchronized (DeviceClient.this) {
                    isConnecting = false;
                    if (isClosed) {
                        closeQuietly(socket);
                        return;
                    }
                    try {
                        mOutput = socket.getOutputStream();
                    } catch (IOException e) {
                        closeQuietly(socket);
                        dispatchState(3);
                        return;
                    }
                    mSocket = socket;
                    isConnected = true;
                }
                dispatchState(0);
                read(socket);
            }
        }, TAG).start();
    }

    private void read(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                final NotifyInfo info = parse(line);
                if (info == null) continue;
                ClientContext.post(new Runnable() {
                    @Override
                    public void run() {
                        for (OnNotifyListener listener : mNotifyListeners) {
                            listener.onNotify(info);
                        }
                    }
                });
            }
        } catch (IOException e) {
            Log.w(TAG, "read: " + e);
        }
        boolean closedByApp;
        synchronized (this) {
            closedByApp = isClosed;
            isConnected = false;
            mSocket = null;
            mOutput = null;
        }
        closeQuietly(socket);
        dispatchState(closedByApp ? 1 : 4);
    }

    static NotifyInfo parse(String line) {
        String[] parts = line.trim().split(" ");
        if (parts[0].isEmpty()) return null;
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                params.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
        }
        return new NotifyInfo(parts[0], params);
    }

    private void dispatchState(final int state) {
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                for (OnConnectStateListener listener : mStateListeners) {
                    listener.onStateChanged(state);
                }
            }
        });
    }

    /** Ends the connection for good; the listeners see 1 when it was connected. */
    public void close() {
        Socket socket;
        synchronized (this) {
            isClosed = true;
            socket = mSocket;
        }
        mSender.shutdown();
        if (socket != null) {
            closeQuietly(socket);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    public String getAddress() {
        return mAddress;
    }

    public void registerConnectStateListener(OnConnectStateListener listener) {
        if (listener != null && !mStateListeners.contains(listener)) {
            mStateListeners.add(listener);
        }
    }

    public void unregisterConnectStateListener(OnConnectStateListener listener) {
        mStateListeners.remove(listener);
    }

    public void registerNotifyListener(OnNotifyListener listener) {
        if (listener != null && !mNotifyListeners.contains(listener)) {
            mNotifyListeners.add(listener);
        }
    }

    public void unregisterNotifyListener(OnNotifyListener listener) {
        mNotifyListeners.remove(listener);
    }

    public void tryToAccessDevice(String type, SendResponse response) {
        send("APP_ACCESS type=" + type, response);
    }

    public void tryToOpenRTStream(int kind, int format, int width, int height, int frameRate, SendResponse response) {
        send("OPEN_RT_STREAM kind=" + kind + " format=" + format + " w=" + width + " h=" + height
                + " fps=" + frameRate, response);
    }

    public void tryToCloseRTStream(int kind, SendResponse response) {
        send("CLOSE_RT_STREAM kind=" + kind, response);
    }

    public void tryToSetVideoMic(boolean on, SendResponse response) {
        send("VIDEO_MIC on=" + (on ? 1 : 0), response);
    }

    public void tryToSetPhotoQuality(int level, SendResponse response) {
        send("PHOTO_QUALITY level=" + level, response);
    }

    /** Writes the line on the sender thread; the response gets 1 when it went out, else 0. */
    private void send(final String line, final SendResponse response) {
        synchronized (this) {
            if (!isConnected || isClosed) {
                respond(response, 0);
                return;
            }
            mSender.execute(new Runnable() {
                @Override
                public void run() {
                    int code = 0;
                    OutputStream out;
                    synchronized (DeviceClient.this) {
                        out = mOutput;
                    }
                    if (out != null) {
                        try {
                            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                            out.flush();
                            code = 1;
                        } catch (IOException e) {
                            Log.e(TAG, "send " + line + ": " + e);
                        }
                    }
                    respond(response, code);
                }
            });
        }
    }

    private static void respond(final SendResponse response, final int code) {
        if (response == null) return;
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                response.onResponse(code);
            }
        });
    }
}
