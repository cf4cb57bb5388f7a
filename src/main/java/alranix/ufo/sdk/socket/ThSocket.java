/*
 * Implements every socket operation as an empty method, so opening, writing and closing have no
 * effect and never reach the callback.
 */
package alranix.ufo.sdk.socket;

public class ThSocket extends ASocket {

	public ThSocket(ASocketCallback cb, String uid, String host, int port, int aliveTime) {
		super(cb, uid, host, port, aliveTime);
	}

	@Override
	public void socketWrite(byte[] data, boolean encrypt) {
	}

	@Override
	public void socketWrite(byte[] data) {
	}

	@Override
	public void socketOpen() {
	}

	@Override
	public void socketClose() {
	}
}
