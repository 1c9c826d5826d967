package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the agent's ConfObserver, not the agent's code: keeps what runs on a configuration
 * change, by name.
 */
public class ConfObserver {
    private static final Map<String, Runnable> observers = new ConcurrentHashMap<String, Runnable>();

    public static void add(String name, Runnable observer) {
        observers.put(name, observer);
    }
}
