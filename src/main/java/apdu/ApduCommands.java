/*
 * Holds the fixed card commands as hex text: selecting files and certificates, reading binary
 * data, choosing the signing key and algorithm, computing a signature and fetching a response.
 * Each value is parsed by HexOutputStream, which refuses leading whitespace, so every string must
 * start with a hex digit.
 */
package apdu;

/**
 * The card's commands as whitespace-separated hex bytes, the form HexOutputStream parses.
 */
public class ApduCommands {
    /**
     * The five SELECT commands in this group share one header and differ only in their last two
     * bytes.
     */
    public static final String SELECT_MF_CMD = "00 A4 02 0C 02 3F 00";
    public static final String SELECT_DF01_CMD = "00 A4 02 0C 02 DF 01";
    public static final String SELECT_IDENTITY_FILE_CMD = "00 A4 02 0C 02 40 31";
    public static final String SELECT_ADDRESS_FILE_CMD = "00 A4 02 0C 02 40 33";
    public static final String SELECT_PHOTO_CMD = "00 A4 02 0C 02 40 35";
    // Certificates are selected by path from the MF.
    public static final String SELECT_AUTH_CERT_CMD = "00 A4 08 0C 04 DF 00 50 38";
    /**
     * These differ from SELECT_AUTH_CERT_CMD only in the last byte.
     */
    public static final String SELECT_NONREP_CERT_CMD = "00 A4 08 0C 04 DF 00 50 39";
    public static final String SELECT_CA_CERT_CMD = "00 A4 08 0C 04 DF 00 50 3A";
    public static final String SELECT_ROOT_CA_CERT_CMD = "00 A4 08 0C 04 DF 00 50 3B";
    // readBinary fills P1, P2 and Le.
    public static final String READ_BINARY_CMD = "00 B0 00 00 00";
    // Algorithm after tag 80: 01 RSA PKCS#1, 40 EC; key after tag 84: 82 authentication, 83
    // non-repudiation.
    public static final String SET_RSA_AUTH_KEY_CMD = "00 22 41 B6 05 04 80 01 84 82";
    /**
     * The four key commands share every byte except the algorithm and key bytes described above.
     */
    public static final String SET_RSA_NONREP_KEY_CMD = "00 22 41 B6 05 04 80 01 84 83";
    public static final String SET_EC_AUTH_KEY_CMD = "00 22 41 B6 05 04 80 40 84 82";
    public static final String SET_EC_NONREP_KEY_CMD = "00 22 41 B6 05 04 80 40 84 83";
    public static final String COMPUTE_SIGNATURE_CMD = "00 2A 9E 9A";
    public static final String GET_RESPONSE_CMD = "00 C0 00 00";
    // The most one Le byte asks for.
    public static final int MAX_READ_LENGTH = 0xFF;
}
