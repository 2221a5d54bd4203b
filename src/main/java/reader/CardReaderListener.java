/*
 * Callbacks raised by CardReaderHandler for verification, card and detach events.
 */
package reader;

public interface CardReaderListener {
    void onManufacturerVerified( String manufacturer );
    void onCardInserted();
    void onCardRemoved();
    void onReaderDetached();
}
