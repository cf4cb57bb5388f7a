/*
 * Captures 8 kHz mono 16-bit microphone audio and hands it to a callback in packets: init creates
 * the recorder and must succeed before start, and run loops until deinit, then stops and releases
 * the recorder.
 */
package alranix.ufo.sdk.thread;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class SpeakerThread extends Thread {
	private boolean isCapturing = false;
	private AudioRecord mAudioRecord = null;

	private static final int AUDIO_BUFFER_SIZE = 800;

	private SpeakerCallback mCallback = null;

	public interface SpeakerCallback {
		void onSpeak(byte[] ba);
	}

	public SpeakerThread(SpeakerCallback callback) {
		mCallback = callback;
	}

	@Override
	public void run() {
		Log.e(" SpeakerThread : ", " start ");
		mAudioRecord.startRecording();
		while (isCapturing) {
			// A new 804-byte array each pass, so the callback may keep it: four fixed header
			// bytes, then up to 800 audio bytes; the whole array is passed even if fewer bytes
			// were read.
			byte[] audio = new byte[AUDIO_BUFFER_SIZE + 4];
			audio[0] = (byte)0x0F;
			audio[1] = 0x13;
			audio[2] = 0x03;
			audio[3] = 0x20;
			int bufferRead = mAudioRecord.read(audio, 4, AUDIO_BUFFER_SIZE);
			Log.e("SpeakThread: ", " write: " + bufferRead);
			if (mCallback != null) {
				mCallback.onSpeak(audio);
			}
		}

		mAudioRecord.stop();
		mAudioRecord.release();
		mAudioRecord = null;
		Log.e(" SpeakerThread : ", " end ");
	}

	public void deinit() {
		isCapturing = false;
	}

	public boolean init() {
		try {
			int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		isCapturing = true;
		return true;
	}

}
