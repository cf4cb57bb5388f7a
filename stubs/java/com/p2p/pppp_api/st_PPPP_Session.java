package com.p2p.pppp_api;

/**
 * Stands in for the P2P library's session record (com.p2p.pppp_api.st_PPPP_Session), which
 * PPPP_APIs.PPPP_Check fills and PPPSocket prints.
 */
public class st_PPPP_Session {
    int Skt;
    String RemoteIP;
    int RemotePort;
    String MyLocalIP;
    int MyLocalPort;
    String MyWanIP;
    int MyWanPort;
    int ConnectTime;
    String DID;
    int CorD;
    int Mode;

    public int getSkt() {
        return Skt;
    }

    public String getRemoteIP() {
        return RemoteIP;
    }

    public int getRemotePort() {
        return RemotePort;
    }

    public String getMyLocalIP() {
        return MyLocalIP;
    }

    public int getMyLocalPort() {
        return MyLocalPort;
    }

    public String getMyWanIP() {
        return MyWanIP;
    }

    public int getMyWanPort() {
        return MyWanPort;
    }

    /** Seconds since the session was made. */
    public int getConnectTime() {
        return ConnectTime;
    }

    public String getDID() {
        return DID;
    }

    /** 0: this side is the client, 1: the device. */
    public int getCorD() {
        return CorD;
    }

    /** 0: a direct (P2P) connection, 1: relayed. */
    public int getMode() {
        return Mode;
    }
}
