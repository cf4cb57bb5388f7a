/*
 * Links to a device through the PPPP peer-to-peer library: socketOpen connects by uid, signals the
 * callback, then blocks its thread in a read loop until an error or socketClose. Writes go out on
 * channel 2 behind an 8-byte header; reads come from channel 1 as an 8-byte header plus a body of
 * the length it names. The session handle is shared by all calls and is -1 after closing.
 */
package alranix.ufo.sdk.socket;

import android.util.Log;

import alranix.ufo.sdk.utils.DataUtil;

import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_PPPP_Session;

public class PPPSocket extends ASocket {
	private final static int LEN = 1024 * 8;
	private final static byte CHANNEL_DATA = 1;
	private final static byte CHANNEL_IOCTRL = 2;

	private final static int HEADER_LEN = 8;

	private int session;

	public PPPSocket(ASocketCallback cb, String uid, String host, int port, int aliveTime) {
		super(cb, uid, host, port, aliveTime);
	}

	@Override
	public void socketOpen() {
		// A negative handle means the connection failed; only its sign decides below whether the
		// read loop starts.
		session = PPPP_APIs.PPPP_Connect(mUid, (byte)1, 0);
		Log.e("SDK_LOG_TAG: ", "p2p connect session : " + session);
		st_PPPP_Session session_ready = new st_PPPP_Session();
		if (0 == PPPP_APIs.PPPP_Check(session, session_ready))
		{
			// 模式 0 为 P2P，否则为中继
			String mode = (session_ready.getMode() == 0) ? "P2P" : "RLY";
			System.out.println(String.format("  ----Session Ready: -%sdk----", mode));
			System.out.println(String.format("  Socket: %d, mode:%d", session_ready.getSkt(), session_ready.getMode()));
			System.out.println(String.format("  Remote Addr: %sdk:%d", session_ready.getRemoteIP(), session_ready.getRemotePort()));
			System.out.println(String.format("  My Lan Addr: %sdk:%d", session_ready.getMyLocalIP(), session_ready.getMyLocalPort()));
			System.out.println(String.format("  My Wan Addr: %sdk:%d", session_ready.getMyWanIP(), session_ready.getMyWanPort()));
			System.out.println(String.format("  Connection time: %d", session_ready.getConnectTime()));
			System.out.println(String.format("  DID: %sdk", session_ready.getDID()));
		    String c_d = (session_ready.getCorD() == 0) ? "Client" : "Device";
		    Log.e("SDK_LOG_TAG: ", String.format("  I am : %sdk", c_d));
		}
		if (session >= 0) {
			if (mCallback != null) mCallback.socketDidConnected();
			run(); // 该方法阻塞整个线程
		} else {
			if (mCallback != null) mCallback.socketDidDisconnected();
		}
	}

	@Override
	public void socketWrite(byte[] data, boolean encrypt) {
		// p2p 数据不进行加密
		socketWrite(data);
	}

	@Override
	public void socketWrite(byte[] data) {
		int len = data != null ? data.length : 0;
		if (len > 0) {
			// Header layout: 0xFE, two length bytes, 0x10 0x20 0x30, a check byte, 0xFD, then the
			// payload from offset 8.
			byte[] cb = new byte[data.length + HEADER_LEN];
			byte[] ln = DataUtil.shotToBytes(len);
			System.arraycopy(ln, 0, cb, 1, 2);
			cb[0] = (byte)0xFE;
			cb[3] = (byte)0x10;
			cb[4] = (byte)0x20;
			cb[5] = (byte)0x30;
			// The check byte makes bytes 1 to 6 sum to 85 modulo 256; e.g. if the length bytes sum
			// to 4, 85 - (4 + 96) = -15, stored as 0xF1.
			cb[6] = (byte)(85 - (cb[1] + cb[2] + cb[3] + cb[4] + cb[5]));
			cb[7] = (byte)0xFD;
			System.arraycopy(data, 0, cb, 8, len);
			PPPP_APIs.PPPP_Write(session, CHANNEL_IOCTRL, cb, cb.length);
		}
	}

	@Override
	public void socketClose() {
		if (session >= 0) {
			PPPP_APIs.PPPP_Close(session);
			session = -1;
		}
		mIsRuning = false;
	}

	private void run() {
		byte[] buffer = new byte[LEN];
		mIsRuning = true;
		// Positive counts go to the callback, zero is reported as an error but reading continues,
		// and a negative result ends the loop; socketClose clearing mIsRuning also stops it after
		// the pending read returns.
		while (mIsRuning) {
			int ret = doReadData(buffer);
			if (ret > 0) {
				if (mCallback != null) mCallback.socketDidReadData(buffer, ret);
			} else {
				if (mCallback != null) mCallback.socketDidError(ret);
				if (ret < 0) break;
			}
		}
		socketClose();
		if (mCallback != null) {
			mCallback.socketDidDisconnected();
		}
	}

	/*
	 * 返回读取的数据长度为设备发送的长度 ret < 0:表示出错，断开网络
	 */
	private int doReadData(byte[] buffer) {
		// Reads the 8-byte header first, then uses the length held in header bytes 1-2 to read the
		// body into the same buffer, overwriting the header; a length outside 0..8192 is treated
		// as fatal.
		int[] len = new int[] { HEADER_LEN };

		int ret = PPPP_APIs.PPPP_Read(session, CHANNEL_DATA, buffer, len, -1);
		if (ret < 0) return ret;
		if (len[0] > 0) { // 已读到包头
			len[0] = DataUtil.bytesToShort(buffer, 1); // 读取数据包长度
			if (len[0] < 0 || len[0] > buffer.length) return -1;
			ret = PPPP_APIs.PPPP_Read(session, CHANNEL_DATA, buffer, len, -1);
			if (ret < 0) return ret;
			return len[0];
		}
		return 0;
	}
}
