package valvadex.agent;

/**
 * Stand-in of the agent's Logger, not the agent's code: prints to standard error.
 */
public class Logger {

    public static void println(String id, int level, String message) {
        System.err.println("[" + id + ":" + level + "] " + message);
    }

    public static void println(String id, int level, String message, Throwable t) {
        println(id, level, message + ": " + t);
    }
}
