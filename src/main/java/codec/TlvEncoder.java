/*
 * Encodes nested data as one-byte tags with short or long-form lengths. Callers append nodes with
 * addNode or addRaw. encode then measures each node's total content by recursing over the flat
 * list, and writes its header and its own data in list order, so children land inside their
 * parent. Nodes tagged 0x7ffff8 contribute content with no header of their own.
 */
package codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Builds a tag-length-value byte stream from a flat list of nodes in pre-order; a node's
 * childCount counts its direct children, each followed by its own.
 */
public class TlvEncoder {

    public ArrayList<Node> nodes = new ArrayList<>();
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public class Node{
        public int tag;
        public byte[] data;
        public int childCount;
        Node( int tag, byte[] data, int childCount){
            this.tag = tag;
            this.data = data;
            this.childCount = childCount;
        }
    }

    /**
     * Result of measure: length counts content bytes, and offset counts descendants of the direct
     * children, used to skip past them.
     */
    public class Sizes{
        public int length;
        public int offset;
    }

    /**
     * Returns the bytes a length field needs: 1 up to 0x7f, otherwise one count byte plus the
     * big-endian bytes, so 300 needs 3.
     */
    public int lengthSize(int length) throws TlvException{
        if( length < 0){
            throw new TlvException("negative size for length");
        }else{
            int size = 1;
            if( length > 0x7f){
                int len = length;
                do{
                    size += 1;
                    len = len >> 8;
                }while( len > 0 );
            }
            return size;
        }
    }

    /**
     * A node's content length is its own data plus the full encoding of each direct child.
     * Example: leaf children with 3 and 200 data bytes give (1+1+3) + (1+2+200) = 208.
     */
    public void measure(int index, Sizes size)throws TlvException{
        Sizes child = new Sizes();
        Node n = nodes.get(index);
        size.offset = 0;
        size.length = 0;
        if(n.data != null){
            size.length = n.data.length;
        }
        if( index > nodes.size() ){ throw new TlvException("Error in list (invalid #child elements)"); }
        for (int i = 1; i <= n.childCount; i++) {
            // Child i sits after the earlier direct children and all their descendants, which
            // size.offset accumulates.
            measure(index + size.offset + i, child);
            size.length += child.length;
            // A 0x7ffff8 child adds only its content, with no tag or length bytes.
            if( nodes.get(index+size.offset+i).tag != 0x7ffff8 ){
                size.offset += child.offset + nodes.get(index+size.offset+i).childCount;
                int ls = lengthSize(child.length);
                size.length += ls;
                size.length += 1;
            }
        }
    }

    public void addNode( int tag, byte[] data, int childCount){
         Node n = new Node(tag, data, childCount);
         nodes.add(n);
    }

    /**
     * Appends a primitive node with tag 0x10, which writeTag writes as 0x02, copying length bytes
     * from raw starting at offset.
     */
    public void addRaw( byte[] raw, int offset, int length) throws TlvException{
        byte[] data;
        if( length > raw.length - offset){
            throw new TlvException("length mismatch");
        }
        if( (raw[offset] & (byte)0x80) == (byte)0x80){ //1st is negative-> pad byte to get a positive CNUM
            // Example: a value starting with 0x80 is stored as 0x00 0x80.
            data = new byte[length+1];
            data[0] = 0;
            System.arraycopy( raw, offset, data, 1, length);
            nodes.add( new Node( 0x10, data, 0) );
        }else{
            data = new byte[length];
            System.arraycopy( raw, offset, data, 0, length);
            nodes.add( new Node( 0x10, data, 0) );
        }
    }

    /**
     * Each call clears the buffer and re-measures every node, so nodes may be changed between
     * calls. A node's own data is written before the headers of its children.
     */
    public byte[] encode() throws TlvException ,IOException {
        buffer.reset();
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            Sizes size = new Sizes();
            measure(i, size );
            if( node.tag != 0x7ffff8 ) {
                writeTag(node.tag);
                writeLength(size.length);
            }
            if( node.data != null ) {
                buffer.write(node.data);
            }
        }
        return buffer.toByteArray();
    }

    /**
     * Tag layout: bits 0-1 give the class, bit 2 the constructed flag, and bits 3 and up the tag
     * number. Example: (16 << 3) | 4 = 0x84 writes 0x30, and 0x10 writes 0x02. Tag number 0xfffff
     * writes nothing.
     */
    public int writeTag(int tag) throws TlvException{
        int clas = (tag & 0x00000003) << 6;
        int constructed = (tag & 0x00000004) << (5 - 2);
        int tagvalue = (tag & 0xfffffff8) >> 3;
        if (tagvalue < 31) {
            buffer.write((byte)(clas | constructed | tagvalue));
            return 0;
        }else if(tagvalue == 0x000fffff){
            return 0x007ffff8;
        }
        throw new TlvException("Extended tags are unsupported");
    }

    /**
     * Uses the short form for 0 to 0x7f. Otherwise it writes 0x80 plus the byte count, then the
     * big-endian bytes, so 300 writes 0x82 0x01 0x2C.
     */
    public void writeLength(int length) throws TlvException {
        if( length >= 0 ){
            if( length <= 0x7f ){
                buffer.write((byte) length);
                return;
            }else{
                int size = 0;
                int len = length;
                do{
                    size += 1;
                    len = len >> 8;
                }while( len > 0 );
                buffer.write((byte)size+ 0x80);
                for( int i = size-1;i>=0;i--){
                    buffer.write((byte)((length >> i*8) & 0xff));
                }
            }
        }else{
            throw new TlvException("bad length");
        }
    }



}
