package valvadex.agent.trace;

/**
 * Stand-in of the agent's TraceContextManager, not the agent's code: the transaction bound to
 * each thread.
 */
public class TraceContextManager {
    private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

    public static TraceContext getLocalContext() {
        return local.get();
    }

    public static void setLocalContext(TraceContext ctx) {
        if (ctx == null) {
            local.remove();
        } else {
            local.set(ctx);
        }
    }
}
