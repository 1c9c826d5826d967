/*
 * Tests the woven BasicServerRef.invoke on the server side through Host.dispatch. Host.dispatch
 * runs the call on a separate thread and checks that the server transaction is ended and that the
 * body's exception is rethrown. t3Message builds T3 messages that carry a service context, usually
 * one from callerContext with fixed caller headers. The tests check the server transaction's
 * service name and caller fields, the client address, IPv6 flagging, optional header recording,
 * and tracing switched off before or during the dispatch. They also check that a context with id
 * 29 but a payload of another class is ignored.
 */
package weblogic.rmi.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.weblogic.rmi.Host;
import valvadex.weblogic.rmi.PingRemote;
import valvadex.weblogic.rmi.RmiContextPayload;
import valvadex.weblogic.rmi.ValvaDexT3ServiceContext;
import weblogic.rjvm.MsgAbbrevInputStream;
import weblogic.rjvm.MsgAbbrevOutputStream;
import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.provider.BasicServiceContext;
import weblogic.rmi.spi.ServiceContext;

public class BasicServerRefTest {
    private static final Method PING = PingRemote.class.getMethods()[0];

    @After
    public void reset() {
        Host.reset();
    }

    private static MsgAbbrevInputStream t3Message(ServiceContext context, String clientIp) throws Exception {
        // Writes context into an empty T3 message, then rereads its bytes as arriving from
        // clientIp on port 50123, the port that Host.client uses.
        MsgAbbrevOutputStream out = new MsgAbbrevOutputStream();
        out.setContext(context);
        return new MsgAbbrevInputStream(out.toByteArray(), Host.client(clientIp));
    }

    private static ValvaDexT3ServiceContext callerContext() {
        // Fixed caller headers with distinct values, so each field copied into the server
        // transaction can be checked exactly.
        RmiContextPayload payload = new RmiContextPayload();
        payload.put(ConfMTrace._trace_mtrace_poid_key, "c0ffee");
        payload.put(ConfMTrace._trace_mtrace_caller_key, "a1,b2,c3");
        payload.put(ConfMTrace._trace_mtrace_spec_key1, "/checkout,PingRemote.ping");
        payload.put(ConfMTrace._trace_mtrace_traceparent_key, "00-000000000000000000000000000000a1-00000000000000c3-01");
        return new ValvaDexT3ServiceContext(payload);
    }

    @Test
    public void t3DispatchRunsInATransactionThatTakesOnTheCaller() throws Throwable {
        // Host.dispatch returns the server transaction that the body saw.
        TraceContext ctx = Host.dispatch(PING, t3Message(callerContext(), "127.0.0.1"), null);

        // The service name is the interface and method with an [RMI] prefix.
        assertEquals("[RMI] PingRemote.ping", ctx.service);
        assertEquals("c0ffee", ctx.mcaller_poid);
        // The caller header "a1,b2,c3" is split and read as hex: 0xa1 becomes mtid, 0xb2
        // mcaller_txid and 0xc3 mcaller_stepId.
        assertEquals(0xa1, ctx.mtid);
        assertEquals(0xb2, ctx.mcaller_txid);
        assertEquals(0xc3, ctx.mcaller_stepId);
        // The spec header "/checkout,PingRemote.ping" is split at the comma into mcaller_spec and
        // mcaller_url.
        assertEquals("/checkout", ctx.mcaller_spec);
        assertEquals("PingRemote.ping", ctx.mcaller_url);
        assertEquals("00-000000000000000000000000000000a1-00000000000000c3-01", ctx.mcallerTraceparentValue);
        assertEquals("127.0.0.1", ctx.remoteAddr);
        assertEquals(0x7f000001, ctx.remoteIp);
        // With header recording off, no step is recorded.
        assertTrue(ctx.profile.steps.isEmpty());
    }

    @Test
    public void bodyExceptionIsRecordedAndRethrownUnchanged() throws Throwable {
        IllegalStateException boom = new IllegalStateException("boom");
        TraceContext ctx = Host.dispatch(PING, t3Message(callerContext(), "127.0.0.1"), boom);
        // The exception is kept as the transaction's error by identity; Host.dispatch has already
        // checked that it was rethrown.
        assertSame(boom, ctx.error);
    }

