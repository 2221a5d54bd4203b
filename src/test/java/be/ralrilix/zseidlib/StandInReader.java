/*
 * Helper for the tests that plays the user's side of the reader: naming the Bluetooth device,
 * bringing it near while the library scans, and clearing everything afterwards. Its waits make
 * sure the scan report and the manufacturer check on the background executor have finished before
 * a test asserts, by advancing Robolectric's main looper and then draining AsyncTask's serial
 * executor.
 */
package be.ralrilix.zseidlib;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;

import device.CardReader;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;

/**
 * What the user does with the stand-in reader in the tests, and waiting for the SDK to take it in.
 */
class StandInReader {
    static final String NAME = "Sipiro M BLE";
    static final String MANUFACTURER = "Example Vendor for Ralrilix NV/SA";
    static final String SERIAL = "Sipiro M BLE 0001";

    /**
     * Static and shared by every test, so scanAndBringNear sets its name again on each use.
     */
    static final BluetoothDevice DEVICE = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");

    /**
     * Scans and brings the reader near, then lets the scan report it and the manufacturer check
     * end.
     */
    static void scanAndBringNear(ZsEidLib lib, String manufacturer, String serial) throws InterruptedException {
        // The name is set before the scan reports the device, because tests compare connect events
        // against NAME.
        shadowOf(DEVICE).setName(NAME);
        lib.startScanning();
        CardReader.bringNear(DEVICE, manufacturer, serial);
        scanReported();
    }

    static void scanReported() throws InterruptedException {
        // Advances the paused main looper by the scan delay so the scheduled scan report fires.
        ShadowLooper.idleMainLooper(CardReader.SCAN_DELAY_MS, MILLISECONDS);
        // The check runs on the serial background executor: a task queued after it ends after it.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, SECONDS));
        // Runs what the check posted back to the main thread, such as the connect event the tests
        // assert next.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Closes the SDK first and then clears the static CardReader reader and card, so nothing
     * carries into the next test.
     */
    static void leaveNothingBehind(ZsEidLib lib) {
        lib.closeSDK();
        CardReader.takeAway();
        CardReader.removeCard();
    }
}
