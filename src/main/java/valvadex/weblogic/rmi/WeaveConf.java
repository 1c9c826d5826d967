/*
 * Loads the agent configuration when the class initializes and registers config with ConfObserver
 * under the plugin title. errLogCount is the shared error-log budget that every logging site tests
 * and decrements.
 */
package valvadex.weblogic.rmi;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
    public static String weaving_plugin_title = "weaving@weblogic-11-rmi";
    public static int errLogCount = 50;

    static {
        config();
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            public void run() {
                config();
            }
        });
    }

    protected static void config() {
        Configure.getInstance();
    }
}
