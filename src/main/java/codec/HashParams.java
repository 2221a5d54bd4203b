/*
 * Maps each HashAlgo to the hash length the card expects and to the DigestInfo prefix that goes
 * before the hash. The prefixes are parsed from hex text on each call, which is why the prefix
 * methods declare IOException.
 */
package codec;

import be.ralrilix.zseidlib.beid.HashAlgo;

import java.io.IOException;

/**
 * For each hash the card signs: its length and the PKCS#1 DigestInfo prefix written before it.
 */
public class HashParams {

    public static int getHashLength(HashAlgo hashAlgo) {
        switch (hashAlgo) {
            case SHA1: return 20;
            case SHA256: return 32;
            case SHA384: return 48;
            // The default branch serves SHA512, the one constant left, and it would also catch any
            // constant added to HashAlgo later.
            default: return 64;
        }
    }

    public static byte[] getDigestInfo(HashAlgo hashAlgo) throws IOException {
        switch (hashAlgo) {
            case SHA1: return HexUtil.hexToBytes("30 21 30 09 06 05 2B 0E 03 02 1A 05 00 04 14");
            case SHA256: return HexUtil.hexToBytes("30 31 30 0D 06 09 60 86 48 01 65 03 04 02 01 05 00 04 20");
            case SHA384: return HexUtil.hexToBytes("30 41 30 0D 06 09 60 86 48 01 65 03 04 02 02 05 00 04 30");
            default: return HexUtil.hexToBytes("30 51 30 0D 06 09 60 86 48 01 65 03 04 02 03 05 00 04 40");
        }
    }

    /**
     * Parses the prefix again only to measure it, so the length always matches getDigestInfo.
     */
    public static int getDigestInfoLength(HashAlgo hashAlgo) throws IOException {
        return getDigestInfo(hashAlgo).length;
    }
}
