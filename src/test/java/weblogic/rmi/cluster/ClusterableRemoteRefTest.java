package weblogic.rmi.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.util.HashUtil;
import valvadex.weblogic.rmi.Host;
import valvadex.weblogic.rmi.PingRemote;
import valvadex.weblogic.rmi.WebLogicT3ClusterTrace;
import weblogic.rjvm.BasicOutboundRequest;
import weblogic.rjvm.MsgAbbrevInputStream;
import weblogic.rjvm.MsgAbbrevOutputStream;
import weblogic.rmi.extensions.server.RemoteReference;
import weblogic.rmi.extensions.server.RuntimeMethodDescriptor;
import weblogic.rmi.spi.HostID;

public class ClusterableRemoteRefTest {
    /**
     * PingRemote declares one method, so index 0 is ping.
     */
    private static final Method PING = PingRemote.class.getMethods()[0];

    private TraceContext client;
    private RemoteReference remote;
    /**
     * Receives the transaction each body ran in; the tests in this class pass it but do not
     * inspect it.
     */
    private final TraceContext[] seen = new TraceContext[1];

    @Before
    public void startClient() throws Exception {
        client = TxTrace.startTx("/checkout", "Client", "run", "()V", null, new Object[0]);
        // The HostID named other-jvm differs from HostID.getLocalID(), so calls through this
        // reference are treated as remote.
        remote = new RemoteReference(new HostID("other-jvm"), Host.channel("127.0.0.1", 7001));
    }

    @After
    public void reset() {
        Host.reset();
    }

    private HttpcStepX onlyHttpcStep() {
        assertEquals(1, client.profile.steps.size());
        return (HttpcStepX) client.profile.steps.get(0);
    }

    @Test
    public void remoteCallIsAnHttpcStepOfTheChannel() throws Throwable {
        // The woven invoke returns the body's result unchanged.
        assertEquals("pong", Host.remoteInvoke(remote, PING, Host.body(seen, "pong", null)));

        HttpcStepX step = onlyHttpcStep();
        assertEquals("PingRemote.ping", DataTextAgent.HTTPC_URL.get(step.url));
        assertEquals("RMI", step.driver);
        assertEquals("127.0.0.1", DataTextAgent.HTTPC_HOST.get(step.host));
        assertEquals(7001, step.port);
        assertEquals(0, step.error);
        assertTrue(client.profile.open.isEmpty());
        // Once the call has ended, the transaction's active HTTPC hash, URL, host and port are all
        // reset, the count stays at one, and WebLogicT3ClusterTrace holds no HTTPC context.
        assertEquals(0, client.active_httpc_hash);
        assertNull(client.httpc_url);
        assertNull(client.httpc_host);
        assertEquals(0, client.httpc_port);
        assertEquals(1, client.httpc_count);
        assertNull(WebLogicT3ClusterTrace.getHttpcContext());
        // The call is also counted in the per-host meter and in the HTTPC statistics, keyed by
        // service hash, URL hash, host hash and port 7001.
        assertNotNull(MeterHTTPC.getInstance().byHost.get(step.host));
        assertNotNull(StatHttpc.getInstance().table.get(Arrays.asList(client.service_hash, step.url, step.host, 7001)));
    }

    @Test
    public void sameJvmCallIsAMethodStep() throws Throwable {
        // The same channel with HostID.getLocalID() turns the call into a same-JVM one.
        RemoteReference local = new RemoteReference(HostID.getLocalID(), Host.channel("127.0.0.1", 7001));
        Host.remoteInvoke(local, PING, Host.body(seen, "pong", null));

        assertEquals(1, client.profile.steps.size());
        MethodStepX step = (MethodStepX) client.profile.steps.get(0);
        // Recorded as a method step with the RMI-LOCAL prefix instead of as an HTTPC step.
        assertEquals("[RMI-LOCAL] PingRemote.ping", DataTextAgent.METHOD.get(step.hash));
        assertTrue(client.profile.open.isEmpty());
    }

