package weblogic.rmi.provider;

import java.io.Serializable;

import weblogic.rmi.spi.ServiceContext;

/**
 * Stand-in of WebLogic's BasicServiceContext, not WebLogic's code: a service context that holds
 * its data. User contexts are not told apart here.
 */
public class BasicServiceContext implements ServiceContext, Serializable {
    private static final long serialVersionUID = 1L;
    private final int id;
    private final Object data;

    public BasicServiceContext(int id, Object data, boolean user) {
        this.id = id;
        this.data = data;
    }

    public int getContextId() {
        return id;
    }

    public Object getContextData() {
        return data;
    }
}
