// Stand-in for the card reader maker's SDK (a device): the exception its calls throw.
package device;

public class CardReaderException extends Exception {
    public CardReaderException(String message) {
        super(message);
    }
}
