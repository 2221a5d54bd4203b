// Stand-in for the card reader maker's Bluetooth/USB reader SDK (a device, not rebuilt here). It
// talks to the Handler it is given with the messages the real SDK sends. What the user does with
// the device is the static calls at the bottom, made by tests and the example.
package device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class CardReader {
    // A scan reports a reader in range after this delay, as a real scan takes a while.
    public static final long SCAN_DELAY_MS = 500;

    // The reader of the app's SDK, and what is in range or plugged in and in its slot.
    private static volatile CardReader current;
    private static volatile BluetoothDevice device;
    private static volatile String manufacturer;
    private static volatile String serial;
    private static volatile Card card;

    private final Handler handler;
    private volatile boolean scanning;
    private volatile boolean open;

    public CardReader(Context context, Handler handler, int type, String customerId, String customerPasswd, int minRssi) {
        this.handler = handler;
        current = this;
    }

    public void startScanning() throws CardReaderException {
        scanning = true;
        report();
    }

    public void stopScanning() {
        scanning = false;
        handler.removeMessages(0x81);
    }

    private void report() {
        if (scanning && device != null) {
            scanning = false;
            // Clearing scanning here means each startScanning sends at most one 0x81 report; a
            // reader brought near while no scan is running is reported only when the next scan
            // starts.
            handler.sendMessageDelayed(handler.obtainMessage(0x81, device), SCAN_DELAY_MS);
        }
    }

    /**
     * Connects to the reader in range and returns the reader names, the device's name first.
     */
    public String[] open(BluetoothDevice bluetoothDevice) throws CardReaderException {
        if (device == null || bluetoothDevice != device) {
            throw new CardReaderException("reader not in range");
        }
        open = true;
        return new String[]{bluetoothDevice.getName()};
    }

    public void requestPermission(UsbDevice usbDevice) throws CardReaderException {
        if (manufacturer == null) {
            throw new CardReaderException("no USB reader");
        }
        open = true;
    }

    public void close() throws CardReaderException {
        open = false;
    }

    public byte[] getManufacturerBytes() throws CardReaderException {
        checkOpen();
        return manufacturer.getBytes(StandardCharsets.US_ASCII);
    }

    public byte[] getSerialBytes() throws CardReaderException {
        checkOpen();
        return serial.getBytes(StandardCharsets.US_ASCII);
    }

    public void probeModel() throws CardReaderException {
        checkOpen();
    }

    // Turning the reader off when idle is a device setting; nothing here reads it.
    public void setAutoTurnOff(boolean on) throws CardReaderException {
    }

    /**
     * 0 with a card in the slot, 2 without.
     */
    public int getSlotStatus(int slot) throws CardReaderException {
        checkOpen();
        return card != null ? 0 : 2;
    }

    public void powerOn(int slot) throws CardReaderException {
        checkCard().powered = true;
    }

    public void powerOff(int slot) throws CardReaderException {
        checkCard().powerOff();
    }

    public byte[] transmit(int slot, byte[] apdu) throws CardReaderException {
        Card c = checkCard();
        if (!c.powered) {
            throw new CardReaderException("card not powered");
        }
        return c.transmit(apdu);
    }

    private void checkOpen() throws CardReaderException {
        if (!open) {
            throw new CardReaderException("no reader open");
        }
    }

    private Card checkCard() throws CardReaderException {
        checkOpen();
        Card c = card;
        if (c == null) {
            throw new CardReaderException("no card");
        }
        return c;
    }

    // What the user does with the device.

    /**
     * A Bluetooth reader comes in range, with the manufacturer and serial text it reports.
     */
    public static void bringNear(BluetoothDevice bluetoothDevice, String manufacturerText, String serialText) {
        device = bluetoothDevice;
        manufacturer = manufacturerText;
        serial = serialText;
        if (current != null) {
            current.report();
        }
    }

    public static void takeAway() {
        leave(0x82);
    }

    /**
     * A USB reader is plugged in; the app is asked to let the reader SDK use it.
     */
    public static void plugUsb(String manufacturerText, String serialText) {
        device = null;
        manufacturer = manufacturerText;
        serial = serialText;
        if (current != null) {
            current.handler.obtainMessage(0x10, "USB_PERMISSION").sendToTarget();
        }
    }

    public static void unplugUsb() {
        leave(0x12);
    }

    private static void leave(int what) {
        device = null;
        manufacturer = null;
        serial = null;
        // The leave message goes out only while a reader is open, and open is cleared first, so
        // later calls fail with no reader open.
        if (current != null && current.open) {
            current.open = false;
            current.handler.sendEmptyMessage(what);
        }
    }

    /**
     * Puts in the card whose files are in the folder (see Card).
     */
    public static void insertCard(File folder) {
        card = new Card(folder);
        cardEvent(0x100);
    }

    public static void removeCard() {
        card = null;
        cardEvent(0x200);
    }

    private static void cardEvent(int what) {
        if (current != null && current.open) {
            current.handler.sendEmptyMessage(what);
        }
    }
}
