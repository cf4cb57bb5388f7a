// Stands in for the DV control library's AviWrapper (com.jieli.lib.dv.control), which can't be had.
package com.jieli.lib.dv.control.player;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes stream frames into AVI files (RIFF: hdrl, movi, idx1): stream 00 is MJPEG video (each
 * JPEG frame one chunk), stream 01, when an audio track is set, is PCM audio. A file is complete
 * after the set duration (counted in video frames at the configured rate) or on stopRecording;
 * in loop mode (create(dir)) the next file then starts in that folder, else recording stops.
 */
public class AviWrapper {
    private static final String TAG = "AviWrapper";

    private String mDir;
    private boolean isLoop;
    private String mPath;
    private int mDuration;
    private OnAviWrapperListener mListener;
    private int mSampleRate, mChannels, mBits;
    private boolean hasAudio;
    private int mFrameRate = 20, mWidth, mHeight;

    private boolean isRecording;
    private String mFilePath;
    private OutputStream mOut;
    private long mMoviSize;
    private int mVideoFrames;
    private long mAudioBytes;
    private int mMaxChunk;
    private ByteArrayOutputStream mIndex;

    public boolean create() {
        isLoop = false;
        return true;
    }

    public boolean create(String dir) {
        File folder = new File(dir);
        folder.mkdirs();
        mDir = dir;
        isLoop = true;
        return folder.isDirectory();
    }

    public void setPath(String path) {
        mPath = path;
    }

    /** Seconds a file lasts; 0 for no limit. */
    public void setVideoDuration(int seconds) {
        mDuration = seconds;
    }

    public void setOnRecordListener(OnAviWrapperListener listener) {
        mListener = listener;
    }

    public void setAudioTrack(int sampleRate, int channels, int bits) {
        mSampleRate = sampleRate;
        mChannels = channels;
        mBits = bits;
        hasAudio = true;
    }

    public void configureVideo(int frameRate, int width, int height) {
        mFrameRate = frameRate;
        mWidth = width;
        mHeight = height;
    }

    public synchronized boolean startRecording() {
        if (isRecording) return true;
        String path = mPath;
        if (path == null && isLoop) {
            path = nextLoopPath();
        }
        return path != null && open(path);
    }

    public synchronized boolean isRecording() {
        return isRecording;
    }

    /** False when nothing is recording, the type is unknown or the file can't be written. */
    public synchronized boolean write(int type, byte[] data) {
        if (!isRecording || data == null) return false;
        String id;
        if (type == RealtimeStream.FRAME_JPEG) {
            if (mDuration > 0 && mVideoFrames >= mDuration * mFrameRate) {
                finish();
                if (!isLoop || !open(nextLoopPath())) {
                    stopped();
                    return false;
                }
            }
            if (mVideoFrames == 0) {
                frameSize(data);
            }
            id = "00dc";
        } else if (type == RealtimeStream.FRAME_PCM) {
            if (!hasAudio) return true;
            id = "01wb";
        } else {
            return false;
        }
        try {
            int pad = data.length & 1;
            mOut.write(chunkHeader(id, data.length));
            mOut.write(data);
            if (pad != 0) mOut.write(0);
            ByteBuffer entry = le(16);
            entry.put(id.getBytes()).putInt(0x10).putInt((int) (4 + mMoviSize)).putInt(data.length);
            mIndex.write(entry.array());
            mMoviSize += 8 + data.length + pad;
            mMaxChunk = Math.max(mMaxChunk, data.length);
            if (type == RealtimeStream.FRAME_JPEG) {
                mVideoFrames++;
            } else {
                mAudioBytes += data.length;
            }
            return true;
        } catch (IOException e) {
            fail("write " + mFilePath + ": " + e.getMessage());
            return false;
        }
    }

    public synchronized void stopRecording() {
        if (!isRecording) return;
        finish();
        stopped();
    }

    public synchronized void destroy() {
        stopRecording();
        mListener = null;
    }

