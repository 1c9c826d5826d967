package valvadex.util;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

/**
 * Stand-in of the agent's HashUtil, not the agent's code: the CRC-32 of the UTF-8 text.
 */
public class HashUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static int hash(String text) {
        if (text == null) {
            return 0;
        }
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(UTF8));
        return (int) crc.getValue();
    }
}
