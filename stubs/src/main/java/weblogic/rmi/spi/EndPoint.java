package weblogic.rmi.spi;

/**
 * Stand-in of WebLogic's EndPoint, not WebLogic's code: the peer a request came from.
 */
public class EndPoint {
    private final Channel remoteChannel;

    public EndPoint(Channel remoteChannel) {
        this.remoteChannel = remoteChannel;
    }

    public Channel getRemoteChannel() {
        return remoteChannel;
    }
}
