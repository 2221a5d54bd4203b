/*
 * Thrown by TlvEncoder for a tag, length or raw slice it cannot encode.
 */
package codec;

public class TlvException extends EncodingException {
    public TlvException(String message) {
        super(message);
    }
}
