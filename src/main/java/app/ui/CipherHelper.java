/*
 * Holds an RSA cipher and an AES cipher for hybrid encryption. The no-argument constructor creates
 * both ciphers, and generateAesKey must then create a fresh key. encryptAesStream encrypts a
 * buffer with that key, and wrapKeyWithRsa encrypts the same raw key bytes under an RSA public
 * key, so both methods share state through rawKey and keySpec. saveToFile writes any resulting
 * buffer to disk. The int constructor instead fills the same fields with pools and a solver
 * variable array, and cubicValue evaluates a cubic Bézier polynomial; neither of these uses the
 * ciphers.
 */
package app.ui;

import androidx.constraintlayout.core.SolverVariable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class CipherHelper {

    /**
     * The four fields are typed Object because what they hold depends on the constructor used; the
     * cipher methods cast them and throw ClassCastException if the instance came from the int
     * constructor.
     */
    public Object rsaCipher;
    public Object aesCipher;
    public Object rawKey;
    public Object keySpec;

    /**
     * With mode 1 every field stays null, so a later cipher call fails with a
     * NullPointerException.
     */
    public CipherHelper(int mode) {
        // Dla trybu innego niż 1 pola przechowują pule obiektów i tablicę zmiennych solvera
        if (mode != 1) {
            this.rsaCipher = new ObjectPool(256, 0);
            this.aesCipher = new ObjectPool(256, 0);
            this.rawKey = new ObjectPool(256, 0);
            this.keySpec = new SolverVariable[32];
            return;
        }
    }

    public CipherHelper() throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Przygotowanie szyfrów RSA i AES
        this.rsaCipher = Cipher.getInstance("RSA/NONE/NoPadding");
        this.aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    }

    public final void generateAesKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // A size of 128 makes the key 16 bytes, which is what rawKey holds and what wrapKeyWithRsa
        // encrypts.
        keyGenerator.init(128);

        // Wygenerowanie klucza AES na potrzeby szyfrowania danych
        this.rawKey = keyGenerator.generateKey().getEncoded();
        this.keySpec = new SecretKeySpec((byte[]) this.rawKey, "AES");
    }

    public final void encryptAesStream(ByteArrayOutputStream inputStream, ByteArrayOutputStream outStream) throws IOException, InvalidKeyException {
        // Zaszyfrowanie przekazanych danych kluczem AES i zapisanie wyniku do strumienia wyjściowego
        ((Cipher) this.aesCipher).init(1, (SecretKeySpec) this.keySpec);
        InputStream aesInputStream = new ByteArrayInputStream(inputStream.toByteArray());
        CipherOutputStream aesOutputStream = new CipherOutputStream(outStream, (Cipher) this.aesCipher);
        // Data is copied in chunks of at most 1024 bytes; for example, 2500 bytes go through as
        // 1024, 1024 and 452.
        byte[] buffer = new byte[1024];
        while (true) {
            int read = aesInputStream.read(buffer);
            if (read != -1) {
                aesOutputStream.write(buffer, 0, read);
            } else {
                // Closing finishes the cipher and appends PKCS5 padding, so the output grows to
                // the next multiple of 16 above the input length. For example, 2500 bytes become
                // 2512, and an empty input gives 16 bytes. Closing also closes outStream.
                aesOutputStream.close();
                return;
            }
        }
    }

    public final void wrapKeyWithRsa(ByteArrayOutputStream outStream, BigInteger firstSection, BigInteger secondSection) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Zaszyfrowanie klucza AES kluczem publicznym RSA zbudowanym z przekazanych komponentów
        RSAPublicKeySpec rsaKeySpec = new RSAPublicKeySpec(firstSection, secondSection);
        PublicKey publicKey = KeyFactory.getInstance(new DataCodec(4).decodeDefault("rYJj6lo=")).generatePublic(rsaKeySpec);
        ((Cipher) this.rsaCipher).init(1, publicKey);
        CipherOutputStream rsaOutputStream = new CipherOutputStream(outStream, (Cipher) this.rsaCipher);
        // rawKey must already be set by generateAesKey; close() makes the cipher finish and write
        // the encrypted block to outStream.
        rsaOutputStream.write((byte[]) this.rawKey);
        rsaOutputStream.close();
    }

    public final boolean saveToFile(ByteArrayOutputStream stream, String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return false;
        }
        // Append is off, so an existing file is overwritten; writeTo leaves the buffer's contents
        // in place, so the same stream can be written again.
        try (FileOutputStream fileOutputStream = new FileOutputStream(filePath, false)) {
            stream.writeTo(fileOutputStream);
            stream.flush();
            fileOutputStream.flush();
            return true;
        } catch (IOException e) {
            LogFiles.logMessage("(odczytDanychZKarty:saveStreamToFile)", e);
            return false;
        }
    }

    public final double cubicValue(float doubleValue, float val1, float val2, float val3, float val4) {
        // Wartość krzywej Béziera trzeciego stopnia; ostatni składnik liczony w precyzji float
        double startPoint = val1;
        // For example, t = 0.5 with points 0, 1, 1, 0 gives 0 + 0.375 + 0.375 + 0 = 0.75; t = 0
        // returns val1, and t = 1 returns val4.
        double t = doubleValue;
        double oneMinusT = 1.0d - t;
        double firstControl = val2;
        double secondControl = val3;
        double endTerm = val4 * doubleValue * doubleValue * doubleValue;
        return secondControl * 3.0d * oneMinusT * t * t + (firstControl * 3.0d * oneMinusT * oneMinusT * t + startPoint * oneMinusT * oneMinusT * oneMinusT) + endTerm;
    }
}
