package valvadex.util;

/**
 * Stand-in of the agent's IPUtil, not the agent's code.
 */
public class IPUtil {

    /** The four bytes of a dotted IPv4 address; four zeros for any other text. */
    public static byte[] toBytes(String ip) {
        byte[] bytes = new byte[4];
        String[] parts = ip == null ? new String[0] : ip.split("\\.");
        if (parts.length == 4) {
            for (int i = 0; i < 4; i++) {
                bytes[i] = (byte) Integer.parseInt(parts[i]);
            }
        }
        return bytes;
    }
}
