/*
 * Turns a stream of raw byte chunks into media payloads delivered to a DataHandleCallback.
 * addToParse appends each chunk to a staging buffer, and doParse then loops: it finds the next
 * packet header with DataUtil.getRtpHeadPos and waits until header plus payload are complete. It
 * then either passes the payload on directly or gathers fragments in mFrameBuffer until an end
 * fragment completes the frame. For the two video types, videoInfoParse first reads timestamp,
 * resolution and sequence, reporting changes and gaps. Buffers and counters persist between calls,
 * so chunks must arrive in stream order.
 */
package alranix.ufo.sdk.utils;

import android.util.Log;

public class DataHandle {
    private static final int LEN = 0x80000;// 512K

    protected byte[] mBuffer;
    /**
     * Between calls mPosition is 0 and unparsed bytes occupy mBuffer[0, mDataLen); inside doParse,
     * mDataLen counts the bytes from mPosition onward.
     */
    protected int mPosition;
    protected int mDataLen;
    protected int mSequence;
    /**
     * Set when a sequence gap or an overflowing fragment spoils the frame being assembled; cleared
     * by a start fragment or an unfragmented packet.
     */
    protected boolean mLostSequence;
    protected int mResolution;
    protected int mFrameLen;
    protected byte[] mFrameBuffer;
    protected DataHandleCallback mCallback;
    protected int mTimestamp;

    public DataHandle(DataHandleCallback callback) {
        this.mResolution = -1;
        this.mCallback = callback;
        this.mBuffer = new byte[LEN];
        this.mFrameBuffer = new byte[LEN];
    }

    public void addToParse(byte[] data, int length) {
        doParse(data, length);
    }

    protected void doParse(byte[] data, int len) {
        // A chunk that does not fit after mDataLen discards everything buffered; the chunk itself
        // is then kept only if it fits an empty buffer on its own.
        if (len < 0 || len > this.mBuffer.length - this.mDataLen) {
            Log.e("SDK_LOG_TAG: ", "buffer full len=" + len + ", mDataLen=" + this.mDataLen);
            this.mPosition = this.mDataLen = 0;
            if (len < 0 || len > this.mBuffer.length) return;
        }
        System.arraycopy(data, 0, this.mBuffer, this.mDataLen, len);
        this.mDataLen += len;
        do {
            int rtpPos;
            // 22 bytes is the header size: type at offset 1, sequence at 2, timestamp at 4, a zero
            // word at 8, fragment flags at 12 and 13, resolution at 14, and little-endian payload
            // length at 20.
            if (this.mDataLen < 22) return;
            if ((rtpPos = DataUtil.getRtpHeadPos(this.mBuffer , this.mPosition, this.mDataLen)) < 0) {
                Log.e("SDK_LOG_TAG: ", "find head error curPos=" + this.mPosition + ", mDataLen=" + this.mDataLen);
                this.mPosition = this.mDataLen = 0;
                return;
            }
            if(rtpPos != mPosition){
                Log.e("SDK_LOG_TAG: ","error pos data lost error start="+rtpPos+",curPos="+mPosition+"mDataLen= "+mDataLen);
                mDataLen -= rtpPos - mPosition;
                mPosition = rtpPos;
            }
            int dataLen = DataUtil.bytesToShort(this.mBuffer, rtpPos + 20);
            if (rtpPos + 22 + dataLen > this.mBuffer.length) {
                Log.e("SDK_LOG_TAG: ", "packet length error rtpPos=" + rtpPos + ", dataLen=" + dataLen);
                this.mPosition = this.mDataLen = 0;
                return;
            }
            // An incomplete packet is moved to the front of the buffer so the next call appends
            // its remainder right after it.
            if (this.mDataLen < dataLen + 22) {
                DataUtil.delData(this.mBuffer, this.mPosition, this.mDataLen);
                this.mPosition = 0;
                return;
            }
            if (this.mBuffer[rtpPos + 1] == DataUtil.RTP_HEAD_BYTE_TWO_VIDEO) {
                videoInfoParse(rtpPos, 1);
            } else  if (this.mBuffer[rtpPos + 1] == DataUtil.RTP_HEAD_BYTE_VIDEO_MJPEG) {
                videoInfoParse(rtpPos, 0);
            }
            // Byte 12 must have all bits of 28 set; the top three bits of byte 13 then give 128
            // for a start and 64 for an end, and anything else, e.g. 0xA0, counts as a middle
            // piece.
            if ((this.mBuffer[rtpPos + 12] & DataUtil.SLICE) == DataUtil.SLICE) {
                int sliceMark = (this.mBuffer[rtpPos + 13] & 224);
                if (sliceMark == DataUtil.SLICE_START) {
                    // Clearing here means a sequence gap reported on the start packet itself does
                    // not drop the new frame.
                    this.mLostSequence = false;
                    System.arraycopy(this.mBuffer, this.mPosition + 22, this.mFrameBuffer, 0, dataLen);
                    this.mFrameLen = dataLen;
                } else if (sliceMark == DataUtil.SLICE_END) {
                    if (this.mFrameLen + dataLen > this.mFrameBuffer.length) {
                        this.mLostSequence = true;
                    }
                    if (!this.mLostSequence) {
                        System.arraycopy(this.mBuffer, this.mPosition + 22, this.mFrameBuffer, this.mFrameLen, dataLen);
                        this.mFrameLen += dataLen;
                        byte[] buffer = DataUtil.getData(this.mFrameBuffer, 0, this.mFrameLen);
                        // A fresh copy of the frame is handed on, so later fragments can overwrite
                        // mFrameBuffer.
                        callback(this.mBuffer[rtpPos + 1], buffer, buffer.length);
                    }
                } else {
                    if (this.mFrameLen + dataLen > this.mFrameBuffer.length) {
                        this.mLostSequence = true;
                    }
                    if (!this.mLostSequence) {
                        System.arraycopy(this.mBuffer, this.mPosition + 22, this.mFrameBuffer, this.mFrameLen, dataLen);
                        this.mFrameLen += dataLen;
                    }
                }
            } else {
                this.mLostSequence = false;
                callback(this.mBuffer[rtpPos + 1], DataUtil.getData(this.mBuffer, this.mPosition + 22, dataLen), dataLen);
            }
            this.mDataLen -= dataLen + 22;
            this.mPosition += dataLen + 22;
            // Exactly 22 remaining bytes are also held back, even if they form a complete empty
            // packet, until more data arrives.
            if (this.mDataLen <= 22) {
                DataUtil.delData(this.mBuffer, this.mPosition, this.mDataLen);
                this.mPosition = 0;
                return;
            }
        } while (true);
    }

