package weblogic.rmi.spi;

import java.util.UUID;

/**
 * Stand-in of WebLogic's HostID, not WebLogic's code: the id of a JVM.
 */
public class HostID {
    private static final String LOCAL = UUID.randomUUID().toString();

    private final String id;

    public HostID(String id) {
        this.id = id;
    }

    /** This JVM's id. */
    public static HostID getLocalID() {
        return new HostID(LOCAL);
    }

    public boolean isLocal() {
        return LOCAL.equals(id);
    }
}
