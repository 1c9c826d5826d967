package valvadex.util;

import java.util.HashSet;

/**
 * Stand-in of the agent's key set setting, not the agent's code.
 */
public class StringSet extends HashSet<String> {

    public boolean hasKey(String key) {
        return contains(key);
    }
}
