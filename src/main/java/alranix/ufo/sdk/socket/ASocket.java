/*
 * Base for the SDK's connection classes: it holds the target uid, host, port, run flag and
 * callback, and declares the open, write and close operations that subclasses implement. Its own
 * logic is a keep-alive timer that calls the callback's socketKeepAlive at a fixed period once
 * started.
 */
package alranix.ufo.sdk.socket;

import java.util.Timer;
import java.util.TimerTask;

public abstract class ASocket {
    public static final int ERR_CONNECT = -1;
    public static final int ERR_SELECT = -2;
    public static final int ERR_WRITE = -3;
    public static final int ERR_READ = -4;
    protected String mUid;
    protected String mHost;
    protected int mPort;
    protected boolean mIsRuning;
    protected ASocketCallback mCallback;
    protected int mAliveTime;

    private Timer mTimer;

    public ASocket(ASocketCallback callback, String uid, String host, int port, int aliveTime) {
        this.mHost = host;
        this.mPort = port;
        this.mUid = uid;
        this.mCallback = callback;
        this.mAliveTime = aliveTime;
    }

    /**
     * Fires at once, then every mAliveTime seconds, and a second call while running does nothing.
     * mAliveTime must be positive, because Timer rejects a period of zero or less, as 0 * 1000
     * would give.
     */
    public void startTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.socketKeepAlive();
                    }
                }
            }, 0, mAliveTime * 1000);
        }
    }

    public void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public abstract void socketClose();

    public abstract void socketWrite(byte[] data);

    public abstract void socketWrite(byte[] data, boolean isFirst);

    public abstract void socketOpen();

    public interface ASocketCallback {
        void socketDidReadData(byte[] data, int length);

        void socketDidError(int type);

        void socketDidConnected();

        void socketDidDisconnected();

        void socketKeepAlive();
    }
}
