/*
 * Checks the life cycle of reader and card that the library reports: starting the SDK with OEM
 * passwords, scanning with the manufacturer check, Bluetooth and USB connections, card insertion
 * and removal, power, and closing. Both listener kinds append to the one events list, so a test
 * can assert the exact order of reader and card callbacks. Every test starts with the SDK running
 * and the reader listener registered; card listeners are registered only where a test needs them.
 * Callbacks come through Robolectric's main looper, so tests idle it before they look at events.
 */
package be.ralrilix.zseidlib;

import static be.ralrilix.zseidlib.StandInReader.DEVICE;
import static be.ralrilix.zseidlib.StandInReader.MANUFACTURER;
import static be.ralrilix.zseidlib.StandInReader.NAME;
import static be.ralrilix.zseidlib.StandInReader.SERIAL;
import static be.ralrilix.zseidlib.StandInReader.scanAndBringNear;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import be.ralrilix.zseidlib.domain.ReturnCode;
import be.ralrilix.zseidlib.reader.CardStatus;

import device.CardReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZsEidLibReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ZsEidLib lib = new ZsEidLib(RuntimeEnvironment.getApplication());
    private final List<String> events = new ArrayList<>();

    private final ZsEidLib.OnCardReaderEventListener readerEvents = new ZsEidLib.OnCardReaderEventListener() {
        @Override
        public void onReaderConnected(String readerName) {
            events.add("connected " + readerName);
        }

        @Override
        public void onReaderDisconnected(String readerName) {
            events.add("disconnected " + readerName);
        }
    };

    private final ZsEidLib.OnCardEventListener cardEvents = new ZsEidLib.OnCardEventListener() {
        @Override
        public void onCardInserted() {
            events.add("inserted");
        }

        @Override
        public void onCardRemoved() {
            events.add("removed");
        }
    };

    @Before
    public void startSdk() {
        // Every test below relies on the SDK already running.
        assertEquals(ReturnCode.OK, lib.initSDK());
        lib.registerReaderEventListener(readerEvents);
    }

    @After
    public void stop() {
        StandInReader.leaveNothingBehind(lib);
    }

    @Test
    public void initSdkAcceptsOnlySupportedOemPasswords() {
        // getSdkVersion must leave getLastError at OK.
        assertEquals("3.0.1", lib.getSdkVersion());
        assertEquals(ReturnCode.OK, lib.getLastError());
        // Starting an already started library again is accepted, both with an OEM password the
        // library knows and in the three-argument form.
        assertEquals(ReturnCode.OK, lib.initSDK("customer", "OEM_CORILUS"));
        assertEquals(ReturnCode.OK, lib.initSDK("customer", "", -70));

        ZsEidLib other = new ZsEidLib(RuntimeEnvironment.getApplication());
        // A new library given an unknown OEM password refuses to start, and its later calls find
        // no reader.
        assertEquals(ReturnCode.OEMNotSupported, other.initSDK("customer", "secret"));
        assertEquals(ReturnCode.NoReader, other.powerOnCard());
    }

    @Test
    public void aReaderBroughtNearIsConnected() throws Exception {
        // Before any scan there is no accepted reader.
        assertFalse(lib.isValidReader());
        scanAndBringNear(lib, MANUFACTURER, SERIAL);
        // Exactly one connect, named after the Bluetooth name set in scanAndBringNear.
        assertEquals(Arrays.asList("connected " + NAME), events);
        assertTrue(lib.isValidReader());
    }

    @Test
    public void aRejectedReaderIsClosedAndScanningStartsAgain() throws Exception {
        // A manufacturer that does not match raises no event, leaves no valid reader and no known
        // card state.
        scanAndBringNear(lib, "Other Vendor", SERIAL);
        assertEquals(Arrays.asList(), events);
        assertFalse(lib.isValidReader());
        assertEquals(CardStatus.CardUnknown, lib.getCardStatus());

        // The new scan reports the reader again.
        CardReader.bringNear(DEVICE, MANUFACTURER, SERIAL);
        // startScanning is not called again, so the library must have restarted the scan itself
        // after the refusal.
        StandInReader.scanReported();
        // The list holds only the one connect from the accepted reader.
        assertEquals(Arrays.asList("connected " + NAME), events);
    }

    @Test
    public void stopScanningTakesBackTheReport() {
        // The scan starts and then stops before the scan delay has passed.
        lib.startScanning(10000);
        CardReader.bringNear(DEVICE, MANUFACTURER, SERIAL);
        lib.stopScanning();
        // Twice the scan delay is well past the moment the report would have fired, so an empty
        // list shows that stopScanning cancelled it.
        ShadowLooper.idleMainLooper(CardReader.SCAN_DELAY_MS * 2, MILLISECONDS);
        assertEquals(Arrays.asList(), events);
    }

    @Test
    public void losingTheReaderOverBluetoothOrUsb() throws Exception {
        scanAndBringNear(lib, MANUFACTURER, SERIAL);
        // Taking the Bluetooth reader away invalidates it once the looper has run.
        CardReader.takeAway();
        ShadowLooper.idleMainLooper();
        assertFalse(lib.isValidReader());

        // A USB reader with the accepted manufacturer and serial becomes valid without any scan.
        CardReader.plugUsb(MANUFACTURER, SERIAL);
        ShadowLooper.idleMainLooper();
        assertTrue(lib.isValidReader());
        CardReader.unplugUsb();
        ShadowLooper.idleMainLooper();
        assertFalse(lib.isValidReader());
        // One disconnect for each loss, but only one connect: the USB reader raised none.
        assertEquals(Arrays.asList("connected " + NAME, "disconnected ", "disconnected "), events);
    }

    @Test
    public void cardEventsReachEveryListenerPastAThrowingOneThatLeaves() throws Exception {
        // This listener unregisters itself inside its insert callback and then throws; the library
        // must catch the exception, still reach the next listener, and cope with the list changing
        // during delivery.
        lib.registerCardEventListener(new ZsEidLib.OnCardEventListener() {
            @Override
            public void onCardInserted() {
                lib.unregisterCardEventListener(this);
                throw new IllegalStateException();
            }

            @Override
            public void onCardRemoved() {
                throw new IllegalStateException();
            }
        });
        lib.registerCardEventListener(cardEvents);
        scanAndBringNear(lib, MANUFACTURER, SERIAL);
        // Both insert and remove happen before the looper runs, so the single idle below delivers
        // both callbacks in order.
        CardReader.insertCard(folder.getRoot());
        CardReader.removeCard();
        ShadowLooper.idleMainLooper();

        // With both listeners gone, the second insert and the loss of the reader must add nothing
        // to events.
        lib.unregisterCardEventListener(cardEvents);
        lib.unregisterReaderEventListener(readerEvents);
        CardReader.insertCard(folder.getRoot());
        CardReader.takeAway();
        ShadowLooper.idleMainLooper();
        // The throwing listener added nothing, and cardEvents still saw both callbacks, so
        // delivery went past it.
        assertEquals(Arrays.asList("connected " + NAME, "inserted", "removed"), events);
    }

    @Test
    public void cardStatusAndPower() throws Exception {
        // The card status is unknown until a reader is accepted.
        assertEquals(CardStatus.CardUnknown, lib.getCardStatus());
        scanAndBringNear(lib, MANUFACTURER, SERIAL);
        assertEquals(CardStatus.CardAbsent, lib.getCardStatus());
        // With a reader but no card, powering on gives NOK rather than NoReader.
        assertEquals(ReturnCode.NOK, lib.powerOnCard());

        CardReader.insertCard(folder.getRoot());
        assertEquals(CardStatus.CardPresent, lib.getCardStatus());
        // setAutoTurnOff must return OK with a card present; its effect is not checked here.
        assertEquals(ReturnCode.OK, lib.setAutoTurnOff(true));
        assertEquals(ReturnCode.OK, lib.powerOnCard());
        assertEquals(ReturnCode.OK, lib.powerOffCard());

        // A library that was never started reports NoReader for power and reads, and the failed
        // getIdentity sets getLastError to the same.
        ZsEidLib notStarted = new ZsEidLib(RuntimeEnvironment.getApplication());
        assertEquals(ReturnCode.NoReader, notStarted.powerOnCard());
        assertEquals(ReturnCode.NoReader, notStarted.powerOffCard());
        assertEquals(CardStatus.CardUnknown, notStarted.getCardStatus());
        assertNull(notStarted.getIdentity());
        assertEquals(ReturnCode.NoReader, notStarted.getLastError());
    }

    @Test
    public void closingTheReaderAndTheSdk() throws Exception {
        scanAndBringNear(lib, MANUFACTURER, SERIAL);
        CardReader.insertCard(folder.getRoot());
        // closeReader with a card inserted drops the reader, and the card status goes back to
        // unknown.
        assertEquals(ReturnCode.OK, lib.closeReader());
        assertFalse(lib.isValidReader());
        assertEquals(CardStatus.CardUnknown, lib.getCardStatus());

        assertEquals(ReturnCode.OK, lib.closeSDK());
        // After closeSDK there is no reader left to close.
        assertEquals(ReturnCode.NoReader, lib.closeReader());
    }
}
