package valvadex.agent.counter.meter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the agent's outgoing-call meter, not the agent's code: per host hash, the count,
 * total time and errors of the calls.
 */
public class MeterHTTPC {
    private static final MeterHTTPC instance = new MeterHTTPC();

    /** host hash to {count, time, errors}. */
    public final Map<Integer, long[]> byHost = new HashMap<Integer, long[]>();

    public static MeterHTTPC getInstance() {
        return instance;
    }

    public synchronized void add(int host, int elapsed, boolean error) {
        long[] m = byHost.get(host);
        if (m == null) {
            m = new long[3];
            byHost.put(host, m);
        }
        m[0]++;
        m[1] += elapsed;
        m[2] += error ? 1 : 0;
    }
}
