package valvadex.lang.step;

/**
 * Stand-in of the agent's method step, not the agent's code. hash is the method name's text hash.
 */
public class MethodStepX extends Step {
    public int hash;
    public int elapsed;
}
