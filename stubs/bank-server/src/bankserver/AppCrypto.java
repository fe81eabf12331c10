/*
 * Stand-in for the savings society's bank server, for running and testing the app on this machine.
 *
 * The cipher the app's Crypt class uses for the two request steps (Crypt.encryptForUrl encrypts a request,
 * Crypt.decryptWithPassword decrypts the service address and the replies): AES/CBC/PKCS5Padding, the key being the
 * first 32 hex characters of SHA-256(session key) taken as UTF-8 bytes (so AES-256), the IV the
 * 16 bytes of "84jfkfndl3ybdfkf", the ciphertext carried as Base64 text.
 */
package bankserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The app's request/reply cipher, both ways. */
public final class AppCrypto {

    /** The fixed IV Crypt uses. */
    public static final String IV = "84jfkfndl3ybdfkf";

    private AppCrypto() {
    }

    /** Crypt.SHA256: lower-case hex of SHA-256(text), cut to its first 32 characters. */
    public static String keyHex(String sessionKey) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(sessionKey.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 32);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Encrypts like Crypt.encryptForUrl before its line-break stripping and URL encoding: plain Base64, no line breaks. */
    public static String encrypt(String plain, String sessionKey) {
        try {
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, sessionKey);
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts like Crypt.decryptWithPassword. Line breaks (android.util.Base64 flag 0 writes one every 76
     * characters) and other non-Base64 characters are ignored.
     *
     * @throws GeneralSecurityException if the text is not ciphertext made with this key
     */
    public static String decrypt(String base64, String sessionKey) throws GeneralSecurityException {
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("not Base64", e);
        }
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, sessionKey);
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String sessionKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] key = keyHex(sessionKey).getBytes(StandardCharsets.UTF_8);
        cipher.init(mode, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
