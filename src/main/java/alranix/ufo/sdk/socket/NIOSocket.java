/*
 * Connects to mHost and mPort with a non-blocking SocketChannel and runs the whole connection on
 * the thread that calls socketOpen. A single selector loop finishes the connect, reads incoming
 * data into a shared buffer for the callback, and drains a queue of outgoing buffers after every
 * wakeup. Other threads write by queueing data and waking the selector, and close by clearing the
 * run flag and waking it. When the loop ends, it flushes what it can, closes the channel and
 * selector, empties the queue and reports socketDidDisconnected.
 */
package alranix.ufo.sdk.socket;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

public class NIOSocket extends ASocket {
    private SocketChannel mSocketChannel;
    /**
     * Reused for every read of up to 8192 bytes, so data handed to the callback is valid only
     * until the next read.
     */
    private ByteBuffer mReadBuffer;
    /**
     * Buffers are offered by any thread and drained, in order, by the loop thread.
     */
    private LinkedBlockingDeque<byte[]> mWiteQueue;
    private Selector mSelector;


    public NIOSocket(ASocketCallback callback, String uid, String host, int port, int aliveTime) {
        super(callback, uid, host, port, aliveTime);
        this.mReadBuffer = ByteBuffer.allocate(8192);
        this.mWiteQueue = new LinkedBlockingDeque<byte[]>();
        this.mSocketChannel = null;
    }

    @Override
    public void socketWrite(byte[] data) {
        // The selector must already exist, which socketOpen ensures; while not running, the data
        // is dropped. Queued data goes out on the next loop pass, which wakeup forces.
        if (mIsRuning) {
            mWiteQueue.offer(data);
            mSelector.wakeup();
        }
    }

    @Override
    public void socketWrite(byte[] data, boolean isFirst) {
        // With isFirst the data is written directly on the caller's thread and goes out ahead of
        // anything queued. A failure reports ERR_WRITE and stops the loop.
        if (isFirst) {
            try {
                mSocketChannel.write(ByteBuffer.wrap(data));
                mSelector.wakeup();
            } catch (IOException e) {
                e.printStackTrace();
                sockErrorCallback(ERR_WRITE);
                mIsRuning = false;
            }
        } else {
            socketWrite(data);
        }
    }

