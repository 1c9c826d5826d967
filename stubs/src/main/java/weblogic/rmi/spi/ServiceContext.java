package weblogic.rmi.spi;

/**
 * Stand-in of WebLogic's ServiceContext, not WebLogic's code: data that travels with a message
 * under an id.
 */
public interface ServiceContext {

    int getContextId();

    Object getContextData();
}
