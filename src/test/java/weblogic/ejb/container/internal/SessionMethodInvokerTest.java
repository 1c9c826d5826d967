/*
 * Tests the woven SessionRemoteMethodInvoker and SessionLocalMethodInvoker inside a client
 * transaction started before each test. Each call must run the pushed body, return its result and
 * record one closed method step named after the bean. Class names of the form bean_id_EOImpl or
 * bean_id_ELOImpl reduce to the bean name, while classes that only resemble that form keep their
 * full name. A null bean falls back to UnknownEJB, and turning EJB tracing off records nothing.
 */
package weblogic.ejb.container.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MethodStepX;
import valvadex.weblogic.rmi.Host;

/** Bean wrappers named as WebLogic generates them, and names that only look alike. */
class PingBean_1a2b_EOImpl {
    public void ping() {
    }
}

class PingBean_1a2b_ELOImpl {
    public void ping() {
    }
}

/**
 * Lacks the middle id part, so it must not be taken for a generated wrapper.
 */
class Ping_EOImpl {
    public void ping() {
    }
}

/**
 * Has no bean name before the id, so it must not be taken for a wrapper either.
 */
class _1a2b_ELOImpl {
    public void ping() {
    }
}

public class SessionMethodInvokerTest {
    private TraceContext ctx;

    @Before
    public void startTx() {
        ctx = TxTrace.startTx("/checkout", "Client", "run", "()V", null, new Object[0]);
    }

    @After
    public void reset() {
        Host.reset();
    }

    private static MethodDescriptor ping(Class<?> bean) throws Exception {
        // A null bean gives a descriptor with a null Method, which is the case that the UnknownEJB
        // name covers.
        Method method = bean == null ? null : bean.getMethod("ping");
        return new MethodDescriptor(method);
    }

    private String remoteStep(Class<?> bean) throws Throwable {
        // Steps are cleared first so that remoteStep can be called several times in one test and
        // still expect exactly one step.
        ctx.profile.steps.clear();
        OriginMethod.push(Host.body(new TraceContext[1], "pong", null));
        assertEquals("pong", SessionRemoteMethodInvoker.invoke(new BaseRemoteObject(), ping(bean), new Object[0], 0, "ping", bean));
        return onlyStep();
    }

    private String onlyStep() {
        assertEquals(1, ctx.profile.steps.size());
        assertTrue(ctx.profile.open.isEmpty());
        return DataTextAgent.METHOD.get(((MethodStepX) ctx.profile.steps.get(0)).hash);
    }

    @Test
    public void remoteMethodIsAStepOfTheBean() throws Throwable {
        assertEquals("PingBean.ping", remoteStep(PingBean_1a2b_EOImpl.class));
        // With both the bean class and the descriptor's Method null, the step falls back to
        // UnknownEJB.ping.
        assertEquals("UnknownEJB.ping", remoteStep(null));
    }

    @Test
    public void localMethodIsAStepOfTheBean() throws Throwable {
        OriginMethod.push(Host.body(new TraceContext[1], "pong", null));
        // The bean class argument is null here, yet the step is still PingBean.ping, so the name
        // comes from the descriptor's Method.
        SessionLocalMethodInvoker.invoke(new BaseLocalObject(), ping(PingBean_1a2b_ELOImpl.class), new Object[0], 0, "ping", null);
        assertEquals("PingBean.ping", onlyStep());
    }

    @Test
    public void namesThatOnlyLookLikeWrappersStay() throws Throwable {
        assertEquals("Ping_EOImpl.ping", remoteStep(Ping_EOImpl.class));
        assertEquals("_1a2b_ELOImpl.ping", remoteStep(_1a2b_ELOImpl.class));
    }

    @Test
    public void switchedOffRecordsNothing() throws Throwable {
        ConfTrace.trace_weblogic_ejb_enabled = false;
        OriginMethod.push(Host.body(new TraceContext[1], "pong", null));
        // The original still runs and its result comes back; only the recording is skipped.
        assertEquals("pong", SessionRemoteMethodInvoker.invoke(new BaseRemoteObject(), ping(PingBean_1a2b_EOImpl.class), new Object[0], 0, "ping", null));
        assertTrue(ctx.profile.steps.isEmpty());
    }
}
