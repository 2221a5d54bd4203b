/*
 * Turns bytes into upper-case hex text with no separators; %02X formats a negative byte by its
 * unsigned value, so every byte gives two digits.
 */
package codec;

public class ByteText {
    /**
     * The bytes as hex text, two upper-case digits a byte.
     */
    public static String convert(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
