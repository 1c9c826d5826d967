package valvadex.io;

/**
 * Stand-in of the agent's DataInputX, not the agent's code.
 */
public class DataInputX {

    /** The big-endian int at offset pos. */
    public static int toInt(byte[] buf, int pos) {
        return ((buf[pos] & 0xff) << 24) | ((buf[pos + 1] & 0xff) << 16) | ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
    }
}
