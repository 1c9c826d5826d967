package weblogic.ejb.container.internal;

/**
 * Stand-in of WebLogic's EJB remote object, not WebLogic's code.
 */
public class BaseRemoteObject {
}
