package weblogic.ejb.container.internal;

import java.lang.reflect.Method;

/**
 * Stand-in of WebLogic's EJB MethodDescriptor, not WebLogic's code: the bean method called.
 */
public class MethodDescriptor {
    private final Method method;

    public MethodDescriptor(Method method) {
        this.method = method;
    }

    public Method getMethod() {
        return method;
    }
}
