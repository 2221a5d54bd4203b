/*
 * Tests BeID's parsing of identity and address files, which are sequences of tag, length and value
 * records, including tags that are skipped, multi-byte lengths and a record that runs past the
 * end.
 */
package be.ralrilix.zseidlib.beid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import codec.HexUtil;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

public class BeIDTest {

    /**
     * Joins record headers written in hex with raw value bytes, for values too long to write out
     * as hex.
     */
    private static byte[] records(String hex, byte[] tail) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(HexUtil.hexToBytes(hex));
        out.write(tail);
        return out.toByteArray();
    }

    @Test
    public void identityRecordsWithTagZeroAndAMultiByteLength() throws Exception {
        byte[] longName = new byte[133];
        java.util.Arrays.fill(longName, (byte) 'a');
        // Tag 0 is stepped over, tag 02 is bytes as hex, tag 07 has length 81 05 = 133.
        Identity identity = BeID.parseIdentity(records("00 02 01 01 02 02 0A FF 01 02 31 32 07 81 05", longName));
        assertEquals("12", identity.cardNumber);
        assertEquals("0AFF", identity.chipNumber);
        assertEquals(new String(longName, "ASCII"), identity.name);
        assertNull(identity.firstName);
    }

    @Test
    public void aRecordRunningPastTheEndStopsParsingAndKeepsEarlierFields() throws Exception {
        // Tag 06 with length 2 gives the national number; the next record claims 5 bytes where
        // only 2 remain, so parsing stops without an exception and keeps the earlier field.
        Identity identity = BeID.parseIdentity(HexUtil.hexToBytes("06 02 39 39 08 05 41 42"));
        assertEquals("99", identity.nationalNumber);
        assertNull(identity.firstName);
    }

    @Test
    public void addressTags() throws Exception {
        // Tags 01, 02 and 03 fill street, zip and municipality; the last record's length 02 covers
        // the two UTF-8 bytes appended after it.
        Address address = BeID.parseAddress(records("01 03 53 74 72 02 04 39 30 30 30 03 02", "Ga".getBytes("UTF-8")));
        assertEquals("Str", address.streetAndNumber);
        assertEquals("9000", address.zip);
        assertEquals("Ga", address.municipality);
    }
}
