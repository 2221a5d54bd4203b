/*
 * Byte buffer filled from whitespace-separated hex text, so "00 A4 04" writes 0x00, 0xA4 and 0x04.
 */
package codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class HexOutputStream extends ByteArrayOutputStream{
    public HexOutputStream(String hex) throws IOException {
        writeHex(hex);
    }

    public void writeByte(byte b){
        write(b);
    }

    public void writeHex(String hex) throws IOException {
        String[] bytes = hex.split("\\s+");
        byte[] out = new byte[bytes.length];
        for(int i=0;i< bytes.length;i++){
            // Short.parseShort accepts values above 0xFF, and the cast keeps only the low 8 bits,
            // so "1FF" writes 0xFF. The hex text must not start with whitespace, because that
            // gives an empty first token.
            out[i] = (byte)Short.parseShort( bytes[i], 16);
        }
        write(out);
    }

    public void appendBytes(byte[] bytes) throws IOException {
        write(bytes);
    }

    /**
     * reset drops all earlier content before the new bytes are written.
     */
    public void replaceHex(String hex) throws IOException {
        reset();
        writeHex(hex);
    }
}
