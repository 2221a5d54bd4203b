/*
 * Turns hex text into bytes through HexOutputStream, which parses the whole string when it is
 * built.
 */
package codec;

import java.io.IOException;

public class HexUtil {
    /**
     * Parses whitespace-separated hex bytes, as HexOutputStream does.
     */
    public static byte[] hexToBytes(String hex) throws IOException {
        return new HexOutputStream(hex).toByteArray();
    }
}
