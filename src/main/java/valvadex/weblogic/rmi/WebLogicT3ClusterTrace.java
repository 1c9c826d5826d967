/*
 * Holds one HttpcContext per thread. A value stays on the thread until clearHttpcContext removes
 * it, so a pooled thread otherwise carries it into later tasks.
 */
package valvadex.weblogic.rmi;

import valvadex.agent.trace.HttpcContext;

public class WebLogicT3ClusterTrace {

    private static final ThreadLocal<HttpcContext> httpcContext = new ThreadLocal<HttpcContext>();

    public static HttpcContext getHttpcContext() {
        return httpcContext.get();
    }

    public static void setHttpcContext(HttpcContext ctx) {
        httpcContext.set(ctx);
    }

    public static void clearHttpcContext() {
        httpcContext.remove();
    }

}
