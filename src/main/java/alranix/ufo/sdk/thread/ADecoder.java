/*
 * Base decoder thread holding frame size and codec type; codec 0 is treated as MJPEG and counts as
 * already past the first key frame. Its doDecode forwards raw data straight to the callback with
 * index 0, and loops driven by isPlaying stop when closeDecoder clears it.
 */
package alranix.ufo.sdk.thread;

import alranix.ufo.sdk.CAM;

import java.util.concurrent.LinkedBlockingQueue;

public class ADecoder extends Thread {
	protected LinkedBlockingQueue<byte[]> mVideoQueue = null;
	protected boolean isPlaying;

	protected int mWidth;
	protected int mHeight;
	protected int mVideoType; // 解码器类型
	protected boolean isMJPEG; // 是否为MJPEG
	protected boolean mGotIFrame;	// 等待第一帧出现
	protected static final int MAX_FRAMES = 20; // 最大缓存队列

	protected CAM.CAMSDKVideoCallback mDataCallback;

	public ADecoder(int codecId, int w, int h) {
		mWidth = w;
		mHeight = h;
		mVideoType = codecId;
		isMJPEG = mVideoType == 0;
		mGotIFrame = isMJPEG;
		isPlaying = true;
	}

	public void closeDecoder() {
		isPlaying = false;
	}

	public void doDecode(byte[] data) {
		if (mDataCallback != null) {
			mDataCallback.onVideoData(0, data, mWidth, mHeight);
		}
	}

	public void snapshot(String path) {
	}

	public void setVideoDataCallback(CAM.CAMSDKVideoCallback cb) {
		mDataCallback = cb;
	}
}
