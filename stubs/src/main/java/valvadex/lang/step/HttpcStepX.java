package valvadex.lang.step;

/**
 * Stand-in of the agent's outgoing-call step, not the agent's code. url and host are text hashes.
 */
public class HttpcStepX extends Step {
    public long stepId;
    public String driver;
    public int url;
    public int host;
    public int port;
    public int elapsed;
    public int error;
}
