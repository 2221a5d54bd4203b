/*
 * Signs a SHA-256 hash with the card keys after a PIN check and verifies the result with the
 * matching card certificate through java.security. On the sample card the authentication key gives
 * an RSA signature, checked as SHA256withRSA. The non-repudiation key gives a DER ECDSA signature,
 * which the test repacks into the fixed-width r then s form that SHA256withECDSAinP1363Format
 * expects. Other tests cover PIN length limits, the countdown of attempts, blocking, and signing
 * refused without a PIN or for a hash of the wrong length.
 */
package be.ralrilix.zseidlib;

import static be.ralrilix.zseidlib.StandInReader.MANUFACTURER;
import static be.ralrilix.zseidlib.StandInReader.SERIAL;
import static be.ralrilix.zseidlib.StandInReader.scanAndBringNear;
import static be.ralrilix.zseidlib.ZsEidLibCardTest.SAMPLE_CARD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import be.ralrilix.zseidlib.beid.HashAlgo;
import be.ralrilix.zseidlib.beid.KeyType;
import be.ralrilix.zseidlib.domain.ReturnCode;

import device.CardReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ZsEidLibSignatureTest {
    private static final byte[] TEXT = "Signed on the card".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ZsEidLib lib = new ZsEidLib(RuntimeEnvironment.getApplication());
    private byte[] hash;

    @Before
    public void readerWithSampleCard() throws Exception {
        lib.initSDK();
        scanAndBringNear(lib, MANUFACTURER, SERIAL);
        CardReader.insertCard(SAMPLE_CARD);
        lib.powerOnCard();
        // The hash is taken over TEXT here, and verifies() hashes TEXT again, so the card and the
        // verifier sign and check the same digest.
        hash = MessageDigest.getInstance("SHA-256").digest(TEXT);
    }

    @After
    public void stop() {
        StandInReader.leaveNothingBehind(lib);
    }

    /**
     * The verifier is fed TEXT rather than the hash, because the named algorithms hash the data
     * themselves.
     */
    private boolean verifies(String algorithm, X509Certificate cert, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(cert);
        verifier.update(TEXT);
        return verifier.verify(signature);
    }

    @Test
    public void rsaSignatureWithTheAuthenticationKey() throws Exception {
        // The PIN is verified for the key whose certificate checks the signature.
        assertEquals(ReturnCode.OK, lib.verifyPin("1234", KeyType.KT_AUTHENTICATION_KEY));
        // getSignature is given no key; these tests show it uses the key of the preceding
        // verifyPin.
        byte[] signature = lib.getSignature(HashAlgo.SHA256, hash);
        assertTrue(verifies("SHA256withRSA", lib.getAuthenticationCertificate(), signature));
    }

    @Test
    public void ecSignatureWithTheNonRepudiationKeyIsDer() throws Exception {
        assertEquals(ReturnCode.OK, lib.verifyPin("1234", KeyType.KT_NONREPUDIATION_KEY));
        byte[] der = lib.getSignature(HashAlgo.SHA256, hash);
        // SEQUENCE { INTEGER r, INTEGER s }, each with a short length.
        assertEquals(0x30, der[0]);
        // In short form der[1] is the length of everything after the two header bytes; this holds
        // only below 128, which 32-byte r and s keep at 70 bytes at most.
        assertEquals(der.length - 2, der[1]);
        // der[2] is the INTEGER tag of r and der[3] its length, so r's bytes start at 4.
        int rLength = der[3];
        byte[] rs = new byte[64];
        copyUnsigned(Arrays.copyOfRange(der, 4, 4 + rLength), rs, 0);
        // s has its own tag and length after r, so its value starts at 6 + rLength, for example at
        // 39 when r has 33 bytes, and runs to the end.
        copyUnsigned(Arrays.copyOfRange(der, 6 + rLength, der.length), rs, 32);
        // rs holds r and then s, 32 bytes each, left-padded with zeros by copyUnsigned.
        assertTrue(verifies("SHA256withECDSAinP1363Format", lib.getNonRepudiationCertificate(), rs));
    }

    /**
     * Writes a DER INTEGER's unsigned value right-aligned into 32 bytes of to, starting at offset.
     * BigInteger.toByteArray gives the minimal two's-complement form, so a value with its top bit
     * set has a leading 00 and 33 bytes, and skip drops that byte. A 31-byte value lands at offset
     * + 1, and the byte before it stays zero from the new array.
     */
    private static void copyUnsigned(byte[] integer, byte[] to, int offset) {
        byte[] value = new BigInteger(integer).toByteArray();
        int skip = value.length > 32 ? 1 : 0;
        System.arraycopy(value, skip, to, offset + 32 - (value.length - skip), value.length - skip);
    }

    @Test
    public void pinLengthWrongPinsAndBlocking() {
        // Three digits is refused as too short and thirteen as too long.
        assertEquals(ReturnCode.PinTooShort, lib.verifyPin("123", KeyType.KT_AUTHENTICATION_KEY));
        assertEquals(ReturnCode.PinTooLong, lib.verifyPin("1234567890123", KeyType.KT_AUTHENTICATION_KEY));
        // A null key type gives CertificateNotFound rather than an exception.
        assertEquals(ReturnCode.CertificateNotFound, lib.verifyPin("1234", null));
        assertEquals(ReturnCode.PinAttemptsLef2, lib.verifyPin("4321", KeyType.KT_AUTHENTICATION_KEY));
        assertEquals(ReturnCode.PinAttemptsLef1, lib.verifyPin("4321", KeyType.KT_AUTHENTICATION_KEY));
        // The third wrong PIN blocks, and after that even the right PIN is refused as blocked.
        assertEquals(ReturnCode.PinBlocked, lib.verifyPin("4321", KeyType.KT_AUTHENTICATION_KEY));
        assertEquals(ReturnCode.PinBlocked, lib.verifyPin("1234", KeyType.KT_AUTHENTICATION_KEY));
    }

    @Test
    public void anOddLengthPinAfterALongerWrongOne() throws Exception {
        // The card gets only the sample's files 5038 and 82 and a PIN file with a five-digit PIN.
        for (String name : new String[]{"5038", "82"}) {
            Files.copy(new File(SAMPLE_CARD, name).toPath(), new File(folder.getRoot(), name).toPath());
        }
        Files.write(new File(folder.getRoot(), "pin").toPath(), "12345".getBytes(StandardCharsets.US_ASCII));
        CardReader.insertCard(folder.getRoot());
        lib.powerOnCard();
        // The right, shorter PIN must verify even though a longer wrong one was sent just before
        // it.
        assertEquals(ReturnCode.PinAttemptsLef2, lib.verifyPin("1234567", KeyType.KT_AUTHENTICATION_KEY));
        assertEquals(ReturnCode.OK, lib.verifyPin("12345", KeyType.KT_AUTHENTICATION_KEY));
    }

    @Test
    public void noSignatureWithoutPinOrForAHashOfTheWrongLength() {
        // Without a PIN check there is no signature.
        assertNull(lib.getSignature(HashAlgo.SHA256, hash));
        assertEquals(ReturnCode.OK, lib.verifyPin("1234", KeyType.KT_AUTHENTICATION_KEY));
        // A 32-byte hash declared as SHA1, whose length in HashParams is 20, is refused even after
        // the PIN.
        assertNull(lib.getSignature(HashAlgo.SHA1, hash));
    }
}
