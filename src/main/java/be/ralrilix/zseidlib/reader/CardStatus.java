/*
 * What the library knows of the card: unknown until a reader is accepted, then present or absent.
 */
package be.ralrilix.zseidlib.reader;

public enum CardStatus {
    CardUnknown, CardPresent, CardAbsent
}
