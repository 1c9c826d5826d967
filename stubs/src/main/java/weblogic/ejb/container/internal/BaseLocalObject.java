package weblogic.ejb.container.internal;

/**
 * Stand-in of WebLogic's EJB local object, not WebLogic's code.
 */
public class BaseLocalObject {
}
