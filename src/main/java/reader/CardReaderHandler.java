/*
 * Connects a device CardReader to the app. The reader is given this Handler and posts its events
 * here, and handleMessage turns message codes into CardReaderListener calls and updates the public
 * connected flag. All reader operations target slot 0 and rethrow CardReaderException as
 * ReaderException with a fixed message. For Bluetooth, ManufacturerCheckTask checks a found device
 * off the main thread. Acceptance reports the manufacturer and marks the handler connected;
 * rejection restarts scanning.
 */
package reader;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import codec.Log;
import device.CardReader;
import device.CardReaderException;

import java.io.UnsupportedEncodingException;

public class CardReaderHandler extends Handler {

    private CardReaderListener listener;
    private CardReader reader;
    private Context context;

    /**
     * Set true after a successful permission request or an accepted manufacturer, and false on
     * close, detach messages or a failed permission request.
     */
    public boolean connected = false;

    /**
     * Creates the CardReader with this handler as its event target, so events are handled on the
     * Looper thread this Handler was created on.
     */
    public CardReaderHandler( Context context, CardReaderListener listener, String customerId, String customerPasswd, int minRssi ){
        this.context = context;
        this.listener = listener;
        reader = new CardReader(context, this, 2, customerId, customerPasswd, minRssi);
    }

    /**
     * A failed close is only logged and leaves connected unchanged.
     */
    public void close(){
        try {
            reader.close();
            connected = false;
        }catch(CardReaderException e) {
            Log.log("readerClose: failed");
        }
    }

    /**
     * Returns 0 on success; any failure surfaces as ReaderException.
     */
    public int powerOn() throws ReaderException {
        try {
            reader.powerOn(0);
        }catch( CardReaderException e){
            throw new ReaderException("Power On Failed");
        }
        return 0;
    }

    public int powerOff() throws ReaderException {
        try {
            reader.powerOff(0);
        }catch( CardReaderException e){
            throw new ReaderException("Power Off Failed");
        }
        return 0;
    }

    public int getSlotStatus() throws ReaderException {
        try {
            return reader.getSlotStatus(0);
        }catch( CardReaderException e){
            throw new ReaderException("error getting slot status");
        }
    }

    public String getManufacturerName() throws ReaderException {
        try {
            return new String(reader.getManufacturerBytes(), "ASCII");
        }catch(CardReaderException e){
            throw new ReaderException("getManufacturerName failed");
        }catch(UnsupportedEncodingException e){
            throw new ReaderException("getReaderModel encoding exception");
        }
    }

    /**
     * Any probe failure throws; on success the same fixed model string is returned whatever the
     * probe found.
     */
    public String getReaderModel() throws ReaderException {
        try {
            reader.probeModel();
            return "Sipiro Mb";
        }catch(CardReaderException e){
            throw new ReaderException("getReaderModel failed");
        }
    }

    public String getReaderSerial() throws ReaderException {
        try {
            return new String(reader.getSerialBytes(), "ASCII");
        }catch(CardReaderException e){
            throw new ReaderException("getReaderModel failed");
        }catch(UnsupportedEncodingException e){
            throw new ReaderException("getReaderModel encoding exception");
        }
    }

    public int setAutoTurnOff( boolean on ) throws ReaderException {
        try {
            reader.setAutoTurnOff(on);
            return 0;
        }catch( CardReaderException e){
            throw new ReaderException("setAutoTurnOff() Failed");
        }
    }

    /**
     * Sends a command APDU to slot 0 and returns the reader's response.
     */
    public byte[] transmit( byte[] apdu ) throws ReaderException {
        try {
            return reader.transmit(0, apdu);
        }catch( CardReaderException e){
            throw new ReaderException("trans apdu error");
        }
    }

    public void startScanning() throws ReaderException{
        try {
            reader.startScanning();
        } catch (CardReaderException e) {
            throw new ReaderException("Start scanning failed");
        }
    }

    public void stopScanning(){
        reader.stopScanning();
    }

    @Override
    public void handleMessage(Message msg){
        super.handleMessage(msg);
        // text is used only for logging; payloads that are not strings, such as a BluetoothDevice,
        // log as empty.
        String text = "";
        if ( msg.obj instanceof  String) {
            text = (String) msg.obj;
        }
        Log.logTagged("cardreader", "handler msg. what : " + msg.what + ", obj : " + text);
        switch(msg.what){
            case 0x10:
                // Permission is requested only when the message text mentions USB_PERMISSION, and
                // connected records whether that request threw.
                if( ((String)msg.obj).contains("USB_PERMISSION")){
                    try {
                        reader.requestPermission(null);
                        connected = true;
                    } catch (CardReaderException e) {
                        e.printStackTrace();
                        connected = false;
                    }
                }
                break;
            case 0x11:
                break;
            case 0x12:
                if( listener != null )
                    listener.onReaderDetached();
                connected = false;
                break;
            case 0x71:
            case 0x81:
                // msg.obj carries the device. A device with no name is ignored, and scanning is
                // not restarted for it.
                BluetoothDevice btDevice = (BluetoothDevice)msg.obj;
                if( btDevice != null && btDevice.getName() != null){
                    ManufacturerCheckTask checker = new ManufacturerCheckTask(reader);
                    checker.setListener(new ManufacturerCheckTask.ResultListener() {
                        @Override
                        public void onResult(String manufacturer) {
                            // Runs on the main thread after the background check. A null
                            // manufacturer means the open failed or the vendor text did not match.
                            if( manufacturer != null) {
                                listener.onManufacturerVerified( manufacturer );
                                connected = true;
                            }else{
                                try {
                                    reader.startScanning(); // scan again when the reader was rejected
                                }catch (CardReaderException e){
                                    Log.log("...");
                                }
                            }
                        }
                    });
                    checker.execute(btDevice);
                }
                break;
            case 0x72:
                connected = false;
                if( listener != null )
                    listener.onReaderDetached();
                break;

            case 0x82:
                if( listener != null )
                    listener.onReaderDetached();
                connected = false;
                break;

            default:
                // Remaining codes are read as bit flags: 0x100 for card inserted, 0x200 for
                // removed. 0x100 is tested first, so a code with both bits set reports insertion
                // only.
                if( (msg.what&0x100) == 0x100 ) {
                    listener.onCardInserted();
                }else if( (msg.what&0x200) == 0x200){
                    listener.onCardRemoved();
                }
                break;
        }
    }

    @Deprecated
    public void noOp(){
    }

}
