package valvadex.lang.step;

/**
 * Stand-in of the agent's message step, not the agent's code: a titled text.
 */
public class MessageStep extends Step {
    public int hash;
    public String desc;
}
