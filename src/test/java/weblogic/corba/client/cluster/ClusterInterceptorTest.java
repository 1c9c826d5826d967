/*
 * Tests the woven ClusterInterceptor.send_request on the IIOP client side. Each test pushes an
 * original body and sends a request for a PingStub inside a client transaction opened before the
 * test. The request must become one closed HTTPC step named after the called method. It must also
 * write the caller's context into the shared RequestMessage, so that a server dispatch of its
 * bytes takes on the caller. A ForwardRequest thrown by the body must mark the step and be
 * rethrown.
 */
package weblogic.corba.client.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableInterceptor.ForwardRequest;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.HttpcStepX;
import valvadex.weblogic.rmi.Host;
import valvadex.weblogic.rmi.PingRemote;
import weblogic.iiop.IIOPInboundRequest;
import weblogic.iiop.RequestMessage;

/** The interface of an IIOP stub as the stub compiler names it. */
interface _PingRemote_Stub {
}

/**
 * The stub implements an interface named in the stub-compiler form and reports a repository id for
 * PingRemote; the test expects the step to be named PingRemote.ping.
 */
class PingStub extends ObjectImpl implements _PingRemote_Stub {
    public String[] _ids() {
        return new String[] {"RMI:PingRemote:0000000000000000"};
    }
}

public class ClusterInterceptorTest {
    private TraceContext client;
    /**
     * One message per test instance: send_request writes into it, and the server test rereads its
     * bytes.
     */
    private final RequestMessage message = new RequestMessage();

    @Before
    public void startClient() {
        client = TxTrace.startTx("/checkout", "Client", "run", "()V", null, new Object[0]);
    }

    @After
    public void reset() {
        Host.reset();
    }

    private void sendRequest(OriginMethod.Body body) throws ForwardRequest {
        // The body is pushed just before send_request so that the woven interceptor runs it as its
        // original.
        OriginMethod.push(body);
        new ClusterInterceptor() {}.send_request(message.newClientRequestInfo(new PingStub(), "ping"));
    }

    private HttpcStepX onlyHttpcStep() {
        // Exactly one step must be recorded and none left open.
        assertEquals(1, client.profile.steps.size());
        assertTrue(client.profile.open.isEmpty());
        return (HttpcStepX) client.profile.steps.get(0);
    }

    @Test
    public void requestIsAnHttpcStepOfTheStubsInterface() throws Exception {
        sendRequest(Host.body(new TraceContext[1], null, null));

        HttpcStepX step = onlyHttpcStep();
        assertEquals("PingRemote.ping", DataTextAgent.HTTPC_URL.get(step.url));
        assertEquals("RMI", step.driver);
        assertEquals(0, step.error);
        // After the call, the active HTTPC hash is cleared to 0 while the count keeps the one
        // call.
        assertEquals(0, client.active_httpc_hash);
        assertEquals(1, client.httpc_count);
    }

    @Test
    public void iiopServerFindsTheCallersPayload() throws Throwable {
        sendRequest(Host.body(new TraceContext[1], null, null));
        IIOPInboundRequest request = new IIOPInboundRequest(new RequestMessage(message.toByteArray()), Host.client("127.0.0.1"));
        TraceContext server = Host.dispatch(PingRemote.class.getMethods()[0], request, null);

        // The server transaction takes on the caller's POID and mtid, and its caller step id is
        // the id of the client's HTTPC step.
        assertEquals(TraceContext.transferPOID(), server.mcaller_poid);
        assertEquals(client.mtid, server.mtid);
        assertEquals(onlyHttpcStep().stepId, server.mcaller_stepId);
    }

    @Test
    public void forwardRequestMarksTheStepAndIsRethrown() throws Exception {
        ForwardRequest forward = new ForwardRequest();
        try {
            sendRequest(Host.body(new TraceContext[1], null, forward));
            // fail is reached only if send_request returned normally.
            fail();
        } catch (ForwardRequest e) {
            // The very same ForwardRequest instance must come back, not a wrapper.
            assertSame(forward, e);
        }
        // On failure, error is non-zero; its exact value is not checked here.
        assertTrue(onlyHttpcStep().error != 0);
        assertEquals(0, client.active_httpc_hash);
    }
}