    /**
     * Resolution goes back to 0 rather than the constructor's -1, so a first packet reporting 0
     * does not fire onVideoInfoChange; mLostSequence and mTimestamp keep their values.
     */
    public void reInit() {
        this.mPosition = 0;
        this.mDataLen = 0;
        this.mSequence = 0;
        this.mFrameLen = 0;
        this.mResolution = 0;
    }

    protected void callback(int dataType, byte[] data, int dataLen) {
        if (this.mCallback != null) {
            this.mCallback.onData(dataType, this.mTimestamp, data, dataLen);
        }
    }

    /**
     * Runs only for types 96 and 101, before fragment handling. The timestamp is big-endian and is
     * kept for later callbacks. The 16-bit sequence is big-endian and shared by both types; since
     * mSequence starts at 0, a first packet numbered other than 1 counts as a gap.
     */
    protected void videoInfoParse(int start, int dataType) {
        int resolution = this.mBuffer[start + 14];
        mTimestamp = DataUtil.bytesToInt2(mBuffer, start + 4);
        if (this.mResolution != resolution) {
            this.mResolution = resolution;
            this.mCallback.onVideoInfoChange(dataType, this.mResolution);
        }
        int sequence = DataUtil.bytesToShort2(this.mBuffer, start + 2);
        // The sequence must be the last value + 1. After 65535 comes 0.
        if (sequence != ((this.mSequence + 1) & 0xFFFF)) {
            this.mLostSequence = true;
            Log.e("ERROR : ", " Sequence ERROR  last:  " + this.mSequence+" now : "+sequence);
            if(dataType == 1){
                if(this.mCallback != null){
                    if(this.mFrameBuffer[4] != (byte)0x41){
                        this.mCallback.didLostVideoData();
                    }
                }
            }
        }
        this.mSequence = sequence;
    }

    public interface DataHandleCallback {
        void onData(int dataType, int timestamp, byte[] data, int dataLen);
        void onVideoInfoChange(int dataType, int resolution);
        void didLostVideoData();
    }
}
