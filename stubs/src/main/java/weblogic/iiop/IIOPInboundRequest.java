package weblogic.iiop;

import weblogic.rmi.spi.EndPoint;
import weblogic.rmi.spi.InboundRequest;

/**
 * Stand-in of WebLogic's IIOP inbound request, not WebLogic's code. The received message is held
 * in the field named request, where the server side looks for it by reflection.
 */
public class IIOPInboundRequest implements InboundRequest {
    private final RequestMessage request;
    private final EndPoint endPoint;

    public IIOPInboundRequest(RequestMessage request, EndPoint endPoint) {
        this.request = request;
        this.endPoint = endPoint;
    }

    public EndPoint getEndPoint() {
        return endPoint;
    }
}
