/*
 * Writes video and optional audio frames to an .avi file through FFRecorder: record and
 * recordAudio queue tagged frames from caller threads, and run opens the recorder, writes frames
 * in queue order with a 20 ms poll, then closes it once stopRecordThread clears isPlaying. For
 * codecs other than 0, video frames are dropped until one whose byte 4 isn't 0x41 arrives.
 */
package alranix.ufo.sdk.thread;

import android.util.Log;

import alranix.ufo.sdk.codec.FFRecorder;
import alranix.ufo.sdk.utils.FileUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VideoRecordThread extends Thread {
	private static final int TIMEOUT = 20; // MS
	private int mCodecId;
	private int mWidth;
	private int mHeight;
	private boolean gotFirstIFrame;
	private String mId;
	private String mRecordFileName;
	private boolean isPlaying = true;
	private boolean isAudio;
	FFRecorder mRecorder;
	private LinkedBlockingQueue<RecordData> recordData = new LinkedBlockingQueue<>();

	public VideoRecordThread(String did, int codecId, int width, int height, boolean hasAudio) {
		mCodecId = codecId;
		mId = did;
		mWidth = width;
		mHeight = height;
		isAudio = hasAudio;
		if (mCodecId == 0) {
			gotFirstIFrame = true;
			mRecordFileName = FileUtil.createMediaFileName(mId, FileUtil.VIDEO_DIR, ".avi");
		} else {
			mRecordFileName = FileUtil.createMediaFileName(mId, FileUtil.VIDEO_DIR, ".avi");
		}
		mRecorder = new FFRecorder();
	}

	/**
	 * Both setters forward directly to the recorder, which exists from construction, so they can
	 * be called before start.
	 */
	public void setVideoFrame(int frame) {
		mRecorder.setVideoFrame(frame);
	}

	public void setAudioFrame(int frame) {
		mRecorder.setAudioFrame(frame);
	}

	public void stopRecordThread() {
		isPlaying = false;
	}

	public void record(byte[] data) {
		// Frames are queued from the start until the recording stops.
		if (isPlaying) {
			if (!gotFirstIFrame) {
				if (data[4] == 0x41) return; // 没有出现关键帧
				gotFirstIFrame = true;
			}
			RecordData frame = new RecordData(data, false);
			// The queue is read into a local so a null set by run after stopping is not
			// dereferenced between the check and the offer.
			LinkedBlockingQueue<RecordData> queue = recordData;
			if (queue != null) queue.offer(frame);
		}
	}

	public boolean isRecordAudio() {
		return isAudio;
	}

	public void recordAudio(byte[] data) {
		if (isPlaying) {
			RecordData frame = new RecordData(data, true);
			LinkedBlockingQueue<RecordData> queue = recordData;
			if (queue != null) queue.offer(frame);
		}
	}

	/**
	 * Swaps the four-character extension for .jpg, e.g. "x.avi" becomes "x.jpg".
	 */
	public String getVideoThumbnailName() {
		return mRecordFileName.substring(0, mRecordFileName.length() - 4) + ".jpg";
	}

	@Override
	public void run() {
		Log.e("SDK_LOG_TAG: ", "start recording audio state: " + isAudio + "codec: " + mCodecId + "path: " + mRecordFileName);
		// If initRecorder returns 0 or less, or the recording was stopped before, the loop never runs
		// and queued frames are discarded.
		isPlaying = mRecorder.initRecorder(mRecordFileName, mCodecId, mWidth, mHeight, isAudio) > 0 && isPlaying;
		while (isPlaying) {
			try {
				RecordData frame = recordData.poll(TIMEOUT, TimeUnit.MILLISECONDS);
				if (frame != null) {
					if (frame.audio) {
						mRecorder.recordAudio(frame.data, frame.data.length);
					} else {
						mRecorder.recordVideo(frame.data, frame.data.length);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The queue is set to null only after isPlaying is false; record()/recordAudio() check
		// isPlaying, and then the queue, before offering.
		recordData.clear();
		recordData = null;
		mRecorder.deinitRecorder();
		Log.e("SDK_LOG_TAG: ", "end recording!!!");
	}

	/**
	 * Pairs a frame with a flag telling run whether to write it as audio or video.
	 */
	private class RecordData {
		public RecordData(byte[] data, boolean audio) {
			this.data = data;
			this.audio = audio;
		}

		byte[] data;
		boolean audio;
	}

}
