/*
 * Wraps a card reader handler in a facade that reads identity, address, photo and certificate
 * files from a smart card, checks a PIN and has the card sign a hash. initSDK must run first,
 * because it creates the handler that every card operation goes through. Each file read selects
 * the master file, then DF01, then the wanted file, and pulls its bytes with readBinary. verifyPin
 * stores in keyAlgo whether the chosen key is RSA or EC, and getSignature later uses that field to
 * build the signing command and shape its result. Outcomes come back as return values, most of
 * them also stored in lastError, and reader callbacks are passed on to registered listeners.
 */
package be.ralrilix.zseidlib;

import apdu.ApduCommands;

import android.content.Context;

import codec.CertificateUtil;
import codec.EncodingException;
import codec.HashParams;
import codec.HexOutputStream;
import codec.HexUtil;
import codec.Log;
import codec.TlvEncoder;

import be.ralrilix.zseidlib.beid.Address;
import be.ralrilix.zseidlib.beid.BeID;
import be.ralrilix.zseidlib.beid.HashAlgo;
import be.ralrilix.zseidlib.beid.Identity;
import be.ralrilix.zseidlib.beid.KeyAlgo;
import be.ralrilix.zseidlib.beid.KeyType;
import be.ralrilix.zseidlib.domain.ReturnCode;
import be.ralrilix.zseidlib.reader.CardStatus;