    @Test
    public void ipv6ClientIsFlaggedOnlyWhenEnabled() throws Throwable {
        // While trace_remote_ip6_enabled is off, the IPv6 client ::1 is not flagged.
        assertFalse(Host.dispatch(PING, t3Message(callerContext(), "::1"), null).remoteAddrIPv6);
        ConfTrace.trace_remote_ip6_enabled = true;
        TraceContext ctx = Host.dispatch(PING, t3Message(callerContext(), "::1"), null);
        assertTrue(ctx.remoteAddrIPv6);
        // Even when flagged, the int remoteIp stays 0 for the IPv6 client.
        assertEquals(0, ctx.remoteIp);
    }

    @Test
    public void headersAreRecordedWithIgnoredKeysHidden() throws Throwable {
        ConfTrace.trace_weblogic_rmi_header_enabled = true;
        // The POID key is ignored, so its value appears as # instead of c0ffee.
        ConfTrace.trace_weblogic_rmi_header_ignore_keys.add(ConfMTrace._trace_mtrace_poid_key);
        TraceContext ctx = Host.dispatch(PING, t3Message(callerContext(), "127.0.0.1"), null);

        assertEquals(1, ctx.profile.steps.size());
        MessageStep step = (MessageStep) ctx.profile.steps.get(0);
        // All headers go into one message step named RMI-HEADERS, one key=value line each; four
        // lines means all four caller headers are listed.
        assertEquals("RMI-HEADERS", DataTextAgent.MESSAGE.get(step.hash));
        assertTrue(step.desc.contains(ConfMTrace._trace_mtrace_poid_key + "=#\n"));
        assertTrue(step.desc.contains(ConfMTrace._trace_mtrace_caller_key + "=a1,b2,c3\n"));
        assertTrue(step.desc.contains(ConfMTrace._trace_mtrace_spec_key1 + "=/checkout,PingRemote.ping\n"));
        assertEquals(4, step.desc.split("\n").length);
    }

    @Test
    public void switchedOffDispatchOnlyRunsTheOriginal() throws Throwable {
        ConfTrace.trace_weblogic_rmi_enabled = false;
        // With tracing off, no server transaction is started, so the body sees null.
        assertNull(Host.dispatch(PING, t3Message(callerContext(), "127.0.0.1"), null));
    }

    @Test
    public void transactionIsEndedWhenTracingIsSwitchedOffWhileItRuns() throws Throwable {
        final TraceContext[] seen = new TraceContext[1];
        // The body turns tracing off after the transaction has started; afterwards the thread must
        // hold no transaction, so ending it cannot depend on the switch.
        OriginMethod.push(new OriginMethod.Body() {
            public Object call() {
                seen[0] = TraceContextManager.getLocalContext();
                ConfTrace.trace_weblogic_rmi_enabled = false;
                return null;
            }
        });
        // Called directly on the test thread rather than through Host.dispatch, which would push
        // its own body instead of this one.
        new BasicServerRef() {}.invoke(new RuntimeMethodDescriptor(PING), t3Message(callerContext(), "127.0.0.1"), null);
        assertNotNull(seen[0]);
        assertNull(TraceContextManager.getLocalContext());
    }

    @Test
    public void payloadOfAnotherClassIsNotTakenOn() throws Throwable {
        TreeMap<String, String> headers = new TreeMap<String, String>();
        headers.put(ConfMTrace._trace_mtrace_poid_key, "c0ffee");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(headers);
        out.close();

        // A TreeMap of headers is serialized raw into a BasicServiceContext with the same id 29;
        // the dispatch still starts a transaction, but it does not take on the caller's POID.
        TraceContext ctx = Host.dispatch(PING, t3Message(new BasicServiceContext(29, bytes.toByteArray(), false), "127.0.0.1"), null);
        assertNotNull(ctx);
        assertNull(ctx.mcaller_poid);
    }
}
