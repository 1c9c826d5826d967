package valvadex.weblogic.rmi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;

import valvadex.agent.Configure;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import weblogic.rmi.cluster.ClusterableRemoteRef;
import weblogic.rmi.extensions.server.RemoteReference;
import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.internal.BasicServerRef;
import weblogic.rmi.spi.Channel;
import weblogic.rmi.spi.EndPoint;
import weblogic.rmi.spi.InboundRequest;

/**
 * Plays the host for the tests: hands in original bodies and calls the woven methods as the
 * weaver and WebLogic would.
 */
public class Host {

    /** Puts back the settings the stand-ins start with and unbinds the thread's transaction. */
    public static void reset() {
        ConfTrace.trace_weblogic_rmi_enabled = true;
        ConfTrace.trace_weblogic_ejb_enabled = true;
        ConfTrace.trace_weblogic_rmi_header_enabled = false;
        ConfTrace.trace_weblogic_rmi_header_ignore_keys.clear();
        ConfTrace.trace_remote_ip6_enabled = false;
        ConfTrace.trace_error_httpc_time_max = 10000;
        ConfMTrace.stat_mtrace_enabled = true;
        ConfMTrace.mtid_mtrace_enabled = true;
        ConfMTrace.mtrace_traceparent_enabled = true;
        Configure.getInstance().httpc_enabled = true;
        TraceContextManager.setLocalContext(null);
    }

    /** An original body that notes the transaction it runs in, then returns result or throws thrown. */
    public static OriginMethod.Body body(final TraceContext[] seen, final Object result, final Exception thrown) {
        return new OriginMethod.Body() {
            public Object call() throws Throwable {
                seen[0] = TraceContextManager.getLocalContext();
                if (thrown != null) {
                    throw thrown;
                }
                return result;
            }
        };
    }

    public static Channel channel(String ip, int port) throws Exception {
        return new Channel(InetAddress.getByName(ip), port);
    }

    /** ClusterableRemoteRef.invoke is private: the weaver calls it, and so does this. */
    public static Object remoteInvoke(RemoteReference ref, Method method, OriginMethod.Body body) throws Throwable {
        Method invoke = ClusterableRemoteRef.class.getDeclaredMethod("invoke",
                RemoteReference.class, RuntimeMethodDescriptor.class, Object[].class, Method.class);
        invoke.setAccessible(true);
        OriginMethod.push(body);
        try {
            return invoke.invoke(new ClusterableRemoteRef() {}, ref, new RuntimeMethodDescriptor(method), new Object[0], method);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Dispatches request on a server thread, as WebLogic does; returns the server transaction that
     * the body ran in. The dispatch must end that transaction, and throw just what the body threw.
     */
    public static TraceContext dispatch(final Method method, final InboundRequest request, final Exception thrown) throws Throwable {
        final TraceContext[] seen = new TraceContext[1];
        final Throwable[] failure = new Throwable[1];
        Thread server = new Thread() {
            public void run() {
                OriginMethod.push(body(seen, null, thrown));
                try {
                    new BasicServerRef() {}.invoke(new RuntimeMethodDescriptor(method), request, null);
                    if (thrown != null) {
                        failure[0] = new AssertionError("the body's exception was not rethrown");
                    }
                } catch (Throwable t) {
                    if (t != thrown) {
                        failure[0] = t;
                    }
                }
                if (TraceContextManager.getLocalContext() != null) {
                    failure[0] = new AssertionError("the server transaction was not ended");
                }
            }
        };
        server.start();
        server.join();
        if (failure[0] != null) {
            throw failure[0];
        }
        return seen[0];
    }

    public static EndPoint client(String ip) throws Exception {
        return new EndPoint(channel(ip, 50123));
    }
}
