package weblogic.rmi.spi;

import java.net.InetAddress;

/**
 * Stand-in of WebLogic's Channel, not WebLogic's code: one end of a connection.
 */
public class Channel {
    private final InetAddress address;
    private final int port;

    public Channel(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    public String getPublicAddress() {
        return address.getHostAddress();
    }

    public int getPublicPort() {
        return port;
    }

    public InetAddress getInetAddress() {
        return address;
    }
}
