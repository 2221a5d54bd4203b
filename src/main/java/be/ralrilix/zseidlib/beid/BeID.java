/*
 * Decodes the tag-length-value records of card data files into an Identity or an Address.
 * parseIdentity and parseAddress each create an empty holder and pass it to the shared parseFields
 * walker, which picks a tag table by whichever holder is non-null. Records with unknown tags are
 * ignored. Fields whose tag never appears stay null.
 */
package be.ralrilix.zseidlib.beid;

import codec.ByteText;

import java.io.UnsupportedEncodingException;

public class BeID {

    /**
     * Walks records made of one tag byte, then a length stored in 7-bit groups where a set high
     * bit means another group follows, then the value. One of identity and address must be
     * non-null; when both are set, identity wins and address is never touched.
     */
    private static void parseFields( byte[] rawContent, Identity identity, Address address) throws UnsupportedEncodingException {
        int offset = 0;
        byte[] content;
        // At least a tag and one length byte must remain, so a single trailing byte is ignored.
        while( offset < rawContent.length-1 ){
            byte tag = rawContent[offset];
            offset++;
            byte flags = rawContent[offset];
            int length = flags & 0x7F;
            // Example: length bytes 0x81 0x05 give (0x01 << 7) + 0x05 = 133. The bound stops at
            // the last byte, so a truncated length keeps the groups read so far.
            while( (flags & 0x80) ==  0x80 && offset < rawContent.length - 1){
                ++offset;
                flags = rawContent[offset];
                length = (length << 7) + (flags & 0x7F);
            }
            offset++;
            // A negative (overflowed) or over-long length ends parsing without an error, keeping
            // the fields already set.
            if( length < 0 || length > rawContent.length - offset ){
                break;
            }
            // Tag 0 records are skipped, but offset still moves past their value.
            if( tag != 0 ){
                content = new byte[length];
                System.arraycopy(rawContent, offset, content, 0, length);
                if (identity != null ) {
                    switch( tag ){
                        case 0x01: identity.cardNumber = new String( content, "ASCII" ); break;
                        // chipNumber and hashPhoto keep binary content through ByteText.convert
                        // instead of decoding it as text.
                        case 0x02: identity.chipNumber = ByteText.convert(content); break;
                        case 0x03: identity.cardValidityDateBegin = new String( content, "ASCII" ); break;
                        case 0x04: identity.cardValidityDateEnd = new String( content, "ASCII" ); break;
                        case 0x05: identity.cardDeliveryMunicipality = new String( content, "UTF-8" ); break;
                        case 0x06: identity.nationalNumber = new String( content, "ASCII" ); break;
                        case 0x07: identity.name = new String( content, "UTF-8" ); break;
                        case 0x08: identity.firstName = new String( content, "UTF-8" ); break;
                        case 0x09: identity.otherName = new String( content, "UTF-8" ); break;
                        case 0x0a: identity.nationality = new String( content, "UTF-8" ); break;
                        case 0x0b: identity.birthLocation = new String( content, "UTF-8" ); break;
                        case 0x0c: identity.birthDate = new String( content, "UTF-8" ); break;
                        case 0x0d: identity.sex = new String( content, "ASCII" ); break;
                        case 0x0e: identity.nobleCondition = new String( content, "UTF-8" ); break;
                        case 0x0f: identity.documentType = new String( content, "ASCII" ); break;
                        case 0x10: identity.specialStatus = new String( content, "ASCII" ); break;
                        case 0x11: identity.hashPhoto = ByteText.convert(content); break;
                        case 0x12: identity.duplicata = new String( content, "UTF-8" ); break;
                        case 0x13: identity.specialOrganisation = new String( content, "UTF-8" ); break;
                        case 0x14: identity.memberOfFamily = new String( content, "UTF-8" ); break;
                        case 0x15: identity.dateAndCountryOfProtection = new String( content, "UTF-8" ); break;
                        case 0x16: identity.workPermitMention = new String( content, "UTF-8" ); break;
                        case 0x17: identity.vatNumber1 = new String( content, "UTF-8" ); break;
                        case 0x18: identity.vatNumber2 = new String( content, "UTF-8" ); break;
                        case 0x19: identity.regionNumber = new String( content, "UTF-8" ); break;

                        default:
                            break;
                    }
                }else {
                    switch (tag) {
                        case 0x01:
                            address.streetAndNumber = new String(content, "UTF-8");
                            break;
                        case 0x02:
                            address.zip = new String(content, "UTF-8");
                            break;
                        case 0x03:
                            address.municipality = new String(content, "UTF-8");
                            break;
                        default:
                            break;
                    }
                }
            }
            // Moves offset past this value so the next loop pass reads the following tag.
            offset += length;
        }
    }

    /**
     * Returns null only when a charset name is rejected; malformed input still yields an Address,
     * possibly with null fields.
     */
    public static Address parseAddress( byte[] rawContent){
        Address a = new Address();
        try {
            parseFields(rawContent, null, a);
            return a;
        }catch( UnsupportedEncodingException e){
            return null;
        }
    }

    /**
     * Same contract as parseAddress, using the identity tag table.
     */
    public static Identity parseIdentity( byte[] rawContent){
        Identity i = new Identity();
        try {
            parseFields(rawContent, i, null);
            return i;
        }catch( UnsupportedEncodingException e){
            return null;
        }

    }
}