    /** The headers give the size the JPEG frames have (from their SOF), else the configured one. */
    private void frameSize(byte[] jpeg) {
        int i = 2;
        while (i + 9 <= jpeg.length && (jpeg[i] & 0xFF) == 0xFF) {
            int marker = jpeg[i + 1] & 0xFF;
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                mHeight = ((jpeg[i + 5] & 0xFF) << 8) | (jpeg[i + 6] & 0xFF);
                mWidth = ((jpeg[i + 7] & 0xFF) << 8) | (jpeg[i + 8] & 0xFF);
                return;
            }
            i += 2 + (((jpeg[i + 2] & 0xFF) << 8) | (jpeg[i + 3] & 0xFF));
        }
    }

    private String nextLoopPath() {
        String name = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        File file = new File(mDir, "REC_" + name + ".avi");
        for (int i = 1; file.exists(); i++) {
            file = new File(mDir, "REC_" + name + "_" + i + ".avi");
        }
        return file.getPath();
    }

    private boolean open(String path) {
        try {
            mOut = new BufferedOutputStream(new FileOutputStream(path), 1 << 16);
            mFilePath = path;
            mMoviSize = 0;
            mVideoFrames = 0;
            mAudioBytes = 0;
            mMaxChunk = 0;
            mIndex = new ByteArrayOutputStream();
            mOut.write(header());
        } catch (IOException e) {
            fail("open " + path + ": " + e.getMessage());
            return false;
        }
        isRecording = true;
        if (mListener != null) mListener.onStateChanged(1, path);
        return true;
    }

    /** Appends the index, then rewrites the headers with the final sizes and counts. */
    private void finish() {
        isRecording = false;
        try {
            mOut.write(chunkHeader("idx1", mIndex.size()));
            mIndex.writeTo(mOut);
            mOut.close();
            RandomAccessFile file = new RandomAccessFile(mFilePath, "rw");
            try {
                file.write(header());
            } finally {
                file.close();
            }
        } catch (IOException e) {
            fail("finish " + mFilePath + ": " + e.getMessage());
            return;
        }
        if (mListener != null) mListener.onStateChanged(2, mFilePath);
    }

    private void stopped() {
        if (mListener != null) mListener.onStateChanged(3, mFilePath);
    }

    private void fail(String message) {
        Log.e(TAG, message);
        isRecording = false;
        if (mOut != null) {
            try {
                mOut.close();
            } catch (IOException ignored) {
            }
        }
        if (mListener != null) mListener.onError(1, message);
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] chunkHeader(String id, int size) {
        return le(8).put(id.getBytes()).putInt(size).array();
    }

    /** RIFF, hdrl and the movi list's header, with the sizes and counts written so far. */
    private byte[] header() {
        int fps = mFrameRate > 0 ? mFrameRate : 20;
        int block = Math.max(1, mChannels * mBits / 8);
        int strlVideo = 4 + 8 + 56 + 8 + 40;
        int strlAudio = 4 + 8 + 56 + 8 + 18;
        int hdrl = 4 + 8 + 56 + 8 + strlVideo + (hasAudio ? 8 + strlAudio : 0);
        int moviList = 4 + (int) mMoviSize;
        ByteBuffer b = le(12 + 8 + hdrl + 12);
        b.put("RIFF".getBytes()).putInt(4 + 8 + hdrl + 8 + moviList + 8 + mIndex.size())
                .put("AVI ".getBytes());
        b.put("LIST".getBytes()).putInt(hdrl).put("hdrl".getBytes());
        b.put("avih".getBytes()).putInt(56)
                .putInt(1000000 / fps).putInt(mMaxChunk * fps).putInt(0).putInt(0x10)
                .putInt(mVideoFrames).putInt(0).putInt(hasAudio ? 2 : 1).putInt(mMaxChunk + 8)
                .putInt(mWidth).putInt(mHeight).putInt(0).putInt(0).putInt(0).putInt(0);
        b.put("LIST".getBytes()).putInt(strlVideo).put("strl".getBytes());
        b.put("strh".getBytes()).putInt(56).put("vids".getBytes()).put("MJPG".getBytes())
                .putInt(0).putShort((short) 0).putShort((short) 0).putInt(0)
                .putInt(1).putInt(fps).putInt(0).putInt(mVideoFrames).putInt(mMaxChunk)
                .putInt(-1).putInt(0)
                .putShort((short) 0).putShort((short) 0).putShort((short) mWidth).putShort((short) mHeight);
        b.put("strf".getBytes()).putInt(40).putInt(40).putInt(mWidth).putInt(mHeight)
                .putShort((short) 1).putShort((short) 24).put("MJPG".getBytes())
                .putInt(mWidth * mHeight * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        if (hasAudio) {
            b.put("LIST".getBytes()).putInt(strlAudio).put("strl".getBytes());
            b.put("strh".getBytes()).putInt(56).put("auds".getBytes()).putInt(0)
                    .putInt(0).putShort((short) 0).putShort((short) 0).putInt(0)
                    .putInt(block).putInt(mSampleRate * block).putInt(0).putInt((int) (mAudioBytes / block))
                    .putInt(mSampleRate * block).putInt(-1).putInt(block)
                    .putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0);
            b.put("strf".getBytes()).putInt(18).putShort((short) 1).putShort((short) mChannels)
                    .putInt(mSampleRate).putInt(mSampleRate * block).putShort((short) block)
                    .putShort((short) mBits).putShort((short) 0);
        }
        b.put("LIST".getBytes()).putInt(moviList).put("movi".getBytes());
        return b.array();
    }
}
