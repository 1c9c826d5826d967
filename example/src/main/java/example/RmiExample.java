/*
 * Runs four RMI scenarios, each inside a client transaction that inClientTx opens and ends, so
 * every woven entry point has a transaction to record into. Original bodies are handed to
 * OriginMethod.push just before the woven method that runs them, so each push must come right
 * before the call it belongs to. Requests cross from the calling thread to a separate server
 * thread as serialized message bytes in serve, and that server thread always runs the same EJB
 * container body: a remote wrapper invoke that nests a local wrapper invoke. Scenario 3 changes
 * shared static ConfTrace settings; it switches header recording back off afterwards but leaves
 * the added ignore key in the list.
 */
package example;

import java.lang.reflect.Method;
import java.net.InetAddress;

import org.omg.CORBA.portable.ObjectImpl;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.weblogic.rmi.RmiContextPayload;
import valvadex.weblogic.rmi.ValvaDexT3ServiceContext;
import weblogic.corba.client.cluster.ClusterInterceptor;
import weblogic.ejb.container.internal.BaseLocalObject;
import weblogic.ejb.container.internal.BaseRemoteObject;
import weblogic.ejb.container.internal.MethodDescriptor;
import weblogic.ejb.container.internal.SessionLocalMethodInvoker;
import weblogic.ejb.container.internal.SessionRemoteMethodInvoker;
import weblogic.iiop.IIOPInboundRequest;
import weblogic.iiop.RequestMessage;
import weblogic.rjvm.BasicOutboundRequest;
import weblogic.rjvm.MsgAbbrevInputStream;
import weblogic.rjvm.MsgAbbrevOutputStream;
import weblogic.rmi.cluster.ClusterableRemoteRef;
import weblogic.rmi.extensions.server.RemoteReference;
import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.internal.BasicServerRef;
import weblogic.rmi.spi.Channel;
import weblogic.rmi.spi.EndPoint;
import weblogic.rmi.spi.HostID;
import weblogic.rmi.spi.InboundRequest;

/** The remote interface the client calls. */
interface PingRemote {
    String ping(String name);
}

/** The IIOP stub of PingRemote. */
class _PingRemote_Stub extends ObjectImpl implements PingRemote {
    /**
     * Repository id in the RMI:class:hash form that CORBA ObjectImpl stubs report through _ids.
     */
    public String[] _ids() {
        return new String[] {"RMI:example.PingRemote:0000000000000000"};
    }

    public String ping(String name) {
        // Never runs here: in scenario 3 the call reaches the server as an IIOP RequestMessage,
        // not through this method.
        throw new UnsupportedOperationException("sent through the ORB");
    }
}

/** The bean's remote and local wrappers, named as WebLogic generates them. */
class PingBean_1a2b_EOImpl {
    /**
     * This class is not called directly; it is passed to the remote invoker as the bean class and
     * method so the step can be named after the bean, while the actual call goes through the local
     * wrapper.
     */
    public String ping(String name) {
        return "pong " + name;
    }
}

class PingBean_1a2b_ELOImpl {
    public String ping(String name) {
        return "pong " + name;
    }
}

/**
 * Plays the plug-in's hosts and drives every woven entry point through the plug-in's classes: the
 * agent (client transactions, the original bodies, the woven calls) and WebLogic (T3 and IIOP
 * messages from a client thread to a server thread, the ORB, the EJB container). Each finished
 * transaction is printed by the agent's stand-in.
 */
public class RmiExample {
    /**
     * Index 0 is ping because PingRemote declares only that method; the same Method builds each
     * RuntimeMethodDescriptor and is passed as the last argument of invoke.
     */
    private static final Method PING = PingRemote.class.getMethods()[0];

