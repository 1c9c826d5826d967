package valvadex.agent;

/**
 * Stand-in of the agent's Configure, not the agent's code: the agent-wide settings.
 */
public class Configure {
    private static final Configure instance = new Configure();

    public boolean httpc_enabled = true;

    public static Configure getInstance() {
        return instance;
    }
}
