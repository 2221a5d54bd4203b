/*
 * Runs the library end to end and prints what it reads from the card folder named by the card
 * system property. It starts the SDK, registers listeners that write reader and card events into a
 * list, starts scanning, then plays the user's side through CardReader and waits for each event
 * before the next step. After powering on it reads identity, address, photo and the four
 * certificates, printing getLastError whenever a read returns null, and ends with a PIN check and
 * a signature over a SHA-256 hash.
 */
package example;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import be.ralrilix.zseidlib.ZsEidLib;
import be.ralrilix.zseidlib.beid.Address;
import be.ralrilix.zseidlib.beid.HashAlgo;
import be.ralrilix.zseidlib.beid.Identity;
import be.ralrilix.zseidlib.beid.KeyType;

import device.CardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the card in the folder -Dcard (default stubs/card) through the library, as an app does:
 * mvn -B test -Dtest=ReadCardExample -Dcard=stubs/card -Dpin=1234
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {
    private final ZsEidLib lib = new ZsEidLib(RuntimeEnvironment.getApplication());
    /**
     * Filled by the listeners and polled by waitFor to tell when a step has happened.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void readCard() throws Exception {
        // Started before listeners and scanning, in the same order the tests use.
        lib.initSDK();
        lib.registerReaderEventListener(new ZsEidLib.OnCardReaderEventListener() {
            @Override
            public void onReaderConnected(String readerName) {
                events.add("Reader connected: " + readerName);
            }

            @Override
            public void onReaderDisconnected(String readerName) {
                // The disconnect text leaves out the reader name, so it is one fixed string.
                events.add("Reader disconnected");
            }
        });
        lib.registerCardEventListener(new ZsEidLib.OnCardEventListener() {
            @Override
            public void onCardInserted() {
                events.add("Card inserted");
            }

            @Override
            public void onCardRemoved() {
                events.add("Card removed");
            }
        });
        // Scanning starts before the reader is brought near, the same order as
        // StandInReader.scanAndBringNear.
        lib.startScanning();

        // The host's part: the user brings the reader near, then puts in the card.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Sipiro M BLE");
        CardReader.bringNear(device, "Example Vendor for Ralrilix NV/SA", "Sipiro M BLE 0001");
        // The awaited text must match the listener's output exactly, including the device name set
        // just above.
        waitFor("Reader connected: Sipiro M BLE");
        CardReader.insertCard(new File(System.getProperty("card", "stubs/card")));
        waitFor("Card inserted");
        // The result is printed, not checked, so a failed power on only shows as the reads below
        // returning null.
        System.out.println("powerOnCard: " + lib.powerOnCard());

        Identity identity = lib.getIdentity();
        if (identity == null) {
            System.out.println("Identity: " + lib.getLastError());
        } else {
            // Prints every public field of Identity by reflection, so new fields show up without
            // changing this loop.
            for (Field field : Identity.class.getFields()) {
                System.out.println("Identity " + field.getName() + ": " + field.get(identity));
            }
        }
        Address address = lib.getAddress();
        System.out.println("Address: " + (address == null ? lib.getLastError()
                : address.streetAndNumber + ", " + address.zip + " " + address.municipality));
        byte[] picture = lib.getPicture();
        System.out.println("Photo: " + (picture == null ? lib.getLastError() : picture.length + " bytes"));
        printSubject("Authentication certificate", lib.getAuthenticationCertificate());
        printSubject("Non-repudiation certificate", lib.getNonRepudiationCertificate());
        printSubject("CA certificate", lib.getSubCACertificate());
        printSubject("Root CA certificate", lib.getRootCACertificate());

        // The PIN comes from the pin property; without a successful check getSignature returns
        // null and the signature line prints none.
        System.out.println("verifyPin: " + lib.verifyPin(System.getProperty("pin", "1234"), KeyType.KT_AUTHENTICATION_KEY));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("Signed by the example".getBytes(StandardCharsets.UTF_8));
        byte[] signature = lib.getSignature(HashAlgo.SHA256, hash);
        System.out.println("Signature: " + (signature == null ? "none" : signature.length + " bytes"));
        lib.closeSDK();
    }

    private void printSubject(String what, X509Certificate cert) {
        // A null certificate prints the last error instead of a subject.
        System.out.println(what + ": " + (cert == null ? lib.getLastError() : cert.getSubjectX500Principal().toString()));
    }

    /**
     * Lets the looper and the reader's background check run until the event arrives (at most
     * about ten seconds).
     */
    private void waitFor(String event) throws InterruptedException {
        // Each round advances the main looper by 10 ms and sleeps 10 ms of real time, which gives
        // the background check time on its own thread; the loop stops as soon as the event is in
        // the list.
        for (int i = 0; i < 1000 && !events.contains(event); i++) {
            ShadowLooper.idleMainLooper(10, MILLISECONDS);
            Thread.sleep(10);
        }
        // A timeout does not fail the run; it only prints which event never came.
        System.out.println(events.contains(event) ? event : "No event: " + event);
    }
}
