/*
 * Checks RmiContextPayload on its own. fromTraceContext includes different headers depending on
 * the MTrace switches and the transaction's mtid. write and read round-trip through Java
 * serialization, and the result is applied to a callee transaction. A serialized non-map reads as
 * null, the per-thread holder keeps a payload, and ValvaDexT3ServiceContext reports id 29 and
 * survives serialization. Host.reset after each test restores the shared static switches.
 */
package valvadex.weblogic.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import weblogic.rmi.spi.ServiceContext;

public class RmiContextPayloadTest {

    @After
    public void reset() {
        Host.reset();
    }

    /** The stream that a receiver reads after object was written. */
    private static ObjectInputStream sent(Object object) throws Exception {
        // Serializes object into memory and returns a stream positioned at its start, so the test
        // reads exactly what a receiver would.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void builtOnlyWithHeadersWhoseFeatureIsOnAndValueExists() {
        // With mtid still 0, only the POID and spec headers are expected; the spec value is the
        // service name followed by a comma, "/checkout," here.
        TraceContext ctx = new TraceContext("/checkout");
        RmiContextPayload payload = RmiContextPayload.fromTraceContext(ctx, 7);
        Map<String, String> expected = new HashMap<String, String>();
        expected.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
        expected.put(ConfMTrace._trace_mtrace_spec_key1, "/checkout,");
        assertEquals(expected, payload.getHeaders());

        // Setting mtid to 0xa1 adds the caller and traceparent headers, both derived from step id
        // 7, while turning stat_mtrace_enabled off drops the spec header; the POID header stays.
        ctx.mtid = 0xa1;
        ConfMTrace.stat_mtrace_enabled = false;
        payload = RmiContextPayload.fromTraceContext(ctx, 7);
        expected.remove(ConfMTrace._trace_mtrace_spec_key1);
        expected.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(7));
        expected.put(ConfMTrace._trace_mtrace_traceparent_key, ctx.trasferMTID_TRACEPARENT(7));
        assertEquals(expected, payload.getHeaders());
        // A null transaction yields no payload at all rather than an empty one.
        assertNull(RmiContextPayload.fromTraceContext(null, 7));
    }

    @Test
    public void writtenReadBackAndAppliedToTheCallee() throws Exception {
        TraceContext caller = new TraceContext("/checkout");
        caller.mtid = 0xa1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // write and read form the wire pair and share one Object stream format.
        RmiContextPayload.fromTraceContext(caller, 7).write(out);
        out.close();

        TraceContext callee = new TraceContext("[RMI] PingRemote.ping");
        // applyToTraceContext copies the caller's values into the callee: mtid 0xa1 comes through
        // unchanged, the caller's txid and step 7 become mcaller_txid and mcaller_stepId, and the
        // spec "/checkout," is read back as "/checkout".
        RmiContextPayload.read(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))).applyToTraceContext(callee);
        assertEquals(TraceContext.transferPOID(), callee.mcaller_poid);
        assertEquals(0xa1, callee.mtid);
        assertEquals(caller.txid, callee.mcaller_txid);
        assertEquals(7, callee.mcaller_stepId);
        assertEquals("/checkout", callee.mcaller_spec);
        assertEquals(caller.trasferMTID_TRACEPARENT(7), callee.mcallerTraceparentValue);
    }

    @Test
    public void nonMapReadsAsNull() throws Exception {
        // A String written where a map is expected yields null, not an exception.
        assertNull(RmiContextPayload.read(sent("not a map")));
    }

    @Test
    public void holderKeepsThePayloadPerThreadUntilRemoved() {
        // The holder is per thread: set keeps the payload for later calls on the same thread until
        // remove clears it.
        RmiContextPayload payload = new RmiContextPayload();
        RmiContextPayload.set(payload);
        assertSame(payload, RmiContextPayload.get());
        RmiContextPayload.remove();
        assertNull(RmiContextPayload.get());
    }

    @Test
    public void t3ServiceContextIsContext29AndRoundTripsItsPayload() throws Exception {
        RmiContextPayload payload = new RmiContextPayload();
        payload.put(ConfMTrace._trace_mtrace_poid_key, "c0ffee");
        ServiceContext context = new ValvaDexT3ServiceContext(payload);
        // BasicServerRefTest builds a plain BasicServiceContext with this same id 29 to carry a
        // payload of another class.
        assertEquals(29, context.getContextId());

        // The whole context is serialized and read back; the headers of its payload must compare
        // equal.
        ValvaDexT3ServiceContext received = (ValvaDexT3ServiceContext) sent(context).readObject();
        assertEquals(payload.getHeaders(), received.getPayload().getHeaders());
    }
}
