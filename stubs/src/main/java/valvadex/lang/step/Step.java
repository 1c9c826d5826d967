package valvadex.lang.step;

/**
 * Stand-in of the agent's step, not the agent's code: one entry of a transaction's profile.
 */
public abstract class Step {
    public int start_time;
    public int depth;
}
