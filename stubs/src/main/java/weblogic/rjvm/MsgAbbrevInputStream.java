package weblogic.rjvm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

import weblogic.rmi.spi.EndPoint;
import weblogic.rmi.spi.InboundRequest;
import weblogic.rmi.spi.ServiceContext;

/**
 * Stand-in of WebLogic's T3 message input, not WebLogic's code: the receiving side of a message
 * that a MsgAbbrevOutputStream wrote.
 */
public class MsgAbbrevInputStream implements InboundRequest {
    private final Map<Integer, ServiceContext> contexts;
    private final EndPoint endPoint;

    @SuppressWarnings("unchecked")
    public MsgAbbrevInputStream(byte[] message, EndPoint endPoint) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(message));
        this.contexts = (Map<Integer, ServiceContext>) in.readObject();
        this.endPoint = endPoint;
    }

    /** The data of the context sent under id, or null. */
    public Object getContext(int id) {
        ServiceContext context = contexts.get(id);
        return context == null ? null : context.getContextData();
    }

    public EndPoint getEndPoint() {
        return endPoint;
    }
}
