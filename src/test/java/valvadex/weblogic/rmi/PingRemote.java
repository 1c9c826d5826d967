package valvadex.weblogic.rmi;

/** The remote interface that the tests call. */
public interface PingRemote {
    String ping(String name);
}
