// Stand-in for the eID card put into the stand-in reader (a device, not rebuilt here). The card is
// a folder: each file in it is one file of the card, named by its file id in hex (4031 identity,
// 4033 address, 4035 photo, 5038 to 503B certificates), beside its PIN (file "pin", its digits)
// and the private key of each key reference (82, 83; PKCS#8 DER). It answers as an ISO 7816-4
// card does.
package device;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

class Card {
    private final File folder;
    boolean powered;
    private byte[] currentFile;
    private int triesLeft = 3;
    private boolean verified;
    private PrivateKey key;
    private byte[] waiting;

    Card(File folder) {
        this.folder = folder;
    }

    void powerOff() {
        powered = false;
        verified = false;
    }

    byte[] transmit(byte[] apdu) {
        try {
            // Only INS is looked at, so any CLA is accepted; an ISO 7816-4 card rejects an
            // unsupported class with 6E00.
            switch (apdu[1] & 0xFF) {
                case 0xA4: return select(apdu);
                case 0xB0: return readBinary(apdu);
                case 0x20: return verify(apdu);
                case 0x22: return setKey(apdu);
                case 0x2A: return sign(apdu);
                case 0xC0: return getResponse(apdu);
                default: return status(0x6D00);
            }
        } catch (IOException | GeneralSecurityException e) {
            return status(0x6F00);
        }
    }

    private byte[] select(byte[] apdu) throws IOException {
        int end = 5 + (apdu[4] & 0xFF);
        File file = new File(folder, String.format("%02X%02X", apdu[end - 2], apdu[end - 1]));
        if (file.isFile()) {
            currentFile = Files.readAllBytes(file.toPath());
            return status(0x9000);
        }
        if (Arrays.asList("3F00", "DF00", "DF01").contains(file.getName())) {
            currentFile = null;
            return status(0x9000);
        }
        return status(0x6A82);
    }

    private byte[] readBinary(byte[] apdu) {
        if (currentFile == null) {
            return status(0x6986);
        }
        int offset = (apdu[2] & 0xFF) * 256 + (apdu[3] & 0xFF);
        int left = currentFile.length - offset;
        if (left <= 0) {
            return status(0x6B00);
        }
        if (left < le(apdu)) {
            return status(0x6C00 + left);
        }
        return answer(Arrays.copyOfRange(currentFile, offset, offset + le(apdu)));
    }

    /**
     * The whole PIN block after the header must match: 2N, then N BCD digits, then F filler to
     * eight bytes.
     */
    private byte[] verify(byte[] apdu) throws IOException {
        if (triesLeft == 0) {
            return status(0x6983);
        }
        String cardPin = new String(Files.readAllBytes(new File(folder, "pin").toPath()), StandardCharsets.US_ASCII).trim();
        byte[] block = new byte[8];
        Arrays.fill(block, (byte) 0xFF);
        block[0] = (byte) (0x20 + cardPin.length());
        for (int i = 0; i < cardPin.length(); i++) {
            int digit = cardPin.charAt(i) - '0';
            block[1 + i / 2] &= (byte) (i % 2 == 0 ? (digit << 4) | 0x0F : 0xF0 | digit);
        }
        // A VERIFY with no PIN data is compared here against zero padding and costs a try; under
        // ISO 7816-4 such a call only reports the tries left as 63Cx.
        if (Arrays.equals(block, Arrays.copyOfRange(apdu, 5, 13))) {
            triesLeft = 3;
            verified = true;
            return status(0x9000);
        }
        triesLeft--;
        return status(triesLeft == 0 ? 0x6983 : 0x63C0 + triesLeft);
    }

    /**
     * MSE SET: the algorithm follows tag 80 (40 for EC, else RSA), the key reference tag 84.
     */
    private byte[] setKey(byte[] apdu) throws IOException, GeneralSecurityException {
        String algorithm = "RSA";
        File keyFile = null;
        for (int i = 5; i < apdu.length - 1; i++) {
            if (apdu[i] == (byte) 0x80 && apdu[i + 1] == 0x40) {
                algorithm = "EC";
            } else if (apdu[i] == (byte) 0x84) {
                keyFile = new File(folder, String.format("%02X", apdu[i + 1]));
            }
        }
        if (keyFile == null || !keyFile.isFile()) {
            return status(0x6A88);
        }
        key = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
        return status(0x9000);
    }

    /**
     * PSO COMPUTE DIGITAL SIGNATURE: RSA as PKCS#1 v1.5 over the data as given, EC as r||s over
     * the hash. The signature waits for GET RESPONSE.
     */
    private byte[] sign(byte[] apdu) throws GeneralSecurityException {
        if (!verified) {
            return status(0x6982);
        }
        if (key == null) {
            return status(0x6985);
        }
        Signature signer = Signature.getInstance(key.getAlgorithm().equals("EC") ? "NONEwithECDSAinP1363Format" : "NONEwithRSA");
        signer.initSign(key);
        signer.update(apdu, 5, apdu[4] & 0xFF);
        waiting = signer.sign();
        return status(0x6100 + (waiting.length & 0xFF));
    }

    private byte[] getResponse(byte[] apdu) {
        if (waiting == null) {
            return status(0x6985);
        }
        byte[] data = Arrays.copyOf(waiting, Math.min(waiting.length, le(apdu)));
        // When Le is shorter than the signature, the rest is dropped and 9000 returned; an ISO
        // 7816-4 card keeps the remainder and answers 61xx, so further GET RESPONSE calls fetch
        // it.
        waiting = null;
        return answer(data);
    }

    // Le 0 means 256.
    private static int le(byte[] apdu) {
        int le = apdu[apdu.length - 1] & 0xFF;
        return le == 0 ? 256 : le;
    }

    private static byte[] answer(byte[] data) {
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) 0x90;
        return response;
    }

    private static byte[] status(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }
}