import reader.CardReaderHandler;
import reader.CardReaderListener;
import reader.ReaderException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZsEidLib {

    /**
     * Stored so that initSDK can pass it to the CardReaderHandler it creates.
     */
    private Context context;
    /**
     * Null until initSDK runs and null again after closeSDK. Several public methods test it first
     * and report NoReader instead of sending commands.
     */
    private CardReaderHandler reader;

    /**
     * Holds the code from the last call that set it, so a caller that gets null back can ask
     * getLastError why.
     */
    private ReturnCode lastError;

    /**
     * Set by verifyPin from the public key algorithm of the chosen certificate. computeSignature
     * reads it to pick the RSA or EC command layout, so getSignature depends on an earlier
     * verifyPin.
     */
    private KeyAlgo keyAlgo;
    /**
     * Template for the PIN command. sendPin refills bytes 6 onward with 0xff and rewrites bytes 5
     * onward in place for each PIN.
     */
    private byte[] pinCommand = new byte[]{(byte)0x00, (byte)0x20, (byte)0x00, (byte)0x01, (byte)0x08, (byte)0x2f, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff };

    /**
     * Receives card insertion and removal events, which readerListener passes on through
     * notifyCardInserted and notifyCardRemoved.
     */
    public interface OnCardEventListener {
        void onCardInserted();
        void onCardRemoved();
    }
    
    /**
     * Receives reader events. onReaderDisconnected is always given an empty name, because
     * onReaderDetached has no name to pass.
     */
    public interface OnCardReaderEventListener {
        void onReaderConnected(String readerName);
        void onReaderDisconnected(String readerName);
    }

    /**
     * Only stores the context. No reader exists and card calls cannot work until initSDK is
     * called.
     */
    public ZsEidLib(Context context) {
       this.context = context;
    }

    /**
     * lastError is set to the same code that is returned: NoReader without a handler, NOK when the
     * handler throws ReaderException, otherwise OK.
     */
    public synchronized ReturnCode powerOffCard() {
        Log.log("powerOffCard()");
        if (reader == null) {
            Log.log("No Reader");
            setLastError(ReturnCode.NoReader);
            return ReturnCode.NoReader;
        } else {
            try {
                reader.powerOff();
            } catch (ReaderException e) {
                Log.logError("powerOffCard: " + e.toString());
                setLastError(ReturnCode.NOK);
                return ReturnCode.NOK;
            }
            setLastError(ReturnCode.OK);
            return ReturnCode.OK;
        }
    }

    /**
     * The handler reports power-on as an int status. Only 0 counts as success, and any other value
     * or a ReaderException gives NOK.
     */
    public synchronized ReturnCode powerOnCard() {
        Log.log("powerOnCard()");
        if (reader == null) {
            Log.log("No Reader");
            setLastError(ReturnCode.NoReader);
            return ReturnCode.NoReader;
        } else {
            try {
                int powerOnOk = reader.powerOn();
                if (powerOnOk != 0) {
                    Log.logError("PowerOn failed: " + powerOnOk);
                    setLastError(ReturnCode.NOK);
                    return ReturnCode.NOK;
                } else {
                    Log.log("PowerOn OK");
                }
            } catch (ReaderException e) {
                Log.logError("powerOnCard: " + e.toString());
                setLastError(ReturnCode.NOK);
                return ReturnCode.NOK;
            }
            setLastError(ReturnCode.OK);
            return ReturnCode.OK;
        }
    }

    /**
     * Any exception, including the one raised when initSDK has not run, is only logged, so the
     * caller gets no sign of failure.
     */
    @Deprecated
    public synchronized void stopScanning() {
        Log.log("stopScanning");
        try {
            reader.stopScanning();
        } catch (Exception e) {
            Log.log("start scanning failed");
        }
    }

    /**
     * Used by the public operations so that getLastError can report their most recent outcome.
     */
    private void setLastError(ReturnCode error) {
        lastError = error;
    }

    public ReturnCode getLastError() {
        return lastError;
    }

    /**
     * Exceptions, including the one raised when no reader exists yet, are logged and swallowed, so
     * the caller learns nothing from this call.
     */
    public synchronized void startScanning() {
        Log.log("startScanning");
        try {
            reader.startScanning();
        } catch (Exception e) {
            Log.log("start scanning failed");
        }
    }

    /**
     * The timeout only appears in the log line. Failures are swallowed in the same way as in the
     * no-argument form.
     */
    public synchronized void startScanning(long timeout) {
        Log.log("startScanning: " + timeout);
        try {
            reader.startScanning();
        } catch (Exception e) {
            Log.log("start scanning failed");
        }
    }

    /**
     * An exception from the handler is only logged. The method returns OK and stores OK whether or
     * not the reader accepted the setting.
     */
    public synchronized ReturnCode setAutoTurnOff(boolean autoTurnOff) {
        Log.log("setAutoTurnOff()");
        try {
            reader.setAutoTurnOff(autoTurnOff);
        } catch (Exception e) {
            Log.log("setAutoTurnOff() " + e.toString());
        }
        setLastError(ReturnCode.OK);
        return ReturnCode.OK;
    }

    /**
     * Passed to CardReaderHandler in initSDK. It turns each low-level reader event into a call to
     * every registered listener of the matching kind.
     */
    private CardReaderListener readerListener = new CardReaderListener() {
        @Override
        public void onReaderDetached() {
            Log.log("Reader disconnected");
            notifyReaderDisconnected("");
        }

        @Override
        public void onManufacturerVerified(String readerName) {
            Log.log("Reader found");
            notifyReaderConnected(readerName);
        }

        @Override
        public void onCardRemoved() {
            Log.log("Card removed");
            notifyCardRemoved();
        }

        @Override
        public void onCardInserted() {
            Log.log("Card inserted");
            notifyCardInserted();
        }
    };

    /**
     * Copy-on-write lists let the unsynchronized notify loops walk a snapshot while other threads
     * register or unregister listeners, without a ConcurrentModificationException.
     */
    final List<OnCardEventListener> cardEventListeners = new CopyOnWriteArrayList<>();

    final List<OnCardReaderEventListener> readerEventListeners = new CopyOnWriteArrayList<>();

    /**
     * List.add does not check for duplicates, so a listener registered twice is called twice per
     * event. Each unregister call removes one occurrence.
     */
    public synchronized void registerCardEventListener(OnCardEventListener listener) {
        cardEventListeners.add(listener);
        Log.log("registerCardEventListener: " + cardEventListeners.size());
    }

    public synchronized void unregisterCardEventListener(OnCardEventListener listener) {
        cardEventListeners.remove(listener);
        Log.log("unregisterCardEventListener: " + cardEventListeners.size());
    }

    public synchronized void registerReaderEventListener(OnCardReaderEventListener listener) {
        readerEventListeners.add(listener);
        Log.log("registerReaderEventListener: " + readerEventListeners.size());
    }

    public synchronized void unregisterReaderEventListener(OnCardReaderEventListener listener) {
        readerEventListeners.remove(listener);
        Log.log("unregisterReaderEventListener: " + readerEventListeners.size());
    }

    /**
     * Each listener runs inside its own try block, so an exception in one listener is logged and
     * the rest are still called.
     */
    private void notifyCardInserted() {
        if (cardEventListeners != null) {
            Log.log("delegate onCardInserted(): " + cardEventListeners.size());
            for (OnCardEventListener o : cardEventListeners) {
                try {
                    Log.log("delegate onCardInserted()");
                    o.onCardInserted();
                } catch (Exception e) {
                    Log.logError("Exception in delegate onCardInserted()");
                }
            }

        }
    }

    private void notifyCardRemoved() {
        if (cardEventListeners != null) {
            Log.log("delegate onCardRemoved(): " + cardEventListeners.size());
            for (OnCardEventListener o : cardEventListeners) {
                try {
                    Log.log("delegate onCardRemoved()");
                    o.onCardRemoved();
                } catch (Exception e) {
                    Log.logError("Exception in delegate onCardRemoved()");
                }
            }

        }
    }

    private void notifyReaderConnected(String readerName) {
        if (readerEventListeners != null) {
            Log.log("delegate onReaderConnected(): " + readerEventListeners.size());
            for (OnCardReaderEventListener o : readerEventListeners) {
                try {
                    Log.log("delegate onReaderConnected()");
                    o.onReaderConnected(readerName);
                } catch (Exception e) {
                    Log.logError("Exception in delegate onReaderConnected()");
                }
            }

        }
    }

    private void notifyReaderDisconnected(String readerName) {
        if (readerEventListeners != null) {
            Log.log("delegate onReaderDisconnected(): " + readerEventListeners.size());
            for (OnCardReaderEventListener o : readerEventListeners) {
                try {
                    Log.log("delegate onReaderDisconnected()");
                    o.onReaderDisconnected(readerName);
                } catch (Exception e) {
                    Log.logError("Exception in delegate onReaderDisconnected()");
                }
            }

        }
    }

    /**
     * Runs checkOemReader, selects MF, DF01 and the authentication certificate file, reads it,
     * then converts it. A failed selection is reported as CardError, a failed read as ReadError
     * and a failed conversion as ConvertError. The result is null on any failure.
     */
    public synchronized X509Certificate getAuthenticationCertificate() {
        ReturnCode res = ReturnCode.NOK;
        // Without a reader this gives NoReader. With an unaccepted reader it closes the reader and
        // returns a specific code, which is stored as lastError here.
        res = checkOemReader();
        if (res != ReturnCode.OK) {
            Log.log("getAddress - No OEM Reader");
            setLastError(res);
            return null;
        }

        // Selection always starts again from the master file and goes down through DF01, so the
        // result does not depend on what an earlier call left selected.
        res = transmitApdu(ApduCommands.SELECT_MF_CMD);
        if (res != ReturnCode.OK) {
            Log.logError("selectMF Failed: " + res);
            setLastError(ReturnCode.CardError);
            return null;
        }
        res = transmitApdu(ApduCommands.SELECT_DF01_CMD);
        if (res != ReturnCode.OK) {
            Log.logError("selectDF01 Failed: " + res);
            setLastError(ReturnCode.CardError);
            return null;
        }
        res = transmitApdu(ApduCommands.SELECT_AUTH_CERT_CMD);
        if (res != ReturnCode.OK) {
            Log.logError("selectAuthenticationCertificateCmd Failed: " + res);
            setLastError(ReturnCode.CardError);
            return null;
        }

        X509Certificate cert = null;
        byte[] certData = readBinary();
        if (certData == null) {
            Log.log("Error reading authenticationCertificate...");
            setLastError(ReturnCode.ReadError);
            return null;
        }

        // toCertificate can return null, which the next check turns into ConvertError.
        cert = CertificateUtil.toCertificate(certData);

        if (cert == null) {
            Log.log("Error converting authenticationCertificate...");
            setLastError(ReturnCode.ConvertError);
            return null;
        }

        setLastError(ReturnCode.OK);
        return cert;
    }

    /**
     * Follows the same path as getAuthenticationCertificate, with the non-repudiation file
     * selected. Here a conversion failure is reported as ReadError, and lastError is not set to OK
     * on success.
     */
    public synchronized X509Certificate getNonRepudiationCertificate() {
        ReturnCode res = ReturnCode.NOK;
        res = checkOemReader();
        if (res != ReturnCode.OK) {
            Log.log("getAddress - No OEM Reader");
            setLastError(res);
            return null;
        }

        res = transmitApdu(ApduCommands.SELECT_MF_CMD);
        if (res != ReturnCode.OK) {
            Log.logError("selectMF Failed: " + res);
            setLastError(ReturnCode.CardError);
            return null;
        }
        res = transmitApdu(ApduCommands.SELECT_DF01_CMD);
        if (res != ReturnCode.OK) {
            Log.logError("selectDF01 Failed: " + res);
            setLastError(ReturnCode.CardError);
            return null;
        }
        res = transmitApdu(ApduCommands.SELECT_NONREP_CERT_CMD);
        if (res != ReturnCode.OK) {
            Log.logError("selectNonRepudiationCertificateCmd Failed: " + res);
            setLastError(ReturnCode.CardError);
            return null;
        }

        X509Certificate cert = null;
        byte[] certData = readBinary();
        if (certData == null) {
            Log.log("Error reading nonRepudiationCertificate...");
            setLastError(ReturnCode.ReadError);
            return null;
        }

        cert = CertificateUtil.toCertificate(certData);

        if (cert == null) {
            Log.log("Error reading nonRepudiationCertificate...");
            setLastError(ReturnCode.ReadError);
            return null;
        }
        return cert;
    }

    /**
     * This one does not call checkOemReader. Without a reader, transmitApdu catches the resulting
     * exception and returns NOK, so the caller sees CardError instead of NoReader.
     */
    public synchronized X509Certificate getRootCACertificate() {
        ReturnCode res = ReturnCode.NOK;
        res = transmitApdu(ApduCommands.SELECT_MF_CMD);
        if (res != ReturnCode.OK) {
            Log.logError("selectMF Failed: " + res);
            setLastError(ReturnCode.CardError);
            return null;
        }
        res = transmitApdu(ApduCommands.SELECT_DF01_CMD);
        if (res != ReturnCode.OK) {
            Log.logError("selectDF01 Failed: " + res);
            setLastError(ReturnCode.CardError);
            return null;
        }
        res = transmitApdu(ApduCommands.SELECT_ROOT_CA_CERT_CMD);
        if (res != ReturnCode.OK) {
            Log.logError("selectRootCaCertificateCmd Failed: " + res);
            setLastError(ReturnCode.CardError);
            return null;
        }

        X509Certificate cert = null;
        byte[] certData = readBinary();
        if (certData == null) {
            Log.log("Error reading rootCACertificate...");
            setLastError(ReturnCode.ReadError);
            return null;
        }

        cert = CertificateUtil.toCertificate(certData);

        if (cert == null) {
            Log.log("Error converting RootCACertificate...");
            setLastError(ReturnCode.ConvertError);
            return null;
        }
        return cert;
    }

    /**
     * Same path as getAuthenticationCertificate, with the CA certificate file selected after DF01.
     */
    public synchronized X509Certificate getSubCACertificate() {
        ReturnCode res = ReturnCode.NOK;
        res = checkOemReader();
        if (res != ReturnCode.OK) {
            Log.log("getAddress - No OEM Reader");
            setLastError(res);
            return null;
        }

        res = transmitApdu(ApduCommands.SELECT_MF_CMD);
        if (res != ReturnCode.OK) {
            Log.logError("selectMF Failed: " + res);
            setLastError(ReturnCode.CardError);
            return null;
        }
        res = transmitApdu(ApduCommands.SELECT_DF01_CMD);
        if (res != ReturnCode.OK) {
            Log.logError("selectDF01 Failed: " + res);
            setLastError(ReturnCode.CardError);
            return null;
        }
        res = transmitApdu(ApduCommands.SELECT_CA_CERT_CMD);
        if (res != ReturnCode.OK) {
            Log.logError("selectCaCertificateCmd Failed: " + res);
            setLastError(ReturnCode.CardError);
            return null;
        }

        X509Certificate cert = null;
        byte[] certData = readBinary();
        if (certData == null) {
            Log.log("Error reading subCACertificate...");
            setLastError(ReturnCode.ReadError);
            return null;
        }

        cert = CertificateUtil.toCertificate(certData);

        if (cert == null) {
            Log.log("Error converting subCACertificate...");
            setLastError(ReturnCode.ConvertError);
            return null;
        }
        return cert;
    }

    /**
     * Fixed value that initSDK writes to the log.
     */
    public synchronized String getSdkVersion() {
        return "3.0.1";
    }

    /**
     * Reflects the handler's own connected flag, and false when initSDK has not run or closeSDK
     * has cleared the handler.
     */
    public synchronized boolean isValidReader() {
        if (reader == null) {
            return false;
        } else {
            return reader.connected;
        }
    }

    /**
     * A null key passes isSupportedOem, so this form is always accepted.
     */
    public synchronized ReturnCode initSDK() {
        return initSDK(null, null);
    }

    public synchronized ReturnCode initSDK(String customerId, String customerPasswd) {
        // Uses -60 as the default minimum signal strength handed to the reader handler.
        return initSDK(customerId, customerPasswd, -60);
       }

    /**
     * The key is checked before any handler is built. A rejected key returns OEMNotSupported and
     * leaves both reader and lastError untouched.
     */
    public synchronized ReturnCode initSDK(String customerId, String customerPasswd, int minRssi) {
        Log.log("initSDK(): ZsEidLib VERSION = " + getSdkVersion());
        if (!isSupportedOem(customerPasswd)) {
            return ReturnCode.OEMNotSupported;
        }
        // Replaces the reader field with a new handler that reports its events to readerListener.
        reader = new CardReaderHandler(context, readerListener, customerId, customerPasswd, minRssi);
        setLastError(ReturnCode.OK);
        return ReturnCode.OK;
    }

    /**
     * A getSlotStatus result of 0 means present and 2 means absent. Any other value, or an
     * exception such as a missing reader, leaves CardUnknown.
     */
    public synchronized CardStatus getCardStatus() {
        CardStatus status = CardStatus.CardUnknown;
        try {
            int scResult = reader.getSlotStatus();
            if (scResult == 0) {
                status = CardStatus.CardPresent;
            } else if (scResult == 2) {
                status = CardStatus.CardAbsent;
            }
        } catch (Exception e) {
            // status stays unknown
        }
        return status;
    }

    /**
     * The certificate for the chosen key type is read only to learn the key algorithm. That picks
     * the key-selection command, and the PIN is sent only after the selection succeeds. A key type
     * other than the two handled leaves cert null, so the result is CertificateNotFound.
     */
    public ReturnCode verifyPin(String pincode, KeyType keyType) {
        ReturnCode res = ReturnCode.NOK;
        X509Certificate cert = null;
        if (keyType == KeyType.KT_AUTHENTICATION_KEY)
            cert = getAuthenticationCertificate();
        else if (keyType == KeyType.KT_NONREPUDIATION_KEY)
            cert = getNonRepudiationCertificate();
        if (cert == null) {
            return ReturnCode.CertificateNotFound;
        }

        PublicKey pubkey  = cert.getPublicKey();

        // PublicKey.getAlgorithm gives the standard names "RSA" or "EC". Any other algorithm
        // returns SignAlgoUnsupported and leaves keyAlgo as it was.
        if (pubkey.getAlgorithm().compareTo("RSA") == 0) {
            // keyAlgo is recorded before the key-selection command runs, so it keeps this value
            // even if the selection then fails.
            keyAlgo = KeyAlgo.RSA;
            if (keyType == KeyType.KT_AUTHENTICATION_KEY) {
                res = transmitApdu(ApduCommands.SET_RSA_AUTH_KEY_CMD);
            } else if (keyType == KeyType.KT_NONREPUDIATION_KEY) {
                res = transmitApdu(ApduCommands.SET_RSA_NONREP_KEY_CMD);
            }
        } else if (pubkey.getAlgorithm().compareTo("EC") == 0) {
            keyAlgo = KeyAlgo.EC;
            if (keyType == KeyType.KT_AUTHENTICATION_KEY) {
                res = transmitApdu(ApduCommands.SET_EC_AUTH_KEY_CMD);
            } else if (keyType == KeyType.KT_NONREPUDIATION_KEY) {
                res = transmitApdu(ApduCommands.SET_EC_NONREP_KEY_CMD);
            }
        } else {
            return ReturnCode.SignAlgoUnsupported;
        }

        // The outcome of the key selection is stored first. When sendPin runs, its own code
        // replaces it.
        setLastError(res);
        if (res == ReturnCode.OK) {
            res = sendPin(pincode);
            setLastError(res);
            return res;
        }
        return res;
    }

    /**
     * Packs the PIN into the reusable pinCommand template, sends it, and maps the status words to
     * a ReturnCode.
     */
    private ReturnCode sendPin(String pincode) {
        ReturnCode res;

        try {
            // Each character is treated as an ASCII digit, and its nibble value is the byte minus
            // 0x30.
            byte[] pinbytes  = pincode.getBytes();
            // The PIN must hold 4 to 12 characters, which fits the 7 bytes (14 nibbles) after byte
            // 5. Checking the length first also keeps the loop's index inside the array.
            int pinLen = pincode.length();
            if (pinLen < 4) {
                res = ReturnCode.PinTooShort;
                return res;
            } else if (pinLen > 12) {
                res = ReturnCode.PinTooLong;
                return res;
            }
            // Byte 5 carries 2 in the high nibble and the PIN length in the low nibble. For "1234"
            // it is 0x24, and for a 12-digit PIN it is 0x2C.
            pinCommand[5] = (byte)(32 + pinLen);
            // The template is shared between calls, so bytes 6 and up are reset to 0xff. Without
            // this, a shorter PIN would keep digits left over from a longer earlier one.
            Arrays.fill(pinCommand, 6, pinCommand.length, (byte)0xff);
            for (int i=0; i < pinLen; i++) {
                if ((i % 2) == 0) {
                    // An even index starts a new byte with the digit in the high nibble and the
                    // F filler in the low nibble.
                    pinCommand[6 + (i / 2)] = (byte) ((pinbytes[i] - 0x30) << 4 & 0xf0 | 0x0f);
                } else {
                    // An odd index keeps the high nibble and replaces the F filler with this
                    // digit. For "1234", byte 6 becomes 0x1F and then 0x12, and byte 7 becomes
                    // 0x3F and then 0x34. For "12345", byte 8 ends as 0x5F.
                    pinCommand[6 +  (i / 2)] = (byte) ((pinCommand[6 +  (i / 2)] & 0xf0) + ((pinbytes[i] - 0x30) & 0xf));
                }
            }

            byte[] response = reader.transmit(pinCommand);

            int rlength = response.length;
            if (rlength < 2) {
                res = ReturnCode.CardError;
                return res;
            }
            // The status words are always the last two bytes of a card response, after any data.
            int sw1 = response[rlength - 2] & 0xff;
            int sw2 = response[rlength - 1] & 0xff;
            if (sw1 == 0x90 && sw2 == 0x00) {
                res = ReturnCode.OK;
                return res;
            } else {
                // 0x63 with C3, C2 or C1 reports 3, 2 or 1 tries left. 0x63 with any other second
                // byte falls through to CardError.
                if (sw1 == 0x63) {
                    if (sw2 == 0xC3)
                        return ReturnCode.PinAttemptsLef3;
                    else if (sw2 == 0xC2)
                        return ReturnCode.PinAttemptsLef2;
                    else if (sw2 == 0xC1)
                        return ReturnCode.PinAttemptsLef1;
                } else if (sw1 == 0x69) {
                    // 0x69 0x83 means the PIN is blocked. Every other status that is not 90 00
                    // becomes CardError.
                    if (sw2 == 0x83) {
                        res = ReturnCode.PinBlocked;
                        return res;
                    }
                }
                res = ReturnCode.CardError;
                return res;
            }
        } catch (Exception e1) {
            res = ReturnCode.NOK;
            return res;
        }
    }

    /**
     * Returns null on any failure, whether an exception or a bad status, and does not touch
     * lastError.
     */
    public byte[] getSignature(HashAlgo hashAlgo, byte[] hashData) {
        try {
            return computeSignature(hashAlgo, hashData);
        } catch (Exception e) {
            Log.log("getSignature - " + e.toString());
            return null;
        }
    }

    /**
     * Builds one signing command, reads the signature with a GET RESPONSE, and returns it as raw
     * bytes for RSA or TLV-encoded for EC. Every failure gives null.
     */
    private byte[] computeSignature(HashAlgo hashAlgo, byte[] hashData) {
        // check input data length
        if (hashData.length != HashParams.getHashLength(hashAlgo)) {
            Log.log(String.format("Inconsistent length for hashed data!"));
            return null;
        }

        try { // send the command to the card
            // The command header comes first, then an Lc byte, the data and a trailing 0x00 as Le.
            // For RSA the data is the DigestInfo prefix followed by the hash. For example, with a
            // hash length of 32 and a prefix length of 19, Lc is 51 (0x33).
            HexOutputStream hexOs = new HexOutputStream(ApduCommands.COMPUTE_SIGNATURE_CMD);
            if (this.keyAlgo == KeyAlgo.RSA) {
                hexOs.writeByte((byte)(HashParams.getHashLength(hashAlgo)+HashParams.getDigestInfoLength(hashAlgo)));
                hexOs.appendBytes(HashParams.getDigestInfo(hashAlgo));
            } else {
                // Without RSA, only the bare hash is sent, so Lc equals the hash length.
                hexOs.writeByte((byte)HashParams.getHashLength(hashAlgo));
            }
            hexOs.appendBytes(hashData);
            hexOs.writeByte((byte)0x00);
            byte[] response = reader.transmit(hexOs.toByteArray());

            int responseLength = response.length;
            if (responseLength < 2) {
                Log.log(String.format("Signature error (1)"));
                return null;
            }
            int sw1 = response[responseLength-2] & 0xFF;
            int sw2 = response[responseLength-1] & 0xFF;

            // The card must answer 0x61 xx, which means xx response bytes are waiting. xx is
            // appended to GET_RESPONSE_CMD as the length to fetch.
            hexOs.replaceHex(ApduCommands.GET_RESPONSE_CMD);
            if (sw1 == 0x61) {
                hexOs.writeByte((byte) sw2);
            } else {
                Log.log(String.format("Signature error (2)"));
                return null;
            }

            byte[] responseData = reader.transmit(hexOs.toByteArray());
            responseLength = responseData.length;

            if (responseLength < 2) {
                Log.log(String.format("retrieve signature error"));
                return null;
            }

            byte[] data;
            sw1 = responseData[responseLength-2] & 0xff;
            sw2 = responseData[responseLength-1] & 0xff;
            // The fetched data counts only when it ends in 90 00.
            if (sw1 != 0x90 || sw2 != 0x00) {
                Log.log(String.format("Signature error"));
                return null;
            } else {
                // For EC the payload without status words is split into two equal halves and
                // TLV-encoded. For RSA it is copied out as it is, minus the last two bytes.
                if (this.keyAlgo == KeyAlgo.EC) {
                    data = encodeEcSignature(responseData, (responseLength - 2));
                } else {
                    data = new byte [responseLength - 2];
                    for (int i = 0; i < (responseLength - 2); i++)
                        data[i] = responseData[i];
                }
            }
            return data;
        } catch(Exception e) {
            Log.log(String.format("Signature error: Exception [%s]", e.toString()));
        }
        return null;
    }

    /**
     * Adds a node with tag 0x84 and two children, then each half of the reply as raw content. A
     * 64-byte payload gives halves at offsets 0 and 32, each 32 bytes long. With an odd length the
     * integer division leaves out the last byte.
     */
    private byte[] encodeEcSignature(byte[] reply, int length) throws EncodingException, IOException {
        TlvEncoder enc = new TlvEncoder();
        enc.addNode(0x84, null, 2);
        enc.addRaw(reply, 0, length / 2);
        enc.addRaw(reply, length / 2, length / 2);
        return enc.encode();
    }

    /**
     * closeReader sets its own lastError, but that is overwritten with OK here. Clearing reader
     * means initSDK must run again before any card call.
     */
    public synchronized ReturnCode closeSDK() {
        Log.log("closeSDK()");

        closeReader();

        try {
            Log.log("closeSDK - Unregister receivers");

        } catch (Exception e1) {
            Log.log("closeSDK - Unregister receivers: " + e1.toString());
        }
        reader = null;
        setLastError(ReturnCode.OK);
        return ReturnCode.OK;
    }

    /**
     * Checks only that a reader exists, not which one, then selects and reads the address file and
     * parses it with BeID.parseAddress. A null parse result is reported as ParseError.
     */
    public synchronized Address getAddress() {
        Log.log("getAddress()");
        Address address = null;
        if (reader == null) {
            Log.log("No Reader");
            setLastError(ReturnCode.NoReader);
            return null;
        }

        ReturnCode res = ReturnCode.OK;
        res = transmitApdu(ApduCommands.SELECT_MF_CMD);
        if (res != ReturnCode.OK) {
            Log.logError("selectMF Failed: " + res);
            setLastError(ReturnCode.CardError);
            return null;
        }
        res = transmitApdu(ApduCommands.SELECT_DF01_CMD);
        if (res != ReturnCode.OK) {
            Log.logError("selectDF01 Failed: " + res);
            setLastError(ReturnCode.CardError);
            return null;
        }
        res = transmitApdu(ApduCommands.SELECT_ADDRESS_FILE_CMD);
        if (res != ReturnCode.OK) {
            Log.logError("selectAddressFileCmd Failed: " + res);
            setLastError(ReturnCode.CardError);
            return null;
        }

        byte[] data = readBinary();
        if (data == null) {
            Log.log("Error reading Address data...");
            setLastError(ReturnCode.ReadError);
            return null;
        } else {
            address = BeID.parseAddress(data);
            if (address == null) {
                Log.log("Error parsing Address data...");
                setLastError(ReturnCode.ParseError);
                return null;
            }
        }
        setLastError(ReturnCode.OK);
        return address;
    }

    /**
     * Returns the photo file's raw bytes without parsing. Both the reader presence check and
     * checkOemReader must pass first.
     */
    public synchronized byte[] getPicture() {
        Log.log("getPicture()");
        if (reader == null) {
            Log.log("No Reader");
            setLastError(ReturnCode.NoReader);
            return null;
        }
        ReturnCode res = ReturnCode.NOK;
        res = checkOemReader();
        if (res != ReturnCode.OK) {
            Log.log("getPicture - No OEM Reader");
            setLastError(res);
            return null;
        }

        res = transmitApdu(ApduCommands.SELECT_MF_CMD);
        if (res != ReturnCode.OK) {
            Log.logError("selectMF Failed: " + res);
            setLastError(ReturnCode.CardError);
            return null;
        }
        res = transmitApdu(ApduCommands.SELECT_DF01_CMD);
        if (res != ReturnCode.OK) {
            Log.logError("selectDF01 Failed: " + res);
            setLastError(ReturnCode.CardError);
            return null;
        }
        res = transmitApdu(ApduCommands.SELECT_PHOTO_CMD);
        if (res != ReturnCode.OK) {
            Log.logError("selectPhotoCommand Failed: " + res);
            setLastError(ReturnCode.CardError);
            return null;
        }

        byte[] data = readBinary();
        if (data == null) {
            Log.log("Error reading picture data...");
            setLastError(ReturnCode.ReadError);
            return null;
        }
        setLastError(ReturnCode.OK);
        return data;
    }

    /**
     * Same path as getAddress, with the identity file selected and BeID.parseIdentity used to
     * parse it.
     */
    public synchronized Identity getIdentity() {
        Log.log("getIdentity()");
        Identity identity = null;
        if (reader == null) {
            Log.log("No Reader");
            setLastError(ReturnCode.NoReader);
            return null;
        }

        ReturnCode res = ReturnCode.OK;
        res = transmitApdu(ApduCommands.SELECT_MF_CMD);
        if (res != ReturnCode.OK) {
            Log.logError("selectMF Failed: " + res);
            setLastError(ReturnCode.CardError);
            return null;
        }

        res = transmitApdu(ApduCommands.SELECT_DF01_CMD);
        if (res != ReturnCode.OK) {
            Log.logError("selectDF01 Failed: " + res);
            setLastError(ReturnCode.CardError);
            return null;
        }
        res = transmitApdu(ApduCommands.SELECT_IDENTITY_FILE_CMD);
        if (res != ReturnCode.OK) {
            Log.logError("selectIdentityFileCmd Failed: " + res);
            setLastError(ReturnCode.CardError);
            return null;
        }

        byte[] data = readBinary();
        if (data == null) {
            Log.log("Error reading Identity data...");
            setLastError(ReturnCode.ReadError);
            return null;
        } else {
            identity = BeID.parseIdentity(data);
            if (identity == null) {
                Log.log("Error parsing Identity data...");
                setLastError(ReturnCode.ParseError);
                return null;
            }
        }
        setLastError(ReturnCode.OK);
        return identity;
    }

    /**
     * Checks the manufacturer name, then the model, then the serial string, in that order. The
     * first failure or exception closes the reader and returns a code naming that check. The
     * reader field stays non-null after the close.
     */
    private ReturnCode checkOemReader() {
        Log.log("checkRalrilixReader");
        String v;
        String m;
        String r;

        if (reader == null) {
            Log.log("checkRalrilixReader: NoReader");
            return ReturnCode.NoReader;
        }
        Log.log(String.format("OEM INFO START: MANUFACTURERNAME = [%s], READERMODEL = [%s], READERNAME = [%s]",
                "Unknown", "Unknown", "Unknown"));
        try {
            m = reader.getManufacturerName();
            // Substring match: the name is accepted when the expected text appears anywhere in it.
            if (m == null || m.indexOf("Ralrilix NV/SA") < 0) {
                Log.log("ManufacturerNameNotSupported");
                closeReader();
                return ReturnCode.ManufacturerNameNotSupported;
            }
            Log.log("manufacturerName: OK");
        } catch (Exception e) {
            Log.log("Error in getManufacturerName" + e.toString());
            closeReader();
            return ReturnCode.ManufacturerNameNotSupported;
        }

        try {
            // Any non-null model is accepted. Only null or an exception is rejected.
            v = reader.getReaderModel();
            if (v == null) {
                Log.log("ReaderModelNotSupported");
                closeReader();
                return ReturnCode.ReaderModelNotSupported;
            }
            Log.log("readerModel: OK");
        } catch (Exception e) {
            Log.log("Error in getReaderModel" + e.toString());
            closeReader();
            return ReturnCode.ReaderModelNotSupported;
        }

        try {
            // The serial string must contain a fixed name fragment. A mismatch is reported as
            // ReaderNameNotSupported.
            r = reader.getReaderSerial();
            if (r == null || r.indexOf("Sipiro M BLE") < 0) {
                Log.log("ReaderNameNotSupported");
                closeReader();
                return ReturnCode.ReaderNameNotSupported;
            }
            Log.log("readerName: OK");
        } catch (Exception e) {
            Log.log("Error in getReaderName" + e.toString());
            closeReader();
            return ReturnCode.ReaderNameNotSupported;
        }

        Log.log(String.format("OEM INFO: MANUFACTURERNAME = [%s], READERMODEL = [%s], READERNAME = [%s]", m, v, r));
        return ReturnCode.OK;
    }

    /**
     * Reads the currently selected file in chunks by raising the offset after each READ BINARY.
     * The collected bytes are returned, or null on any other status or exception.
     */
    private byte[] readBinary() {
        Log.log("readBinary");
        byte[] data = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] readBinCmd = HexUtil.hexToBytes(ApduCommands.READ_BINARY_CMD);
            // Caps the total read at 8192 bytes. The loop also ends when the card reports 6B00,
            // meaning the offset is past the end of the file.
            int fileSize = 8192;
            int offset = 0;
            while (fileSize > 0) {
                // The 100 ms wait comes before every command, so a file that needs n chunks takes
                // at least n × 100 ms.
                Thread.sleep(100);
                // The offset goes big-endian into P1 and P2. Offset 0x0123 gives P1 0x01 and P2
                // 0x23.
                readBinCmd[2] = (byte) ((offset & 0xFF00) >> 8);
                readBinCmd[3] = (byte) (offset & 0xFF);
                // Le is the smaller of the remaining budget and MAX_READ_LENGTH.
                if (fileSize < ApduCommands.MAX_READ_LENGTH)
                    readBinCmd[4] = (byte) fileSize;
                else
                    readBinCmd[4] = (byte) ApduCommands.MAX_READ_LENGTH;
                byte[] response = reader.transmit(readBinCmd);

                int rlength = response.length;
                int sw1 = response[rlength - 2] & 0xff;
                int sw2 = response[rlength - 1] & 0xff;

                // 6C xx means the length asked for was wrong and xx bytes are available. The
                // budget becomes xx, so the next request asks for exactly that. For example, 6C25
                // leads to a 37-byte read, after which the budget is 0 and the loop stops. If xx
                // is 0 the loop ends at once.
                if (sw1 == 0x6c) {
                    fileSize = sw2 & 0xff;
                    Thread.sleep(100);
                } else if (sw1 == 0x6b && sw2 == 0x00) {
                    break;
                } else if (sw1 == 0x90 && sw2 == 0x00) {
                    // The data without its status words is appended, and both the offset and the
                    // remaining budget move by the number of data bytes.
                    bos.write(response, 0, rlength - 2);
                    offset += (rlength - 2);
                    fileSize -= (rlength - 2);
                } else {
                    Log.logError(String.format("transmitAPDU: SW1 = [0x%02x], SW2 = [0x%02x]", sw1, sw2));
                    return null;
                }

            }
            data = bos.toByteArray();
            Log.log("readBinary OK");
        } catch (Exception e) {
            Log.logError("readBinary error: " + e.toString());
            data = null;
        }
        return data;
    }

    /**
     * Closes the handler but keeps the reference, so later calls still see a reader. Only closeSDK
     * clears the reference.
     */
    public synchronized ReturnCode closeReader() {
        Log.log("closeReader()");
        if (reader == null) {
            Log.log("No Reader");
            setLastError(ReturnCode.NoReader);
            return ReturnCode.NoReader;
        } else {
            try {
                reader.close();
                setLastError(ReturnCode.OK);
                return ReturnCode.OK;
            } catch (Exception e) {
                Log.logError("Can't close FT Reader: " + e.toString());
                setLastError(ReturnCode.NOK);
                return ReturnCode.NOK;
            }
        }
    }

    /**
     * Sends one hex-encoded command and returns only OK for 90 00 or NOK otherwise. The status
     * words appear only in the log, and callers usually turn NOK into CardError.
     */
    private ReturnCode transmitApdu(String apdu) {
        Log.log("transmitApdu");
        try {
            byte[] cmd = HexUtil.hexToBytes(apdu);
            byte[] response = reader.transmit(cmd);
            int rlength = response.length;
            if (rlength < 2) {
                Log.logError("transmitApdu invalid response length: " + rlength);
                return ReturnCode.NOK;
            }
            int sw1 = response[rlength - 2] & 0xFF;
            int sw2 = response[rlength - 1] & 0xFF;
            if (sw1 == 0x90 && sw2 == 0x00) {
                Log.log("transmitApdu OK");
                return ReturnCode.OK;
            } else {
                Log.log(String.format("transmitAPDU: SW1 = [0x%02x], SW2 = [0x%02x]", sw1, sw2));
            }
        } catch (Exception e) {
            Log.logError("transmitApdu error: " + e.toString());
        }
        return ReturnCode.NOK;
    }

    /**
     * null and two fixed string values are accepted. Any other key makes initSDK return
     * OEMNotSupported.
     */
    private boolean isSupportedOem(String oemKey) {
        if (oemKey == null)
            return true;
        if ("".equals(oemKey) || "OEM_CORILUS".equals(oemKey))
            return true;
        return false;
    }
}
