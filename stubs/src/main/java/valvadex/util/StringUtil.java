package valvadex.util;

/**
 * Stand-in of the agent's StringUtil, not the agent's code.
 */
public class StringUtil {

    /** The text cut to at most max characters. */
    public static String limiting(String text, int max) {
        return text == null || text.length() <= max ? text : text.substring(0, max);
    }
}