    public static void main(String[] args) throws Throwable {
        final InetAddress loopback = InetAddress.getByName("127.0.0.1");
        final EndPoint clientEnd = new EndPoint(new Channel(loopback, 50123));

        System.out.println("== 1. T3 call to another JVM");
        final RemoteReference remote = new RemoteReference(new HostID("server-jvm"), new Channel(loopback, 7001));
        inClientTx("/order/checkout", new OriginMethod.Body() {
            public Object call() throws Throwable {
                return remoteInvoke(remote, new OriginMethod.Body() {
                    public Object call() throws Throwable {
                        // The original invoke sends a T3 request; its message goes to the server.
                        MsgAbbrevOutputStream message = new MsgAbbrevOutputStream();
                        // The outbound request is built inside the original body, while the woven
                        // invoke's step is still open, so the caller context written into message
                        // refers to that step.
                        new BasicOutboundRequest(remote, message, new RuntimeMethodDescriptor(PING)) {};
                        // The bytes are reread as an inbound message from clientEnd and dispatched
                        // on a server thread; serve joins that thread, so the client step stays
                        // open until the server side has finished.
                        return serve(new MsgAbbrevInputStream(message.toByteArray(), clientEnd));
                    }
                });
            }
        });

        System.out.println("== 2. T3 call in the same JVM");
        // HostID.getLocalID() marks the target as this JVM, so the call is recorded as a method
        // step, and the original body runs the EJB container directly on this thread with no
        // message sent.
        final RemoteReference local = new RemoteReference(HostID.getLocalID(), new Channel(loopback, 7001));
        inClientTx("/order/status", new OriginMethod.Body() {
            public Object call() throws Throwable {
                return remoteInvoke(local, ejbContainer());
            }
        });

        System.out.println("== 3. IIOP call, RMI headers recorded with the POID key ignored");
        // Header recording is on only for this scenario; the POID key is put on the ignore list so
        // its value is hidden in the recorded headers.
        ConfTrace.trace_weblogic_rmi_header_enabled = true;
        ConfTrace.trace_weblogic_rmi_header_ignore_keys.add(ConfMTrace._trace_mtrace_poid_key);
        inClientTx("/order/iiop", new OriginMethod.Body() {
            public Object call() throws Throwable {
                RequestMessage message = new RequestMessage();
                // The empty body stands in for the original send_request and is pushed just before
                // the woven interceptor call that consumes it.
                OriginMethod.push(new OriginMethod.Body() {
                    public Object call() {
                        return null;
                    }
                });
                // send_request writes the caller context into message; its bytes are then copied
                // into a new RequestMessage, as the server side would receive it.
                new ClusterInterceptor() {}.send_request(message.newClientRequestInfo(new _PingRemote_Stub(), "ping"));
                return serve(new IIOPInboundRequest(new RequestMessage(message.toByteArray()), clientEnd));
            }
        });
        // Switched back off so scenario 4 records no headers; the ignore key added above stays in
        // the list.
        ConfTrace.trace_weblogic_rmi_header_enabled = false;

        System.out.println("== 4. T3 message carrying a ValvaDexT3ServiceContext");
        inClientTx("/order/context", new OriginMethod.Body() {
            public Object call() throws Throwable {
                MsgAbbrevOutputStream message = new MsgAbbrevOutputStream();
                TraceContext ctx = TraceContextManager.getLocalContext();
                TraceHttpc.setRatedMtraceKey(ctx);
                // The payload is taken from the client's current transaction with the step id from
                // getNextCallerStepId and attached as the message's service context, so the server
                // receives the caller's headers without any woven outbound call having run.
                message.setContext(new ValvaDexT3ServiceContext(RmiContextPayload.fromTraceContext(ctx, TraceContext.getNextCallerStepId())));
                return serve(new MsgAbbrevInputStream(message.toByteArray(), clientEnd));
            }
        });
    }

