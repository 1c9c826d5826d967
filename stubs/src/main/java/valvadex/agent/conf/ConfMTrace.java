package valvadex.agent.conf;

/**
 * Stand-in of the agent's multi-trace settings, not the agent's code: the header names that carry
 * the caller's context, and which of them are sent.
 */
public class ConfMTrace {
    public static String _trace_mtrace_poid_key = "valvadex-caller-poid";
    public static String _trace_mtrace_spec_key1 = "valvadex-caller-spec";
    public static String _trace_mtrace_caller_key = "valvadex-caller-mtid";
    public static String _trace_mtrace_traceparent_key = "traceparent";

    public static boolean stat_mtrace_enabled = true;
    public static boolean mtid_mtrace_enabled = true;
    public static boolean mtrace_traceparent_enabled = true;
}
