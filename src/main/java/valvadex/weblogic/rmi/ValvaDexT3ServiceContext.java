/*
 * Wraps an RmiContextPayload as a WebLogic ServiceContext with context id 29. getContextData turns
 * the payload into a byte array through an ObjectOutputStream, the form that
 * BasicServerRef.deserializePayload reads back. The Externalizable methods instead write and read
 * the payload straight onto the given stream.
 */
package valvadex.weblogic.rmi;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import weblogic.rmi.spi.ServiceContext;

public class ValvaDexT3ServiceContext implements ServiceContext, Externalizable {
    private static final long serialVersionUID = 1L;
    /**
     * The T3 message context that carries the payload; BasicServerRef reads it through getContext.
     */
    public static final int VALVADEX_CONTEXT_ID = 29;

    private RmiContextPayload payload;

    /**
     * Public no-argument constructor, which Externalizable needs to rebuild the object before
     * readExternal runs.
     */
    public ValvaDexT3ServiceContext() {}

    public ValvaDexT3ServiceContext(RmiContextPayload payload) {
        this.payload = payload;
    }

    public int getContextId() {
        return VALVADEX_CONTEXT_ID;
    }

    public Object getContextData() {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            // With no payload, the array holds only the stream header, and the reading side turns
            // that into null because no object follows.
            if (payload != null) {
                payload.write(oos);
            }
            oos.flush();
            return baos.toByteArray();
        } catch (Throwable t) {
            // Any failure, including a serialization error, yields null instead of an exception.
            return null;
        } finally {
            if (oos != null) {
                try { oos.close(); } catch (Exception e) { /* ignore */ }
            }
        }
    }

    public boolean isUser() {
        return false;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        if (payload != null) {
            payload.write(out);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        payload = RmiContextPayload.read(in);
    }

    public RmiContextPayload getPayload() {
        return payload;
    }
}
