package weblogic.rjvm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import weblogic.rmi.spi.ServiceContext;

/**
 * Stand-in of WebLogic's T3 message output, not WebLogic's code: keeps the service contexts set on
 * a message, by id, and serializes them as the message's bytes.
 */
public class MsgAbbrevOutputStream {
    private final HashMap<Integer, ServiceContext> contexts = new HashMap<Integer, ServiceContext>();

    public void setContext(ServiceContext context) {
        contexts.put(context.getContextId(), context);
    }

    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(contexts);
        out.close();
        return bytes.toByteArray();
    }
}
