package weblogic.rmi.extensions.server;

import weblogic.rmi.spi.Channel;
import weblogic.rmi.spi.HostID;

/**
 * Stand-in of WebLogic's RemoteReference, not WebLogic's code: where a remote object lives.
 */
public class RemoteReference {
    private final HostID hostID;
    private final Channel channel;

    public RemoteReference(HostID hostID, Channel channel) {
        this.hostID = hostID;
        this.channel = channel;
    }

    public HostID getHostID() {
        return hostID;
    }

    public Channel getChannel() {
        return channel;
    }
}
