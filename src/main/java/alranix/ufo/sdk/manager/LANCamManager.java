/*
 * Finds cameras on the local network by broadcasting a search command over UDP and turning the
 * replies into LANCAM entries, which it keeps in one shared list. addLANCamObserver starts a
 * timer, and each round first ages every entry and drops stale ones. It then sends the search,
 * collects replies until the socket stays quiet, and hands the whole list to the callback; each
 * reply is also reported as it arrives. isCamInLAN copies a found camera's host and port onto a
 * CAM. The list is static but is created only in shareInstance, so shareInstance must be called
 * before any other use.
 */
package alranix.ufo.sdk.manager;

import android.util.Log;

import alranix.ufo.sdk.CAM;
import alranix.ufo.sdk.utils.CtrlCmd;
import alranix.ufo.sdk.utils.DataUtil;

import java.io.IOException;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Search devices in the same LAN
 *
 */
public final class LANCamManager {
    private static final int UDP_PORT = 8899;
    /**
     * The ufo.search.host system property can override the target; the default is the limited
     * broadcast address, which needs setBroadcast on the socket.
     */
    private static final String UDP_HOST = System.getProperty("ufo.search.host", "255.255.255.255");
    /**
     * The same period is both the timer interval and the receive timeout.
     */
    private static final int TIME_INTERVAL = 3000;

    /**
     * The list is created with the first instance. The timer thread and callers both use it, so it
     * is synchronized, and a walk over it holds its lock.
     */
    private static List<LANCAM> mLANCamList;
    private static LANCamManager sInstance;

    private Timer mTimer;
    /**
     * Read on the timer thread every round and for each reply; both setCallback and
     * addLANCamObserver replace it.
     */
    private CAMSearchedCallback mCallback;

    /**
     * Synchronized so that concurrent first calls create only one instance and one list.
     */
    public synchronized static LANCamManager shareInstance() {
        if (sInstance == null) {
            sInstance = new LANCamManager();
            mLANCamList = Collections.synchronizedList(new ArrayList<LANCAM>());
        }
        return sInstance;
    }

    public void setCallback(CAMSearchedCallback callback) {
        this.mCallback = callback;
    }

    /**
     * On the first entry with a matching uid, the CAM's host and port are overwritten from that
     * entry and its isLan result is returned. With no match the CAM is left unchanged and false is
     * returned.
     */
    public boolean isCamInLAN(CAM cam) {
        boolean isInLAN = false;
        synchronized (mLANCamList) {
            for (LANCAM lanCAM : mLANCamList) {
                Log.e("SDK_LOG_TAG: ", "isCamInLAN:  uid: " + lanCAM.uid);
                if (lanCAM.uid.equals(cam.getUid())) {
                    cam.setHost(lanCAM.host);
                    cam.setPort(lanCAM.port);
                    isInLAN = lanCAM.isLan();
                    break;
                }
            }
        }
        Log.e("SDK_LOG_TAG: ", "isCamInLAN: " + isInLAN + " uid: " + cam.getUid() + "," + mLANCamList.size());
        return isInLAN;
    }

    /**
     * Add an LAN cam listener. a UDP package will be broadcast every 3 seconds,
     * devices in the LAN echo the package.
     *
     * @param callback {@link CAMSearchedCallback}
     */
    public void addLANCamObserver(CAMSearchedCallback callback) {
        // The callback is replaced even while the timer runs, so a second call swaps the listener
        // without starting a second search.
        this.mCallback = callback;
        if (mTimer == null) {
            mTimer = new Timer();
            // The first round starts at once. Each round blocks the single timer thread for at
            // least one receive timeout, so rounds never overlap.
            mTimer.schedule(new TimerTask() {
                public void run() {
                    removeNoReplyCam();
                    doSearchLANCam();
                    if (mCallback != null) {
                        mCallback.onSearched(mLANCamList);
                    }
                }
            }, 0, TIME_INTERVAL);
        }
    }

