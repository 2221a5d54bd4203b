/*
 * Parses certificate bytes with the X.509 CertificateFactory. Any exception, including bad or null
 * input, becomes a null result, and the message goes to Log, whose methods are empty.
 */
package codec;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateUtil {
    public static X509Certificate toCertificate(byte[] bytes) {
        try {
            CertificateFactory certFactory= CertificateFactory.getInstance("X.509");
            return (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(bytes));
        }catch( Exception e){
            Log.log("byteArraytoCertificate: " + e.toString() );
            return null;
        }
    }
}
