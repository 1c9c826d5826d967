package valvadex.agent.stat;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the agent's outgoing-call statistics, not the agent's code: per service, URL, host
 * and port, the count, total time and errors of the calls.
 */
public class StatHttpc {
    private static final StatHttpc instance = new StatHttpc();

    /** [service, url, host, port] to {count, time, errors}. */
    public final Map<List<Integer>, long[]> table = new HashMap<List<Integer>, long[]>();

    public static StatHttpc getInstance() {
        return instance;
    }

    public synchronized void addHttpcTime(int service, int url, int host, int port, int elapsed, boolean error) {
        List<Integer> key = Arrays.asList(service, url, host, port);
        long[] s = table.get(key);
        if (s == null) {
            s = new long[3];
            table.put(key, s);
        }
        s[0]++;
        s[1] += elapsed;
        s[2] += error ? 1 : 0;
    }
}
