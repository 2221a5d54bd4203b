/*
 * Result codes returned by library calls and by getLastError, from success through reader, card,
 * parsing and PIN failures.
 */
package be.ralrilix.zseidlib.domain;

public enum ReturnCode {
    OK, NOK, NoReader, OEMNotSupported, CardError, ReadError, ParseError, ConvertError,
    ManufacturerNameNotSupported, ReaderModelNotSupported, ReaderNameNotSupported,
    CertificateNotFound, SignAlgoUnsupported,
    PinTooShort, PinTooLong, PinAttemptsLef3, PinAttemptsLef2, PinAttemptsLef1, PinBlocked
}
