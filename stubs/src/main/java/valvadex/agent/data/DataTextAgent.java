package valvadex.agent.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the agent's text tables, not the agent's code: the text behind each hash that steps
 * carry.
 */
public class DataTextAgent {
    public static final DataTextAgent HTTPC_URL = new DataTextAgent();
    public static final DataTextAgent HTTPC_HOST = new DataTextAgent();
    public static final DataTextAgent METHOD = new DataTextAgent();
    public static final DataTextAgent MESSAGE = new DataTextAgent();
    public static final DataTextAgent ERROR = new DataTextAgent();

    private final Map<Integer, String> texts = new ConcurrentHashMap<Integer, String>();

    public void add(int hash, String text) {
        texts.put(hash, text);
    }

    public String get(int hash) {
        return texts.get(hash);
    }
}