    /**
     * Cancel the LAN cam searching listener
     */
    public void removeLANCamObserver() {
        // Cancel does not stop a round that is already running, which still finishes its receive
        // loop. Setting the field to null lets a later addLANCamObserver start a new timer; the
        // list and callback are kept.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Remove the camera that in this LAN because some reason
     * such as power off or quit this LAN.
     */
    private void removeNoReplyCam() {
        // Runs before each search. An entry found in a round has count 0. If it stays silent, the
        // next three rounds raise the count to 1, 2 and 3, and at 3 isLan turns false and the
        // entry is removed. A reply in any of those rounds resets the count to 0, because the
        // search follows this step.
        synchronized (mLANCamList) {
            Iterator<LANCAM> iterator = mLANCamList.iterator();
            while (iterator.hasNext()) {
                LANCAM cam = iterator.next();
                cam.noReplyCount++;
                if (!cam.isLan()) {
                    iterator.remove();
                }
            }
        }
    }

    private void send(DatagramSocket ctx, int port) throws IOException {
        // The same packet is sent twice back to back; duplicate replies merge by uid in
        // doSearchLANCam.
        byte[] data = DataUtil.packageData(CtrlCmd.C_SEARCH);
        DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(UDP_HOST), UDP_PORT);
        ctx.send(packet);
        ctx.send(packet);
    }

    /**
     * Returns null if the socket cannot be opened, and doSearchLANCam then skips both sending and
     * receiving for that round.
     */
    private DatagramSocket initSendCtx() {
        DatagramSocket ctx = null;
        try {
            ctx = new DatagramSocket();
            ctx.setBroadcast(true);
        } catch (SocketException e) {
            e.printStackTrace();
            ctx = null;
        }
        return ctx;
    }

    private DatagramPacket initRecvCtx() {
        // A longer datagram is cut to this 200-byte buffer, so getLength reports at most 200.
        byte[] data = new byte[200];
        DatagramPacket packet = new DatagramPacket(data, data.length);
        return packet;
    }

    /**
     * Parses length-prefixed fields that follow a five-byte header: the uid, the alias, two fields
     * that are skipped, a 4-byte host read through DataUtil.getString, 25 more skipped bytes, and
     * a 2-byte port. Each read is checked against limit first, and any overrun returns null. For
     * example, with a uid length of 10 at index 5, the uid is bytes 6 to 15 and the alias length
     * sits at 16.
     */
    public static LANCAM parse2LANCam(byte[] data, int length) {
        int limit = Math.min(length, data.length);
        LANCAM cam = new LANCAM();
        int pos = 5;
        // Length bytes are signed, so a value of 0x80 or above reads as negative and isOutOfRange
        // rejects it.
        if (isOutOfRange(pos, 1, limit)) {
            return null;
        }
        byte uidLen = data[pos];
        pos++;
        if (isOutOfRange(pos, uidLen, limit)) {
            return null;
        }
        cam.uid = new String(data, pos, uidLen);
        pos += uidLen;
        if (isOutOfRange(pos, 1, limit)) {
            return null;
        }
        byte aliasLen = data[pos];
        pos++;
        if (isOutOfRange(pos, aliasLen, limit)) {
            return null;
        }
        cam.alias = new String(data, pos, aliasLen);
        pos += aliasLen;
        if (isOutOfRange(pos, 1, limit)) {
            return null;
        }
        byte curLogHostLen = data[pos];
        pos++;
        if (isOutOfRange(pos, curLogHostLen, limit)) {
            return null;
        }
        pos += curLogHostLen;
        if (isOutOfRange(pos, 1, limit)) {
            return null;
        }
        byte loginIDLen = data[pos];
        pos++;
        if (isOutOfRange(pos, loginIDLen, limit)) {
            return null;
        }
        pos += loginIDLen;
        if (isOutOfRange(pos, 4, limit)) {
            return null;
        }
        cam.host = DataUtil.getString(data, pos);
        pos += 4;
        pos += 4;
        pos += 1;
        pos += 4;
        pos += 4;
        pos += 4;
        pos += 4;
        pos += 4;
        if (isOutOfRange(pos, 2, limit)) {
            return null;
        }
        cam.port = DataUtil.bytesToShort2(data, pos);
        pos += 2;
        // A longer reply can carry a second uid after the port; when its length is positive and in
        // range, it replaces the uid read earlier.
        if (length > 0x56 && !isOutOfRange(pos, 1, limit)) {
            byte uidLen2 = data[pos];
            pos++;
            if (uidLen2 > 0 && !isOutOfRange(pos, uidLen2, limit)) {
                cam.uid = new String(data, pos, uidLen2);
            }
        }
        // Every parsed entry gets the same fixed login values, not values taken from the reply.
        cam.user = "MD99s";
        cam.pwd = "8888";
        return cam;
    }

