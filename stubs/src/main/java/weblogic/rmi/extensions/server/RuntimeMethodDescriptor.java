package weblogic.rmi.extensions.server;

import java.lang.reflect.Method;

/**
 * Stand-in of WebLogic's RuntimeMethodDescriptor, not WebLogic's code: the remote method called.
 */
public class RuntimeMethodDescriptor {
    private final Method method;

    public RuntimeMethodDescriptor(Method method) {
        this.method = method;
    }

    public Method getMethod() {
        return method;
    }

    public Class getDeclaringClass() {
        return method == null ? null : method.getDeclaringClass();
    }
}
