package weblogic.iiop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.PortableInterceptor.ClientRequestInfo;

import weblogic.rmi.provider.BasicServiceContext;
import weblogic.rmi.spi.ServiceContext;

/**
 * Stand-in of WebLogic's IIOP request message and of its ORB's ClientRequestInfo, not WebLogic's
 * code. On the client side the interceptors add service contexts through the ClientRequestInfo
 * and toByteArray() encodes them; the server side parses those bytes and finds each context by
 * its id.
 */
public class RequestMessage {
    private final Map<Integer, byte[]> contexts = new LinkedHashMap<Integer, byte[]>();

    public RequestMessage() {
    }

    public RequestMessage(byte[] message) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        for (int count = in.readInt(); count > 0; count--) {
            int id = in.readInt();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            contexts.put(id, data);
        }
    }

    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(contexts.size());
        for (Map.Entry<Integer, byte[]> e : contexts.entrySet()) {
            out.writeInt(e.getKey());
            out.writeInt(e.getValue().length);
            out.write(e.getValue());
        }
        return bytes.toByteArray();
    }

    /** The service context received under id, or null. */
    public ServiceContext getServiceContext(int id) {
        byte[] data = contexts.get(id);
        return data == null ? null : new BasicServiceContext(id, data, false);
    }

    /**
     * The ORB's view of a call of operation on target, for the client interceptors. It answers
     * operation, effective_target and add_request_service_context; anything else is not
     * implemented.
     */
    public ClientRequestInfo newClientRequestInfo(final org.omg.CORBA.Object target, final String operation) {
        return (ClientRequestInfo) Proxy.newProxyInstance(RequestMessage.class.getClassLoader(),
                new Class[] {ClientRequestInfo.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("operation")) {
                            return operation;
                        }
                        if (name.equals("effective_target")) {
                            return target;
                        }
                        if (name.equals("add_request_service_context")) {
                            org.omg.IOP.ServiceContext context = (org.omg.IOP.ServiceContext) args[0];
                            if (!(Boolean) args[1] && contexts.containsKey(context.context_id)) {
                                throw new BAD_INV_ORDER("service context " + context.context_id + " was added already");
                            }
                            contexts.put(context.context_id, context.context_data.clone());
                            return null;
                        }
                        throw new NO_IMPLEMENT(name);
                    }
                });
    }
}