    @Override
    public void socketClose() {
        if (mSocketChannel != null) {
            // While connected, the loop thread owns the channel, so closing is left to it:
            // clearing the flag and waking the selector ends the loop, which then flushes and
            // closes. A channel that is not connected is closed here directly.
            if (mSocketChannel.isConnected()) {
                if (mWiteQueue.size() > 0) {
                    Log.e("SDK_LOG_TAG: ", "try to close socket,queue size: " + mWiteQueue.size());
                }
                mIsRuning = false;
                mSelector.wakeup();
            } else {
                try {
                    mSocketChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        mIsRuning = false;
    }

    @Override
    public void socketOpen() {
        // Blocks the calling thread until the loop ends. The flag is set before init, so a failed
        // init clears it and the loop is skipped.
        mIsRuning = true;
        initSocketChannel();
        Log.e("SDK_LOG_TAG: ", " start " + mIsRuning + " host: " + mHost + " port: " + mPort);
        while (mIsRuning) {
            try {
                // Returns on a ready key or on a wakeup from a write or close. A select failure
                // reports ERR_SELECT and ends the loop after this pass.
                mSelector.select();
            } catch (IOException e) {
                e.printStackTrace();
                mIsRuning = false;
                sockErrorCallback(ERR_SELECT);
            }
            // The queue is drained after every wakeup, not only when the channel is writable.
            socketWrite();
            Set<SelectionKey> selectedKeys = mSelector.selectedKeys();
            Iterator<SelectionKey> iterator = selectedKeys.iterator();
            while (iterator.hasNext()) {
                SelectionKey selectedKey = iterator.next();
                // Keys must be removed from the selected set by hand, or the next select reports
                // them again.
                iterator.remove();
                if (!selectedKey.isValid())
                    continue;
                if (selectedKey.isConnectable()) {
                    socketConnected(selectedKey);
                } else if (selectedKey.isReadable()) {
                    socketRead(selectedKey);
                } else if (selectedKey.isWritable()) {
                }
            }
        }
        Log.e("SDK_LOG_TAG: ", "end socket thread  queue size :" + mWiteQueue.size());
        if (mSocketChannel != null) {
            // A last flush before closing; if the channel never connected, the queue is dropped
            // instead.
            socketWrite();
            try {
                mSocketChannel.close();
                mSelector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mWiteQueue.clear();
        mReadBuffer.clear();
        mSocketChannel = null;
        // Reported on every exit, including a failed connect, so ERR_CONNECT is always followed by
        // socketDidDisconnected.
        if (mCallback != null) {
            mCallback.socketDidDisconnected();
        }
    }

    private void socketWrite() {
        // Anything queued before the connect finishes is discarded, not kept for later.
        if (!mSocketChannel.isConnected()) {
            mWiteQueue.clear();
            return;
        }
        while (!mWiteQueue.isEmpty()) {
            byte[] data = mWiteQueue.poll();
            try {
                ByteBuffer buffer = ByteBuffer.wrap(data);
                mSocketChannel.write(buffer);
                // For example, if the channel takes 60 of 100 bytes, the position is 60 and a
                // 40-byte copy is put ahead of all other queued data, which keeps the byte order.
                if (buffer.remaining() > 0) {
                    // The unwritten rest goes back to the head and waits for the next wakeup.
                    mWiteQueue.offerFirst(Arrays.copyOfRange(data, buffer.position(), data.length));
                    break;
                } else {
                    mWiteQueue.remove(data);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The failed buffer is not requeued, while the rest stay queued and the loop keeps
                // running.
                sockErrorCallback(ERR_WRITE);
                break;
            }
        }
    }

    /**
     * Drains the queue onto the key's channel and, once the queue is empty, narrows the interest
     * set back to read only.
     */
    private void socketWrite(SelectionKey key) {
        while (!mWiteQueue.isEmpty()) {
            SocketChannel channel = (SocketChannel) key.channel();
            byte[] data = mWiteQueue.poll();
            mWiteQueue.remove(data);
            try {
                ByteBuffer buffer = ByteBuffer.wrap(data);
                channel.write(buffer);
                if (buffer.remaining() > 0) {
                    mWiteQueue.offerFirst(Arrays.copyOfRange(data, buffer.position(), data.length));
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                sockErrorCallback(ERR_WRITE);
                mIsRuning = false;
            }
        }
        if (mWiteQueue.isEmpty()) {
            key.interestOps(SelectionKey.OP_READ);
        }
    }

    private void socketRead(SelectionKey key) {
        SocketChannel channel = (SocketChannel) key.channel();
        int len = 0;
        // Clearing first makes each read start at index 0, so the first len bytes of the array are
        // this read's data.
        mReadBuffer.clear();
        try {
            len = channel.read(mReadBuffer);
        } catch (NotYetConnectedException e) {
            e.printStackTrace();
            sockErrorCallback(ERR_READ);
            mIsRuning = false;
        } catch (IOException e) {
            e.printStackTrace();
            sockErrorCallback(ERR_READ);
            mIsRuning = false;
        }
        // A result of -1 means the peer closed its side, so the key is cancelled, the channel
        // closed and the loop ended. After an exception len stays 0, nothing is dispatched, and
        // the cleared flag ends the loop.
        if (len == -1) {
            try {
                key.cancel();
                channel.close();
                mIsRuning = false;
            } catch (IOException e) {
                e.printStackTrace();
                mIsRuning = false;
            }
            return;
        }
        if (len > 0) {
            handleReadData(mReadBuffer.array(), len);
        }
        key.interestOps(SelectionKey.OP_READ);
    }

    /**
     * 回调到业务层进行逻辑处理
     */
    private void handleReadData(byte[] data, final int length) {
        if (mCallback != null) {
            mCallback.socketDidReadData(data, length);
        }
    }

    private void socketConnected(SelectionKey selectionKey) {
        SocketChannel channel = (SocketChannel) selectionKey.channel();
        // The result of finishConnect becomes the run flag, so the loop continues only once the
        // connection is complete, and socketDidConnected fires only then. A false result or an
        // exception ends the loop.
        if (channel.isConnectionPending()) {
            try {
                mIsRuning = channel.finishConnect();
                if (mIsRuning && mCallback != null) {
                    mCallback.socketDidConnected();
                }
            } catch (IOException e) {
                e.printStackTrace();
                mIsRuning = false;
                return;
            }
            // After the connect, only read readiness is watched; writes are driven by the drain
            // that follows each wakeup.
            selectionKey.interestOps(SelectionKey.OP_READ);
        }
    }

    private void sockErrorCallback(int errorType) {
        if (mCallback != null) {
            mCallback.socketDidError(errorType);
        }
    }

    /**
     * The connect is started in non-blocking mode and usually returns before it completes, so
     * socketConnected finishes it on OP_CONNECT. On any failure the channel and selector are
     * closed, ERR_CONNECT is reported and the flag is cleared.
     */
    private void initSocketChannel() {
        try {
            mSocketChannel = SocketChannel.open();
            mSocketChannel.configureBlocking(false);
            mSelector = SelectorProvider.provider().openSelector();
            mSocketChannel.register(mSelector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ);
            mSocketChannel.connect(new InetSocketAddress(mHost, mPort));
        } catch (IOException e) {
            e.printStackTrace();
            if (mSocketChannel != null) {
                try {
                    mSocketChannel.close();
                    if (mSelector != null) mSelector.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            sockErrorCallback(ERR_CONNECT);
            mSocketChannel = null;
            mIsRuning = false;
        }
    }

}
