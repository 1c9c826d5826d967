package valvadex.agent.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.HashUtil;

/**
 * Stand-in of the agent's TraceHttpc, not the agent's code: multi-trace ids and the errors of
 * outgoing calls.
 */
public class TraceHttpc {

    /** Gives the context a multi-trace id when it has none. */
    public static void setRatedMtraceKey(TraceContext ctx) {
        if (ctx.mtid == 0) {
            ctx.mtid = TraceContext.newId();
        }
    }

    public static void handleHttpcExceptionError(TraceContext ctx, HttpcStepX step, Throwable thr) {
        step.error = error(thr.toString());
    }

    public static void handleHttpcSlowError(TraceContext ctx, HttpcStepX step) {
        step.error = error("slow call: " + step.elapsed + " ms");
    }

    private static int error(String text) {
        int hash = HashUtil.hash(text);
        DataTextAgent.ERROR.add(hash, text);
        return hash;
    }
}
