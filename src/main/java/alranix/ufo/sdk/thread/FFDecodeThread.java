/*
 * Decodes queued frames with an FFDecoder on its own thread: doDecode queues, run decodes and
 * passes the callback the decoder's output pointer instead of bytes. Without a decoder, isPlaying
 * starts false, so nothing is queued and run exits at once.
 */
package alranix.ufo.sdk.thread;

import alranix.ufo.sdk.codec.FFDecoder;
import alranix.ufo.sdk.utils.FileUtil;

import java.util.concurrent.LinkedBlockingQueue;

public class FFDecodeThread extends ADecoder {

	protected String mPath;
	FFDecoder mDecoder;
	public FFDecodeThread(int codecId, int pixFormat, int w, int h) {
		super(codecId, w, h);
		mVideoQueue = new LinkedBlockingQueue<>();

		mDecoder = FFDecoder.getDecoder(codecId, pixFormat, w, h);
		isPlaying = mDecoder != null;
	}

	public void doDecode(byte[] data) {
		if (isPlaying) {
			if (mGotIFrame) {
				mVideoQueue.offer(data);
			} else { // MJPEG好像不会走这里
				if (data[4] != 0x41) { // 是否为I帧
					mGotIFrame = true;
					mVideoQueue.offer(data);
				}
			}
		}
	}

	public void snapshot(String path) {
		mPath = path;
	}

	@Override
	public void run() {
		long index = mDecoder != null ? mDecoder.getDecodedDataPtr() : 0;
		while (isPlaying) {
			byte[] data = getDataFromQueue();
			if (data != null) {
				if (mDecoder.decode(data, data.length) > 0) {
					if (mDataCallback != null) {
						mDataCallback.onVideoData(index, null, mWidth, mHeight);
					}
					// A snapshot request is served once, by the next successfully decoded frame.
					if (mPath != null) {
						if (isMJPEG) {
							FileUtil.saveData(mPath, data);
						} else {
							mDecoder.snapshot(mPath);
						}
						mPath = null;
					}
				}
			}
		}
		if (mDecoder != null) {
			mDecoder.deinitDecoder();
			mDecoder = null;
		}
		mVideoQueue.clear();
	}

	protected byte[] getDataFromQueue() {
		byte[] working = mVideoQueue.poll();
		// When over 20 frames remain after taking one, MJPEG drops the backlog; otherwise the last
		// frame whose byte 4 isn't 0x41 is kept and mGotIFrame is reset so doDecode waits for the
		// next such frame.
		if (mVideoQueue.size() > MAX_FRAMES) {
			if (isMJPEG) {
				mVideoQueue.clear();
			} else {
				while (mVideoQueue.size() > 0) {
					byte[] data = mVideoQueue.poll();
					if (data != null && data[4] != 0x41) {
						working = data;
					}
				}
				mGotIFrame = false;
			}
		}
		return working;
	}
}