    /** Runs work in a client transaction of the agent. */
    private static void inClientTx(String service, OriginMethod.Body work) throws Throwable {
        TraceContext ctx = TxTrace.startTx(service, "example/RmiExample", "main", "([Ljava/lang/String;)V", null, new Object[0]);
        // thr keeps whatever work threw so that endTx can record it as the transaction's error;
        // the finally ends the transaction on every path, and the throwable still propagates to
        // main.
        Throwable thr = null;
        try {
            work.call();
        } catch (Throwable t) {
            thr = t;
            throw t;
        } finally {
            TxTrace.endTx(ctx, thr);
        }
    }

    /** ClusterableRemoteRef.invoke is private: the weaver calls it, and so does the example. */
    private static Object remoteInvoke(RemoteReference ref, OriginMethod.Body body) throws Throwable {
        // invoke is looked up by its exact parameter list on each call; if that signature does not
        // exist, getDeclaredMethod throws NoSuchMethodException.
        Method invoke = ClusterableRemoteRef.class.getDeclaredMethod("invoke",
                RemoteReference.class, RuntimeMethodDescriptor.class, Object[].class, Method.class);
        invoke.setAccessible(true);
        // The body must be pushed immediately before the reflective call, because the woven invoke
        // runs the pushed body as its original.
        OriginMethod.push(body);
        // Exceptions from the body are not unwrapped here and arrive wrapped in
        // InvocationTargetException; the single argument passed is "order-7".
        return invoke.invoke(new ClusterableRemoteRef() {}, ref, new RuntimeMethodDescriptor(PING), new Object[] {"order-7"}, PING);
    }

    /** WebLogic dispatches the request on a server thread; the dispatch runs the EJB container. */
    private static Object serve(final InboundRequest request) throws InterruptedException {
        // The dispatch runs on its own thread, so the server transaction it starts is separate
        // from the client transaction of the calling thread.
        Thread server = new Thread("server") {
            public void run() {
                // The container body is pushed on the server thread itself, right before
                // BasicServerRef.invoke, which runs it as its original.
                OriginMethod.push(ejbContainer());
                try {
                    new BasicServerRef() {}.invoke(new RuntimeMethodDescriptor(PING), request, null);
                } catch (Throwable t) {
                    // Failures are only printed and serve returns null either way, so a failing
                    // scenario does not stop the later ones.
                    t.printStackTrace();
                }
            }
        };
        server.start();
        // join makes the call synchronous: the caller continues only after the server thread has
        // finished.
        server.join();
        return null;
    }

    /** The EJB container: the remote wrapper's invoke, whose body calls the bean through its local wrapper. */
    private static OriginMethod.Body ejbContainer() {
        return new OriginMethod.Body() {
            public Object call() throws Throwable {
                // Bodies are pushed from the outside in: the remote invoker runs this outer body,
                // which pushes the bean call and then calls the local invoker that runs it. Each
                // push happens just before the invoker that consumes it.
                OriginMethod.push(new OriginMethod.Body() {
                    public Object call() throws Throwable {
                        OriginMethod.push(new OriginMethod.Body() {
                            public Object call() {
                                // Only this innermost body calls the bean; its result "pong
                                // order-7" passes back up through both invokers.
                                return new PingBean_1a2b_ELOImpl().ping("order-7");
                            }
                        });
                        return SessionLocalMethodInvoker.invoke(new BaseLocalObject(),
                                new MethodDescriptor(PingBean_1a2b_ELOImpl.class.getMethod("ping", String.class)),
                                new Object[] {"order-7"}, 0, "ping", PingBean_1a2b_ELOImpl.class);
                    }
                });
                // The EOImpl class and its ping Method let the invoker name the step after the
                // bean, PingBean.ping, as SessionMethodInvokerTest shows.
                return SessionRemoteMethodInvoker.invoke(new BaseRemoteObject(),
                        new MethodDescriptor(PingBean_1a2b_EOImpl.class.getMethod("ping", String.class)),
                        new Object[] {"order-7"}, 0, "ping", PingBean_1a2b_EOImpl.class);
            }
        };
    }
}
