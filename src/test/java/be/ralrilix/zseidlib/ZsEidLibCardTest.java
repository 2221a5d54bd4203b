/*
 * Reads identity, address, photo and the four certificates from card files in a folder, and checks
 * how failures surface. Each test starts the SDK, lets the reader be scanned and accepted, inserts
 * a card folder and powers it on. Getters return null on failure and leave the reason in
 * getLastError, which always reflects the latest call. The last two tests show that a reader with
 * a different manufacturer or serial still gets the card powered on, and is refused only on the
 * first read, which also closes it.
 */
package be.ralrilix.zseidlib;

import static be.ralrilix.zseidlib.StandInReader.MANUFACTURER;
import static be.ralrilix.zseidlib.StandInReader.SERIAL;
import static be.ralrilix.zseidlib.StandInReader.scanAndBringNear;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import be.ralrilix.zseidlib.beid.Address;
import be.ralrilix.zseidlib.beid.Identity;
import be.ralrilix.zseidlib.domain.ReturnCode;

import device.CardReader;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ZsEidLibCardTest {
    /**
     * Folder of card files named by file identifier; picture() reads file 4035 from it directly,
     * and ZsEidLibSignatureTest shares it.
     */
    static final File SAMPLE_CARD = new File("stubs/card");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new instance for every test, so each test gets its own library; only
     * CardReader's static state outlives a test, and stop() clears it.
     */
    private final ZsEidLib lib = new ZsEidLib(RuntimeEnvironment.getApplication());

    /**
     * Starts the SDK on an accepted reader and powers the card in the folder.
     */
    private void readerWithCard(File card, String manufacturer, String serial) throws Exception {
        lib.initSDK();
        scanAndBringNear(lib, manufacturer, serial);
        CardReader.insertCard(card);
        // powerOnCard must return OK here even for the refused readers in the last two tests.
        assertEquals(ReturnCode.OK, lib.powerOnCard());
    }

    @After
    public void stop() {
        StandInReader.leaveNothingBehind(lib);
    }

    @Test
    public void identity() throws Exception {
        readerWithCard(SAMPLE_CARD, MANUFACTURER, SERIAL);
        Identity identity = lib.getIdentity();
        assertEquals(ReturnCode.OK, lib.getLastError());
        assertEquals("592123456789", identity.cardNumber);
        assertEquals("534C494E33660013930D2B1C4B2A0F11", identity.chipNumber);
        assertEquals("01.03.2024", identity.cardValidityDateBegin);
        assertEquals("01.03.2034", identity.cardValidityDateEnd);
        assertEquals("Gent", identity.cardDeliveryMunicipality);
        assertEquals("85010112345", identity.nationalNumber);
        assertEquals("Peeters", identity.name);
        assertEquals("Jan Karel", identity.firstName);
        assertEquals("M", identity.otherName);
        assertEquals("Belg", identity.nationality);
        assertEquals("Brugge", identity.birthLocation);
        assertEquals("01 JAN 1985", identity.birthDate);
        assertEquals("M", identity.sex);
        assertEquals("1", identity.documentType);
        assertEquals("0", identity.specialStatus);
        assertEquals("D73E046D950BC6D4E5DE20DA1328FEC249AF9E8B", identity.hashPhoto);
        // A field with no record on the card stays null.
        assertNull(identity.nobleCondition);
    }

    @Test
    public void address() throws Exception {
        readerWithCard(SAMPLE_CARD, MANUFACTURER, SERIAL);
        Address address = lib.getAddress();
        assertEquals("Kerkstraat 1", address.streetAndNumber);
        assertEquals("9000", address.zip);
        assertEquals("Gent", address.municipality);
    }

    @Test
    public void picture() throws Exception {
        readerWithCard(SAMPLE_CARD, MANUFACTURER, SERIAL);
        // The photo must come back byte for byte as file 4035 of the folder, with nothing decoded
        // or changed.
        assertArrayEquals(Files.readAllBytes(new File(SAMPLE_CARD, "4035").toPath()), lib.getPicture());
    }

    @Test
    public void certificates() throws Exception {
        readerWithCard(SAMPLE_CARD, MANUFACTURER, SERIAL);
        // cn() keeps only the common name, so the assertion does not depend on the subject's other
        // attributes or their order.
        assertEquals("CN=Jan Peeters (Authentication)", cn(lib.getAuthenticationCertificate().getSubjectX500Principal().getName()));
        assertEquals("CN=Jan Peeters (Signature)", cn(lib.getNonRepudiationCertificate().getSubjectX500Principal().getName()));
        assertEquals("CN=Sample Citizen CA,C=BE", lib.getSubCACertificate().getSubjectX500Principal().getName());
        assertEquals("CN=Sample Root CA,C=BE", lib.getRootCACertificate().getSubjectX500Principal().getName());
    }

    private static String cn(String subject) {
        // The greedy leading .* makes this keep the last CN= attribute up to the next comma:
        // "C=BE,CN=A B,SN=X" gives "CN=A B". A subject with no CN= comes back unchanged.
        return subject.replaceAll(".*(CN=[^,]*).*", "$1");
    }

    @Test
    public void aMissingFileIsACardErrorAndAFileThatIsNoCertificateAConvertError() throws Exception {
        // File 5038 holds 300 bytes that are not a certificate, so the read succeeds and only the
        // conversion fails.
        Files.write(new File(folder.getRoot(), "5038").toPath(), new byte[300]);
        // The folder has no other file, so the identity file is missing.
        readerWithCard(folder.getRoot(), MANUFACTURER, SERIAL);
        assertNull(lib.getIdentity());
        // A missing file is a CardError, while a file that exists but will not convert is a
        // ConvertError.
        assertEquals(ReturnCode.CardError, lib.getLastError());
        assertNull(lib.getAuthenticationCertificate());
        assertEquals(ReturnCode.ConvertError, lib.getLastError());
    }

    @Test
    public void theOemCheckRefusesAnotherManufacturerAndClosesTheReader() throws Exception {
        // The manufacturer here is a prefix of MANUFACTURER; powering on still works, and
        // getPicture is the first call refused.
        readerWithCard(SAMPLE_CARD, "Example Vendor", SERIAL);
        assertNull(lib.getPicture());
        assertEquals(ReturnCode.ManufacturerNameNotSupported, lib.getLastError());
        // The refusal also closes the reader, so it is no longer valid afterwards.
        assertFalse(lib.isValidReader());
    }

    @Test
    public void theOemCheckRefusesAnotherSerial() throws Exception {
        // Only the serial differs, and the error then names the reader rather than the
        // manufacturer.
        readerWithCard(SAMPLE_CARD, MANUFACTURER, "Other reader 0001");
        assertNull(lib.getSubCACertificate());
        assertEquals(ReturnCode.ReaderNameNotSupported, lib.getLastError());
        assertFalse(lib.isValidReader());
    }
}
