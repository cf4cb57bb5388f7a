/*
 * Plays 16 kHz mono 16-bit PCM: audioPlay queues buffers from any thread and the run loop writes
 * them to an AudioTrack in arrival order. audioOpen must succeed before start, since run uses the
 * track it creates.
 */
package alranix.ufo.sdk.thread;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioPlayerThread extends Thread {
	private static final int SAMPLERATE = 16000;
	private static final int TIMEOUT = 20; // MS

	private AudioTrack track;
	private LinkedBlockingQueue<byte[]> audioData = new LinkedBlockingQueue<>();
	private boolean isPlaying = true;

	public boolean audioOpen() {
		try {
			int bufferSize = AudioTrack.getMinBufferSize(SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void audioClose() {
		isPlaying = false;
	}

	public void audioPlay(byte[] data) {
		audioData.offer(data);
	}

	@Override
	public void run() {
		track.play();
		while (isPlaying) {
			byte[] cache;
			try {
				// The 20 ms timeout lets the loop notice audioClose promptly; afterwards pending
				// buffers are dropped and the track is released.
				cache = audioData.poll(TIMEOUT, TimeUnit.MILLISECONDS);
				if (cache != null) {
					track.write(cache, 0, cache.length);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		audioData.clear();
		track.stop();
		track.release();
		track = null;
	}
}
