/*
 * Reorders sequenced video packets before passing them to doParse from DataHandle. Packets whose
 * second byte is zero skip ordering; the others carry a sequence read at offset 2, which is
 * compared with mHeadSeq, the last sequence parsed. The next expected packet is parsed at once and
 * then drains buffered successors through checkNext. Later packets wait in mMap, with their keys
 * kept sorted in mKeys, until more than MAX_PACKAGE wait and sortToCheck skips the gap.
 */
package alranix.ufo.sdk.utils;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class UDPVideoHandle extends DataHandle {

    static final String TAG = "VideoSortUtil";
    static final int MAX_PACKAGE = 8;
    private int mHeadSeq = 0;
    private LinkedHashMap<Integer, VideoData> mMap = new LinkedHashMap<>();
    private LinkedList<Integer> mKeys = new LinkedList<>();
    private LinkedList<Integer> mOldKeys = new LinkedList<>();
    boolean mDisorder;

    public UDPVideoHandle(DataHandleCallback callback) {
        super(callback);
    }

    @Override
    public void addToParse(byte[] data, int len) {
        if (data[1] == 0) {
            doParse(data, len);
        } else {
            int sequence = DataUtil.bytesToShort2(data, 2);
            // Example: with head 5, sequence 6 gives 1 and is parsed, 8 gives 3 and is buffered,
            // and 5 or 4 gives 0 or less and is dropped.
            int offset = sequence - mHeadSeq;
            if (offset == 1) {  //连续
                parseData(data, len, sequence);
                if (mDisorder) {
                    checkNext();
                }
            } else if (offset > 1) {  //跳序
                if (mHeadSeq == 0) {
                    parseData(data, len, sequence);
                } else {
                    mMap.put(sequence, new VideoData(data, len, sequence));
                    mKeys.add(sequence);
                    Collections.sort(mKeys);
                    mDisorder = true;
                    Log.e(TAG, "enqueue wait to handle sequence: " + sequence + " head: "
                            + mHeadSeq + " size: " + mMap.size());
                    if (mMap.size() > MAX_PACKAGE) {
                        sortToCheck();
                    }
                }
            } else {
                Log.e(TAG, "Need to lost: sequence: " + sequence + " head: " + mHeadSeq);
                // Older or repeated packets are dropped unless the sequence is 0 or the head is
                // 0xFFFF; in that case the buffer is discarded and parsing restarts from this
                // packet.
                if (sequence == 0 || mHeadSeq == 0xFFFF) { //疑似新链接开始
                    if (!mKeys.isEmpty()) {
                        mKeys.clear();
                        mMap.clear();
                    }
                    parseData(data, len, sequence);
                }
            }
        }
    }

    private void parseData(byte[] data, int len, int sequence) {
        doParse(data, len);
        mHeadSeq = sequence;
    }

    /**
     * Parses buffered packets in mKeys order, which is kept sorted, while each one is exactly
     * head + 1, and stops at the first gap.
     */
    private void checkNext() {
        for (Integer i : mKeys) {
            Log.e(TAG, "checkNext: " + i + " head: " + mHeadSeq);
            // Example: head 5 with keys 6, 7 and 9 parses 6 and 7, then stops at 9, leaving head 7
            // and 9 buffered.
            if (i == mHeadSeq + 1) {
                VideoData videoData = mMap.remove(i);
                parseData(videoData.data, videoData.len, i);
                mOldKeys.add(i);
            } else {
                // Keys below the head at the break point are removed from mKeys as stale.
                if (i < mHeadSeq) mOldKeys.add(i);
                Log.e(TAG, "checkNext break  seq: " + i + " head:" + mHeadSeq);
                break;
            }
        }
        Log.e(TAG, "checkNext: key size: " + mKeys.size() + " delete key size: " + mOldKeys.size());
        if (!mOldKeys.isEmpty()) {
            mKeys.removeAll(mOldKeys);
            mOldKeys.clear();
        }
        mDisorder = !mMap.isEmpty();
    }

    @Override
    public void reInit() {
        super.reInit();
        mMap.clear();
        mKeys.clear();
        mOldKeys.clear();
        mDisorder = false;
        // With head -1, sequence 0 counts as consecutive, and any other first sequence is buffered
        // because the head-0 shortcut does not apply.
        mHeadSeq = -1;
    }

    private void sortToCheck() {
        // mKeys is sorted as each key is added, so the first is the smallest.
        int first = mKeys.getFirst();
        Log.e(TAG, "checkToSort: first" + first + " head: " + mHeadSeq);
        // Moving the head to just before the smallest buffered key gives up on the missing
        // packets. For example, head 5 with keys 7 to 15 sets head 6 and parses from 7.
        mHeadSeq = first - 1;
        checkNext();
    }

    public static class VideoData {
        byte[] data;
        int sequence;
        int len;

        public VideoData(byte[] src, int len, int sequence) {
            // The clone keeps the buffered bytes independent of later writes to the caller's
            // array.
            data = src.clone();
            this.sequence = sequence;
            this.len = len;
        }

        @Override
        public String toString() {
            return "seq: " + sequence + " len: " + len;
        }
    }

}
