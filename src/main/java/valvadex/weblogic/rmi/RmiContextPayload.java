/*
 * Carries trace-propagation headers as a string map across a WebLogic RMI call. On the calling
 * side, fromTraceContext fills the map from a TraceContext, and a ConfMTrace switch gates every
 * entry except the POID. write serializes the whole map as one object, and read rebuilds a payload
 * from it. On the receiving side, applyToTraceContext copies the non-empty values back into the
 * new TraceContext. The per-thread slot (set, get, remove) lets one payload be parked on the
 * current thread between those steps.
 */
package valvadex.weblogic.rmi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;

public class RmiContextPayload implements Serializable {
    private static final long serialVersionUID = 2L;
    /**
     * Never null: both constructors build a fresh HashMap, which is one of the two classes that
     * BasicServerRef.deserializePayload admits when reading.
     */
    private final Map<String, String> headers;
    private static final ThreadLocal<RmiContextPayload> payloadHolder = new ThreadLocal<RmiContextPayload>();

    public RmiContextPayload() {
        // A load factor of 1.0 lets all eight slots fill before a resize, and fromTraceContext
        // adds at most four entries.
        this.headers = new HashMap<String, String>(8, 1.0f);
    }

    public RmiContextPayload(Map<String, String> headers) {
        this.headers = headers != null ? new HashMap<String, String>(headers) : new HashMap<String, String>();
    }

    public static RmiContextPayload fromTraceContext(TraceContext ctx, long stepId) {
        if (ctx == null) {
            return null;
        }
        RmiContextPayload payload = new RmiContextPayload();

        String poid = TraceContext.transferPOID();
        if (poid != null) {
            payload.put(ConfMTrace._trace_mtrace_poid_key, poid);
        }

        if (ConfMTrace.stat_mtrace_enabled) {
            String spec = ctx.transferSPEC_URL1();
            if (spec != null) {
                payload.put(ConfMTrace._trace_mtrace_spec_key1, spec);
            }
        }

        // The caller entry also needs a non-zero mtid on the context, besides its switch.
        if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
            String mst = ctx.transferMTID_CALLERTX(stepId);
            if (mst != null) {
                payload.put(ConfMTrace._trace_mtrace_caller_key, mst);
            }
        }

        if (ConfMTrace.mtrace_traceparent_enabled) {
            String traceparent = ctx.trasferMTID_TRACEPARENT(stepId);
            if (traceparent != null) {
                payload.put(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
            }
        }

        return payload;
    }

    public void applyToTraceContext(TraceContext ctx) {
        if (ctx == null || headers == null || headers.isEmpty()) {
            return;
        }

        String poid = headers.get(ConfMTrace._trace_mtrace_poid_key);
        // Empty strings are skipped here, although put would have stored them.
        if (poid != null && poid.length() > 0) {
            ctx.setCallerPOID(poid);
        }

        String mst = headers.get(ConfMTrace._trace_mtrace_caller_key);
        if (mst != null && mst.length() > 0) {
            ctx.setTransferMTID_CALLERTX(mst);
        }

        String spec = headers.get(ConfMTrace._trace_mtrace_spec_key1);
        if (spec != null && spec.length() > 0) {
            ctx.setTransferSPEC_URL1(spec);
        }

        String traceparent = headers.get(ConfMTrace._trace_mtrace_traceparent_key);
        if (traceparent != null && traceparent.length() > 0) {
            ctx.mcallerTraceparentValue = traceparent;
        }
    }

    /**
     * The slot belongs to the current thread and keeps its value until remove is called, so a
     * pooled thread still holds the payload on its next task unless it is cleared.
     */
    public static void set(RmiContextPayload payload) {
        payloadHolder.set(payload);
    }

    public static RmiContextPayload get() {
        return payloadHolder.get();
    }

    public static void remove() {
        payloadHolder.remove();
    }

    public void put(String key, String value) {
        // A null key or value is dropped silently instead of being stored.
        if (key != null && value != null) {
            headers.put(key, value);
        }
    }

    public String get(String key) {
        return headers.get(key);
    }

    public Set<String> keys() {
        // Returns the live key view of the internal map, so removing a key through it also removes
        // that header.
        return headers.keySet();
    }

    public Map<String, String> getHeaders() {
        return new HashMap<String, String>(headers);
    }

    public void write(ObjectOutput out) throws IOException {
        try {
            // The map goes out as a single object, and read expects exactly one object back.
            out.writeObject(headers);
        } catch (IOException e) {
            if (WeaveConf.errLogCount-- > 0) {
                Logger.println("WEBLOGIC-RMI", 30, "RmiContextPayload serialization failed", e);
            }
            throw e;
        }
    }

    public static RmiContextPayload read(ObjectInput in) throws IOException {
        try {
            Object object = in.readObject();
            // Anything other than a Map yields null. The cast below does not check entry types, so
            // the class filter in BasicServerRef.deserializePayload is what limits them.
            if (!(object instanceof Map)) {
                return null;
            }
            @SuppressWarnings("unchecked")
            Map<String, String> map = (Map<String, String>) object;
            return new RmiContextPayload(map);
        } catch (ClassCastException ex) {
            if (WeaveConf.errLogCount-- > 0) {
                Logger.println("WEBLOGIC-RMI", 30, "RmiContextPayload deserialization failed (ClassCastException)", ex);
            }
            return null;
        } catch (ClassNotFoundException ex) {
            if (WeaveConf.errLogCount-- > 0) {
                Logger.println("WEBLOGIC-RMI", 30, "RmiContextPayload deserialization failed (ClassNotFoundException)", ex);
            }
            return null;
        }
    }

    @Override
    public String toString() {
        return "RmiContextPayload{headers=" + headers + "}";
    }
}
