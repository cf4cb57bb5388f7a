package alranix.ufo.sdk.socket;

/**
 * Every operation here is a no-op: opening never connects, and writes are dropped.
 */
public class ThSocket extends ASocket {

	public ThSocket(ASocketCallback cb, String uid, String dns, int ver, int lport) {
		super(cb, uid, dns, ver, lport);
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
