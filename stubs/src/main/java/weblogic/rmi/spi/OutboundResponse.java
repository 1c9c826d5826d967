package weblogic.rmi.spi;

/**
 * Stand-in of WebLogic's OutboundResponse, not WebLogic's code: the response of a dispatch, which
 * the plug-in only passes on.
 */
public interface OutboundResponse {
}
