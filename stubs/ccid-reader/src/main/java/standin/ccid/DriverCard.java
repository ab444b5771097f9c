/*
 * Stand-in for a tachograph driver card (the smart card in the reader stand-in, CcidReader), which
 * can't be had here. Its files come from a card image (stubs/ccid-reader/card.json): the master
 * file's EFs and those of the tachograph DF, selected by its AID. It answers the ISO 7816-4
 * commands of the tachograph card standard's download: SELECT (by AID, EF by id), READ BINARY,
 * UPDATE BINARY, PERFORM HASH of the selected file (SHA-1) and PSO COMPUTE DIGITAL SIGNATURE over
 * that hash (RSA 1024, PKCS #1 v1.5, with a key pair the card makes when it is made), each with
 * the standard's status words.
 */
package standin.ccid;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class DriverCard {

    /** DER DigestInfo header of a SHA-1 hash, as PKCS #1 v1.5 signs it. */
    private static final byte[] SHA1_DIGEST_INFO = hex("3021300906052B0E03021A05000414");

    private final byte[] atr;
    private final Map<Integer, byte[]> masterFiles = new HashMap<>();
    private final Map<Integer, byte[]> tachographFiles = new HashMap<>();
    private final byte[] tachographAid;
    private final PrivateKey key;

    /** The files of the DF selected last (the MF after a reset), the EF selected in it, the last hash. */
    private Map<Integer, byte[]> currentDf;
    private byte[] currentEf;
    private byte[] hash;

    /** The card image in a JSON file. */
    public static JsonObject image(Path file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file))).getAsJsonObject();
    }

    public DriverCard(JsonObject image) throws GeneralSecurityException {
        atr = hex(image.get("atr").getAsString());
        readFiles(image.getAsJsonObject("mf"), masterFiles);
        JsonObject df = image.getAsJsonObject("tachograph");
        tachographAid = hex(df.get("aid").getAsString());
        readFiles(df.getAsJsonObject("files"), tachographFiles);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // Unlike a real driver card, which holds one fixed, certified key, this class makes a new
        // random key pair for each DriverCard. Its signatures therefore match no certificate and
        // differ between instances.
        key = generator.generateKeyPair().getPrivate();
    }

    /** A file is its bytes in hex, or {"size": n, "data": hex} for data followed by zeros up to n bytes. */
    private static void readFiles(JsonObject files, Map<Integer, byte[]> into) {
        for (Map.Entry<String, JsonElement> file : files.entrySet()) {
            byte[] content;
            if (file.getValue().isJsonObject()) {
                JsonObject sized = file.getValue().getAsJsonObject();
                byte[] data = sized.has("data") ? hex(sized.get("data").getAsString()) : new byte[0];
                content = Arrays.copyOf(data, sized.get("size").getAsInt());
            } else {
                content = hex(file.getValue().getAsString());
            }
            into.put(Integer.parseInt(file.getKey(), 16), content);
        }
    }

    /** A cold reset: the MF is selected and the ATR is the answer. */
    public byte[] reset() {
        currentDf = masterFiles;
        currentEf = null;
        hash = null;
        return atr.clone();
    }

    /** The response APDU (data and status word) to a command APDU. */
    public byte[] process(byte[] apdu) {
        if (apdu.length < 4) {
            return status(0x6700);
        }
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        // Case 2 (Le), 3 (Lc data) or 4 (Lc data Le) of ISO 7816-3 short APDUs.
        int lc = 0;
        int le = -1;
        if (apdu.length == 5) {
            le = apdu[4] & 0xFF;
        } else if (apdu.length > 5) {
            lc = apdu[4] & 0xFF;
            if (apdu.length == 5 + lc + 1) {
                le = apdu[apdu.length - 1] & 0xFF;
            } else if (apdu.length != 5 + lc) {
                return status(0x6700);
            }
        }
        byte[] data = Arrays.copyOfRange(apdu, apdu.length > 5 ? 5 : apdu.length, apdu.length > 5 ? 5 + lc : apdu.length);
        if (cla == 0x80 && ins == 0x2A) {
            return performHash(p1, p2);
        }
        // Only CLA 00, plus 80 for PERFORM HASH, is accepted. Secure-messaging commands with CLA
        // 0C, which a real card takes, get 6E00 here.
        if (cla != 0x00) {
            return status(0x6E00);
        }
        switch (ins) {
            case 0xA4:
                return select(p1, p2, data);
            case 0xB0:
                return readBinary((p1 << 8) | p2, le);
            case 0xD6:
                return updateBinary((p1 << 8) | p2, data);
            case 0x2A:
                return computeSignature(p1, p2, le);
            default:
                return status(0x6D00);
        }
    }

    private byte[] select(int p1, int p2, byte[] data) {
        if (p2 != 0x0C) {
            return status(0x6A86);
        }
        if (p1 == 0x04) {
            if (!Arrays.equals(data, tachographAid)) {
                return status(0x6A82);
            }
            currentDf = tachographFiles;
            currentEf = null;
            return status(0x9000);
        }
        if (p1 == 0x02) {
            if (data.length != 2) {
                return status(0x6700);
            }
            byte[] file = currentDf.get(((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
            if (file == null) {
                return status(0x6A82);
            }
            currentEf = file;
            hash = null;
            return status(0x9000);
        }
        return status(0x6A86);
    }

    private byte[] readBinary(int offset, int le) {
        if (currentEf == null) {
            return status(0x6986);
        }
        if (le == -1) {
            return status(0x6700);
        }
        if (offset >= currentEf.length) {
            return status(0x6B00);
        }
        int wanted = le == 0 ? 256 : le;
        int left = currentEf.length - offset;
        if (wanted > left) {
            // The exact length there is, for the reader to ask again.
            return status(0x6C00 | left);
        }
        return withStatus(Arrays.copyOfRange(currentEf, offset, offset + wanted), 0x9000);
    }

    private byte[] updateBinary(int offset, byte[] data) {
        if (currentEf == null) {
            return status(0x6986);
        }
        if (data.length == 0) {
            return status(0x6700);
        }
        if (offset + data.length > currentEf.length) {
            return status(0x6B00);
        }
        // No access conditions are checked, so any selected EF can be overwritten, whereas a real
        // card guards its files.
        System.arraycopy(data, 0, currentEf, offset, data.length);
        return status(0x9000);
    }

    /** PERFORM HASH of FILE (P1 90, P2 00): SHA-1 over the selected EF, kept for the signature. */
    private byte[] performHash(int p1, int p2) {
        if (p1 != 0x90 || p2 != 0x00) {
            return status(0x6A86);
        }
        if (currentEf == null) {
            return status(0x6986);
        }
        try {
            hash = MessageDigest.getInstance("SHA-1").digest(currentEf);
        } catch (GeneralSecurityException e) {
            return status(0x6F00);
        }
        return status(0x9000);
    }

    /** PSO COMPUTE DIGITAL SIGNATURE (P1 9E, P2 9A) of the hash made last. */
    private byte[] computeSignature(int p1, int p2, int le) {
        if (p1 != 0x9E || p2 != 0x9A) {
            return status(0x6A86);
        }
        if (hash == null) {
            return status(0x6985);
        }
        byte[] signature;
        try {
            Signature rsa = Signature.getInstance("NONEwithRSA");
            rsa.initSign(key);
            byte[] digestInfo = Arrays.copyOf(SHA1_DIGEST_INFO, SHA1_DIGEST_INFO.length + hash.length);
            System.arraycopy(hash, 0, digestInfo, SHA1_DIGEST_INFO.length, hash.length);
            rsa.update(digestInfo);
            signature = rsa.sign();
        } catch (GeneralSecurityException e) {
            return status(0x6F00);
        }
        if (le != 0 && le != signature.length) {
            return status(0x6C00 | (signature.length & 0xFF));
        }
        return withStatus(signature, 0x9000);
    }

    private static byte[] status(int sw) {
        return withStatus(new byte[0], sw);
    }

    private static byte[] withStatus(byte[] data, int sw) {
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) (sw >> 8);
        response[data.length + 1] = (byte) sw;
        return response;
    }

    private static byte[] hex(String text) {
        String digits = text.replace(" ", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