    @Test
    public void outboundRequestCarriesTheCallToTheServer() throws Throwable {
        final MsgAbbrevOutputStream message = new MsgAbbrevOutputStream();
        Host.remoteInvoke(remote, PING, new OriginMethod.Body() {
            public Object call() throws Throwable {
                // Built while the woven invoke's step is still open, so the caller context written
                // into message refers to that step.
                new BasicOutboundRequest(remote, message, new RuntimeMethodDescriptor(PING)) {};
                return null;
            }
        });
        // The message bytes are dispatched on a server thread as a T3 inbound message from
        // 127.0.0.1.
        TraceContext server = Host.dispatch(PING, new MsgAbbrevInputStream(message.toByteArray(), Host.client("127.0.0.1")), null);

        HttpcStepX step = onlyHttpcStep();
        // Each caller field on the server must match the client side: POID, mtid, txid, the HTTPC
        // step id, the client service as spec, the call name as URL, and the traceparent derived
        // from that step id.
        assertEquals(TraceContext.transferPOID(), server.mcaller_poid);
        assertEquals(client.mtid, server.mtid);
        assertEquals(client.txid, server.mcaller_txid);
        assertEquals(step.stepId, server.mcaller_stepId);
        assertEquals("/checkout", server.mcaller_spec);
        assertEquals("PingRemote.ping", server.mcaller_url);
        assertEquals(client.trasferMTID_TRACEPARENT(step.stepId), server.mcallerTraceparentValue);
    }

    @Test
    public void nestedCallRecordsNothingAndLeavesTheOuterCall() throws Throwable {
        Host.remoteInvoke(remote, PING, new OriginMethod.Body() {
            public Object call() throws Throwable {
                // While its body runs, the outer call's step is the only open step.
                HttpcStepX outer = (HttpcStepX) client.profile.open.getFirst();
                // The inner call runs inside the outer call's original body, so it must record no
                // step and leave the outer call's open list, active hash and HTTPC URL untouched.
                Host.remoteInvoke(remote, PING, Host.body(seen, null, null));
                assertEquals(Arrays.asList(outer), client.profile.open);
                assertEquals(outer.url, client.active_httpc_hash);
                assertEquals("PingRemote.ping", client.httpc_url);
                return null;
            }
        });
        // Only the outer call is recorded and counted.
        onlyHttpcStep();
        assertEquals(1, client.httpc_count);
    }

    @Test
    public void failedAndSlowCallsAreMarked() throws Throwable {
        IOException broken = new IOException("connection reset");
        try {
            // The body's IOException must reach the caller as the same instance, and the step's
            // error is the hash of its toString, "java.io.IOException: connection reset".
            Host.remoteInvoke(remote, PING, Host.body(seen, null, broken));
            fail();
        } catch (IOException e) {
            assertSame(broken, e);
        }
        assertEquals(HashUtil.hash(broken.toString()), onlyHttpcStep().error);

        client.profile.steps.clear();
        // With the slow threshold set to 5, the 30 ms sleep exceeds it, so the step gets an error
        // text starting with "slow call" even though nothing was thrown.
        ConfTrace.trace_error_httpc_time_max = 5;
        Host.remoteInvoke(remote, PING, new OriginMethod.Body() {
            public Object call() throws Throwable {
                Thread.sleep(30);
                return null;
            }
        });
        HttpcStepX slow = onlyHttpcStep();
        assertTrue(DataTextAgent.ERROR.get(slow.error).startsWith("slow call"));
    }

    @Test
    public void withoutTransactionOrSwitchOnOnlyTheOriginalRuns() throws Throwable {
        // With RMI tracing off, the original still runs and returns pong, but no step is recorded.
        ConfTrace.trace_weblogic_rmi_enabled = false;
        assertEquals("pong", Host.remoteInvoke(remote, PING, Host.body(seen, "pong", null)));
        assertTrue(client.profile.steps.isEmpty());

        ConfTrace.trace_weblogic_rmi_enabled = true;
        // Clearing the thread's transaction covers the other case: tracing on, but no transaction
        // on this thread.
        TraceContextManager.setLocalContext(null);
        assertEquals("pong", Host.remoteInvoke(remote, PING, Host.body(seen, "pong", null)));
        assertTrue(client.profile.steps.isEmpty());
    }
}
