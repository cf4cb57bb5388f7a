/*
 * Receives a UDP video stream: openUDPVideo starts one background thread, which opens a socket,
 * sends a one-byte packet twice to the host's video port and then passes each received datagram to
 * the UDPVideoHandle. closeUDPVideo closes the socket, which ends the receive loop; the thread
 * then resets the handler and clears isStarted so the stream can be opened again.
 */
package alranix.ufo.sdk.socket;

import android.util.Log;

import alranix.ufo.sdk.utils.SocketUtil;
import alranix.ufo.sdk.utils.UDPVideoHandle;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public final class VideoSocket {
	private UDPVideoHandle mHandler;
	private DatagramSocket mVideoSocket;
	private String mHost;
	private boolean isStarted;

	private DatagramPacket mSendPacket;

	public VideoSocket(UDPVideoHandle handler, String ip) {
		mHandler = handler;
		mHost = ip;
	}

	private void initSocket(String ip) {
		try {
			mVideoSocket = new DatagramSocket();
			byte[] buff = new byte[1];
			buff[0] = 1;
			mSendPacket = new DatagramPacket(buff, buff.length, InetAddress.getByName(ip), SocketUtil.VIDEO_PORT);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// A failed setup leaves mVideoSocket null, so the thread skips sending and receiving.
			this.closeUDPVideo();
		} catch (SocketException e) {
			e.printStackTrace();
			this.closeUDPVideo();
		}
	}

	public void openUDPVideo() {
		if (!isStarted) {
			isStarted = true;
			new UDPSocketThread().start();
		}
	}

	public void closeUDPVideo() {
		if (mVideoSocket != null) {
			mVideoSocket.close();
			mVideoSocket = null;
			isStarted = false;
		}
	}

	private class UDPSocketThread extends Thread {

		@Override
		public void run() {
			initSocket(mHost);
			if (mVideoSocket != null) {
				try {
					mVideoSocket.send(mSendPacket);
					mVideoSocket.send(mSendPacket);
				} catch (IOException e) {
					e.printStackTrace();
					closeUDPVideo();
				}
			}
			Log.e("SDK_LOG_TAG: ", "UDPSocketThread start" + isStarted);
			DatagramPacket packet = new DatagramPacket(new byte[SocketUtil.UDP_RECV_PACKET_SIZE], SocketUtil.UDP_RECV_PACKET_SIZE);
			DatagramSocket socket;
			// The field is copied once per pass so the receive uses the reference just checked;
			// the packet's array is reused, so each datagram overwrites the previous one.
			while ((socket = mVideoSocket) != null) {
				try {
					socket.receive(packet);
					if (packet.getLength() > 0) {
						mHandler.addToParse(packet.getData(), packet.getLength());
					}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}
			mHandler.reInit();
			isStarted = false;
			Log.e("SDK_LOG_TAG: ", "UDPSocketThread end");
		}
	}
}
