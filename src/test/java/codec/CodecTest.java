/*
 * Tests HexOutputStream's parsing and rewriting of hex text, and TlvEncoder's rules for tags,
 * lengths, nesting and raw integers when it builds DER.
 */
package codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CodecTest {

    @Test
    public void hexStreamParsesReplacesAndRefusesLeadingWhitespace() throws Exception {
        // Lower-case digits and a tab as separator are both accepted.
        HexOutputStream hex = new HexOutputStream("00 a4 0C\tFF");
        assertArrayEquals(new byte[]{0, (byte) 0xA4, 0x0C, (byte) 0xFF}, hex.toByteArray());
        // replaceHex replaces the whole content instead of appending, and writeByte then appends.
        hex.replaceHex("C0");
        hex.writeByte((byte) 0x20);
        assertArrayEquals(new byte[]{(byte) 0xC0, 0x20}, hex.toByteArray());
        assertThrows(NumberFormatException.class, () -> new HexOutputStream(" 00"));
    }

    @Test
    public void lengthSizes() throws Exception {
        TlvEncoder enc = new TlvEncoder();
        // Lengths up to 0x7F take one byte; 0x80 takes a length-of-length byte plus one, 0x1234
        // that byte plus two; a negative length is refused.
        assertEquals(1, enc.lengthSize(0x7f));
        assertEquals(2, enc.lengthSize(0x80));
        assertEquals(3, enc.lengthSize(0x1234));
        assertThrows(TlvException.class, () -> enc.lengthSize(-1));
    }

    @Test
    public void tagBitsNestedLengthsWithASiblingAndLongLengths() throws Exception {
        TlvEncoder enc = new TlvEncoder();
        // 0x84: constructed universal 16 (30); 0x10: universal 2 (02); 0xA6: context class, constructed, 0x14 (B4).
        enc.addNode(0x84, null, 2);
        enc.addNode(0xA6, null, 1);
        enc.addNode(0x10, new byte[0x80], 0);
        enc.addNode(0x10, new byte[]{7}, 0);
        byte[] der = enc.encode();
        assertArrayEquals(HexUtil.hexToBytes("30 81 89 B4 81 83 02 81 80"), java.util.Arrays.copyOf(der, 9));
        assertArrayEquals(HexUtil.hexToBytes("02 01 07"), java.util.Arrays.copyOfRange(der, 9 + 0x80, der.length));
        // A tag above one byte is refused.
        assertThrows(TlvException.class, () -> enc.writeTag(0x100));
    }

    @Test
    public void addRawPadsANegativeFirstByte() throws Exception {
        TlvEncoder enc = new TlvEncoder();
        enc.addNode(0x84, null, 2);
        // addRaw takes a slice by offset and length as an INTEGER; 80 01 has its top bit set, so a
        // 00 goes before it to keep it positive.
        enc.addRaw(HexUtil.hexToBytes("80 01 7F"), 0, 2);
        enc.addRaw(HexUtil.hexToBytes("80 01 7F"), 2, 1);
        // 30 08 covers five bytes for 02 03 00 80 01 and three for 02 01 7F.
        assertArrayEquals(HexUtil.hexToBytes("30 08 02 03 00 80 01 02 01 7F"), enc.encode());
        // A slice from 1 with length 2 runs past a two-byte array and is refused.
        assertThrows(TlvException.class, () -> enc.addRaw(new byte[2], 1, 2));
    }
}
