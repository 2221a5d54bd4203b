/*
 * Checked exception for encoding failures, which TlvException narrows to TLV encoding.
 */
package codec;

public class EncodingException extends Exception {
    public EncodingException(String message) {
        super(message);
    }
}