    /**
     * A negative len comes from a signed length byte; pos + len > limit means the field would run
     * past the received data.
     */
    private static boolean isOutOfRange(int pos, int len, int limit) {
        return len < 0 || pos < 0 || pos + len > limit;
    }

    /**
     * Runs on the timer thread. It sends once, then receives until a receive times out or fails;
     * either exception ends the loop, and the socket is closed.
     */
    private void doSearchLANCam() {
        Log.e("SDK_LOG_TAG: ", " search start");
        DatagramSocket ctx = initSendCtx();
        DatagramPacket pack = initRecvCtx();
        if (ctx != null) {
            try {
                send(ctx, 1000);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        while (ctx != null) {
            try {
                // Each receive waits at most one interval, so a steady flow of replies keeps the
                // round going until a quiet interval passes.
                ctx.setSoTimeout(TIME_INTERVAL);
                ctx.receive(pack);
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
            int length = pack.getLength();
            if (length < 41) {
                continue;
            }
            byte[] data = pack.getData();
            // Only replies whose fixed header bytes match are parsed; data[3] is not checked.
            if (data[0] == 0x7e && data[1] == (byte) 0x8f && data[2] == 0x16 && data[4] == 0x01) {
                LANCAM cam = parse2LANCam(data, length);
                if (cam == null) {
                    continue;
                }
                // indexOf uses LANCAM.equals, which compares uid, so a camera that answers again
                // updates its existing entry instead of adding another.
                int idx = mLANCamList.indexOf(cam);
                if (idx < 0) {
                    mLANCamList.add(cam);
                    cam.noReplyCount = 0;
                } else {
                    LANCAM known = mLANCamList.get(idx);
                    known.host = cam.host;
                    known.port = cam.port;
                    known.noReplyCount = 0;
                    // The callback gets the stored entry, the same object that is held in the
                    // list.
                    cam = known;
                }
                if (mCallback != null) {
                    mCallback.onSearchedOne(cam);
                }
            }
        }
        if (ctx != null) {
            ctx.close();
        }
    }

    private LANCamManager() {
    }

    /**
     * A single search result. Its identity is its uid alone: equals compares uids, and an entry
     * with a null uid equals nothing.
     */
    public final static class LANCAM implements Serializable {
        public String alias;
        public String uid;
        public String host;
        public int port;
        public String user;
        public String pwd;
        public int noReplyCount;

        public LANCAM() {
            this.noReplyCount = 0;
        }

        /**
         * True while fewer than three rounds have passed without a reply.
         */
        public boolean isLan() {
            return noReplyCount < 3;
        }

        @Override
        public boolean equals(Object o) {
            LANCAM cam = (LANCAM) o;
            if (uid != null && cam != null) {
                return uid.equals(cam.uid);
            }
            return false;
        }

        @Override
        public String toString() {
            return uid;
        }
    }

    /**
     * onSearchedOne fires on the timer thread for each parsed reply during a round. onSearched
     * fires once per round with the live shared list, so a listener that iterates it should hold
     * its lock.
     */
    public interface CAMSearchedCallback {
        void onSearchedOne(LANCAM cam);

        void onSearched(List<LANCAM> cams);
    }
}
