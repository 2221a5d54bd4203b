/*
 * Background check run for each discovered Bluetooth device. doInBackground opens the reader and
 * reads the manufacturer bytes as ASCII; a name lacking the fixed vendor text closes the reader
 * again. It returns the first string from open, or null on rejection or failure. onPostExecute
 * hands that value to the listener on the main thread. setListener must be called before execute,
 * since the listener is used without a null check.
 */
package reader;

import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;

import codec.Log;
import device.CardReader;
import device.CardReaderException;

import java.io.UnsupportedEncodingException;

public class ManufacturerCheckTask extends AsyncTask<BluetoothDevice, Void, String> {

    private CardReader reader;
    private String[] result;
    private ResultListener listener;

    public interface ResultListener{
        void onResult(String manufacturer);
    }

    public ManufacturerCheckTask(CardReader reader){
        this.reader = reader;
    }

    @Override
    protected String doInBackground(BluetoothDevice... params) {
        try {
            result = reader.open(params[0]);
            String name = new String(reader.getManufacturerBytes(), "ASCII");
            if( name.indexOf("Example Vendor") < 0 ){
                Log.log("ManufacturerNameNotSupported");
                reader.close();
                result = null;
            }
        }catch( CardReaderException e){
            Log.log("FTReader: readerOpen Failed");
            result = null;
        }catch( UnsupportedEncodingException e){
            Log.log("Bad ManufactureName encoding");
            result = null;
        }
        return result != null ? result[0] : null;
    }

    public void setListener(ResultListener l){
        listener = l;
    }

    @Override
    protected void onPostExecute(String manufacturer){
        listener.onResult(manufacturer);
    }

}
