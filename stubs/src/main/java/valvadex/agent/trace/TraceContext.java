package valvadex.agent.trace;

import java.util.Random;

import valvadex.util.HashUtil;

/**
 * Stand-in of the agent's TraceContext, not the agent's code: the state of one transaction, and
 * the transfer strings that carry it to a callee and are parsed back there.
 */
public class TraceContext {
    private static final Random random = new Random();
    private static final String POID = Long.toHexString(newId());

    public final String service;
    public final int service_hash;
    public final long txid = newId();
    public final long startTime = System.currentTimeMillis();
    public final ProfileCollector profile = new ProfileCollector();
    public Throwable error;

    public long mtid;
    public long mcaller_txid;
    public long mcaller_stepId;
    public String mcaller_poid;
    public String mcaller_spec;
    public String mcaller_url;
    public String mcallerTraceparentValue;

    public int active_httpc_hash;
    public int httpc_stime;
    public String httpc_url;
    public String httpc_host;
    public int httpc_host_hash;
    public int httpc_port;
    public int httpc_count;
    public long httpc_time;

    public String remoteAddr;
    public boolean remoteAddrIPv6;
    public int remoteIp;

    public TraceContext(String service) {
        this.service = service;
        this.service_hash = HashUtil.hash(service);
    }

    /** A positive random id; 0 stays free for "none". */
    static synchronized long newId() {
        long id;
        do {
            id = random.nextLong() & Long.MAX_VALUE;
        } while (id == 0);
        return id;
    }

    /** This JVM's agent id. */
    public static String transferPOID() {
        return POID;
    }

    public static long getNextCallerStepId() {
        return newId();
    }

    public int getElapsedTime() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    /** "service,url": this transaction's service and the URL of its active outgoing call. */
    public String transferSPEC_URL1() {
        return service + "," + (httpc_url == null ? "" : httpc_url);
    }

    public void setTransferSPEC_URL1(String value) {
        int comma = value.lastIndexOf(',');
        mcaller_spec = comma < 0 ? value : value.substring(0, comma);
        mcaller_url = comma < 0 ? null : value.substring(comma + 1);
    }

    /** "mtid,txid,stepId" in hex. */
    public String transferMTID_CALLERTX(long stepId) {
        return Long.toHexString(mtid) + "," + Long.toHexString(txid) + "," + Long.toHexString(stepId);
    }

    /** Leaves the context as it was when the value is not three hex numbers. */
    public void setTransferMTID_CALLERTX(String value) {
        String[] parts = value.split(",");
        if (parts.length != 3) {
            return;
        }
        try {
            long id = Long.parseLong(parts[0], 16);
            long tx = Long.parseLong(parts[1], 16);
            long step = Long.parseLong(parts[2], 16);
            mtid = id;
            mcaller_txid = tx;
            mcaller_stepId = step;
        } catch (NumberFormatException e) {
            // not a caller value
        }
    }

    /** A W3C traceparent: the multi-trace id as trace id, the step as parent id; null without an mtid. */
    public String trasferMTID_TRACEPARENT(long stepId) {
        if (mtid == 0) {
            return null;
        }
        return String.format("00-%032x-%016x-01", mtid, stepId);
    }

    public void setCallerPOID(String poid) {
        mcaller_poid = poid;
    }
}
