package codec;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateUtil {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Any parse failure is logged and turned into null, so callers must check the result.
     */
    public static X509Certificate toCertificate(byte[] bytes) {
        try {
            CertificateFactory certFactory= CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(bytes));
            return cert;
        }catch( Exception e){
            Log.log("byteArraytoCertificate: " + e.toString() );
            return null;
        }
    }
}
