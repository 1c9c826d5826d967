package valvadex.agent.trace;

import valvadex.lang.step.Step;

/**
 * Stand-in of the agent's HttpcContext, not the agent's code: an outgoing call's step and the
 * transaction it belongs to. The two further values the agent can attach are kept as given.
 */
public class HttpcContext {
    public TraceContext context;
    public Step step;
    public Object option1;
    public Object option2;

    public HttpcContext(TraceContext context, Step step, Object option1, Object option2) {
        this.context = context;
        this.step = step;
        this.option1 = option1;
        this.option2 = option2;
    }
}
