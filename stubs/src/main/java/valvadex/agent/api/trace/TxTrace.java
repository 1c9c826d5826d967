package valvadex.agent.api.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;

/**
 * Stand-in of the agent's TxTrace, not the agent's code: starts a transaction on the thread and,
 * at its end, reports it by printing it. The woven method's identity and arguments are not kept.
 */
public class TxTrace {

    public static TraceContext startTx(String service, String className, String methodName, String desc, Object thisObj, Object[] args) {
        TraceContext ctx = new TraceContext(service);
        TraceContextManager.setLocalContext(ctx);
        return ctx;
    }

    public static void endTx(TraceContext ctx, Throwable thr) {
        if (thr != null) {
            ctx.error = thr;
        }
        TraceContextManager.setLocalContext(null);
        System.out.println(report(ctx));
    }

    private static String report(TraceContext ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append("[TX] ").append(ctx.service).append(" ").append(ctx.getElapsedTime()).append(" ms")
                .append(" poid=").append(TraceContext.transferPOID())
                .append(" txid=").append(Long.toHexString(ctx.txid));
        if (ctx.mtid != 0) {
            sb.append(" mtid=").append(Long.toHexString(ctx.mtid));
        }
        if (ctx.error != null) {
            sb.append("\n  error: ").append(ctx.error);
        }
        if (ctx.mcaller_poid != null || ctx.mcaller_txid != 0 || ctx.mcaller_spec != null || ctx.mcallerTraceparentValue != null) {
            sb.append("\n  caller: poid=").append(ctx.mcaller_poid)
                    .append(" tx=").append(Long.toHexString(ctx.mcaller_txid))
                    .append(" step=").append(Long.toHexString(ctx.mcaller_stepId))
                    .append(" spec=").append(ctx.mcaller_spec)
                    .append(" url=").append(ctx.mcaller_url)
                    .append(" traceparent=").append(ctx.mcallerTraceparentValue);
        }
        if (ctx.remoteAddr != null) {
            sb.append("\n  client: ").append(ctx.remoteAddr).append(ctx.remoteAddrIPv6 ? " (IPv6)" : "");
        }
        for (Step step : ctx.profile.steps) {
            sb.append("\n  ");
            for (int i = 0; i < step.depth; i++) {
                sb.append("  ");
            }
            sb.append(text(step));
        }
        return sb.toString();
    }

    private static String text(Step step) {
        if (step instanceof HttpcStepX) {
            HttpcStepX s = (HttpcStepX) step;
            return "[HTTPC] " + DataTextAgent.HTTPC_URL.get(s.url)
                    + (s.host != 0 ? " " + DataTextAgent.HTTPC_HOST.get(s.host) + ":" + s.port : "")
                    + " " + s.elapsed + " ms step=" + Long.toHexString(s.stepId) + " driver=" + s.driver
                    + (s.error != 0 ? " error: " + DataTextAgent.ERROR.get(s.error) : "");
        }
        if (step instanceof MethodStepX) {
            MethodStepX s = (MethodStepX) step;
            return "[METHOD] " + DataTextAgent.METHOD.get(s.hash) + " " + s.elapsed + " ms";
        }
        MessageStep s = (MessageStep) step;
        return "[MESSAGE] " + DataTextAgent.MESSAGE.get(s.hash) + " " + s.desc.trim().replace('\n', ' ');
    }
}
