package weblogic.rmi.spi;

/**
 * Stand-in of WebLogic's InboundRequest, not WebLogic's code: a request received by a server.
 */
public interface InboundRequest {

    EndPoint getEndPoint();
}
