/*
 * Sends flight control bytes as UDP datagrams to one configured host and port. initUdp opens the
 * socket and resolves the host once, sendCtrlData sends each buffer through one reused packet, and
 * deInitUdp closes the socket. Sends before initUdp or after deInitUdp return false.
 */
package alranix.ufo.sdk.socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * 用户控制飞行器
 */
public final class FlyCtrlSocket {
    /**
     * The ufo.fly.host system property can override this host.
     */
    private static final String UDP_HOST = System.getProperty("ufo.fly.host", "192.179.8.1");
    private static final int UDP_PORT = 8898;

    private DatagramSocket ctrlSocket = null;
    private InetAddress adress = null;
    private DatagramPacket sendPacket = null;

    /**
     * Returns true without reopening when the socket is already open; on a failure the partial
     * state is cleared and false is returned.
     */
    public boolean initUdp() {
        boolean b = false;
        if (ctrlSocket == null) {
            try {
                ctrlSocket = new DatagramSocket();

                ctrlSocket.setBroadcast(true);
                adress = InetAddress.getByName(UDP_HOST);
                b = true;
            } catch (SocketException e) {
                e.printStackTrace();
                deInitUdp();
            } catch (UnknownHostException e) {
                e.printStackTrace();
                deInitUdp();
            }
        } else {
            b = true;
        }

        return b;
    }

    public boolean sendCtrlData(byte[] data) {
        if (ctrlSocket != null) {
            if (sendPacket == null) {
                // The packet is built once. Later calls swap in the new buffer with setData, which
                // also resets the length to that buffer's full size and keeps the address and
                // port.
                sendPacket = new DatagramPacket(data, data.length, adress, UDP_PORT);
            } else {
                sendPacket.setData(data);
            }
            try {
                ctrlSocket.send(sendPacket);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void deInitUdp() {
        if (ctrlSocket != null) {
            ctrlSocket.close();
            ctrlSocket = null;
            // Clearing the packet makes the next send after initUdp build it again against the
            // newly resolved address.
            sendPacket = null;
            adress = null;
        }
    }
}
