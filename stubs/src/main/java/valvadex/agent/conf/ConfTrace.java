package valvadex.agent.conf;

import valvadex.util.StringSet;

/**
 * Stand-in of the agent's trace settings, not the agent's code. Tracing is on, header recording off.
 */
public class ConfTrace {
    public static boolean trace_weblogic_rmi_enabled = true;
    public static boolean trace_weblogic_ejb_enabled = true;
    public static boolean trace_weblogic_rmi_header_enabled = false;
    public static StringSet trace_weblogic_rmi_header_ignore_keys = new StringSet();
    public static boolean trace_remote_ip6_enabled = false;
    public static int trace_error_httpc_time_max = 10000;
}
