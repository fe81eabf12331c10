/*
 * Encrypts and decrypts strings with AES in CBC mode under a constant IV, deriving each key by
 * hashing a password with SHA-256 and keeping 32 hex characters. The public methods hash a
 * caller's password or a built-in passphrase and call encrypt or decrypt, which both run
 * encryptOrDecrypt and exchange Base64 text. Exceptions go to gMethods.LogThis instead of the
 * caller. One Cipher and the key and IV buffers are fields reused by every call, so calls on one
 * instance share that state.
 */
package com.galtalor.recursiveClasses;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {
    private GMethods gMethods = new GMethods();
    private Cipher cipher;
    /**
     * Holds the 32-byte AES key; bytes past a shorter key keep their earlier contents (zero on
     * first use), while a 32-character SHA256 result always fills it exactly.
     */
    private byte[] keyBuffer = new byte[32];
    private byte[] ivBuffer = new byte[16];
    /**
     * Throws here if the platform offers no AES/CBC/PKCS5Padding cipher.
     */
    public Crypt ()  throws NoSuchAlgorithmException, NoSuchPaddingException {
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String encryptOrDecrypt (String message, String key, Mode mode) throws UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // A key longer than 32 bytes is cut to 32; len bounds the copy below.
        int len = key.getBytes(StandardCharsets.UTF_8).length; // length of the key	provided
        if (key.getBytes(StandardCharsets.UTF_8).length > keyBuffer.length) {
            len = keyBuffer.length;
        }
        // The IV comes from a constant, so equal key and message always give equal ciphertext.
        int ivlen = "84jfkfndl3ybdfkf".getBytes(StandardCharsets.UTF_8).length; // length of the iv provided
        if ("84jfkfndl3ybdfkf".getBytes(StandardCharsets.UTF_8).length > ivBuffer.length) {
            ivlen = ivBuffer.length;
        }
        System.arraycopy(key.getBytes(StandardCharsets.UTF_8), 0, keyBuffer, 0, len);
        System.arraycopy("84jfkfndl3ybdfkf".getBytes(StandardCharsets.UTF_8), 0, ivBuffer, 0, ivlen);
        SecretKeySpec keySpec = new SecretKeySpec(keyBuffer, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(ivBuffer);
        String response = "";
        if (mode.equals(Mode.ENCRYPT)) {
            // init runs on every call, resetting the shared cipher to the requested direction.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] result = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
            // Android's Base64.DEFAULT breaks lines every 76 characters and ends with a newline,
            // which some callers strip.
            response = android.util.Base64.encodeToString(result, android.util.Base64.DEFAULT);
        }
        if (mode.equals(Mode.DECRYPT)) {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // message.getBytes() here and new String below use the platform default charset, not
            // UTF-8; a wrong key or damaged input makes doFinal throw.
            byte[] decodedValue = android.util.Base64.decode(message.getBytes(), android.util.Base64.DEFAULT);
            byte[] decryptedVal = cipher.doFinal(decodedValue);
            response = new String(decryptedVal);
        }

        return response;
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    static String SHA256 (String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(text.getBytes(StandardCharsets.UTF_8));
        byte[] digest = md.digest();
        StringBuilder result = new StringBuilder();
        for (byte b : digest) {
            // %02x prints a negative byte as its unsigned value, so -1 gives "ff".
            result.append(String.format("%02x", b)); //convert to hex
        }
        if (32 > result.toString().length())
        {
            return result.toString();
        }
        else
        {
            return result.toString().substring(0,32);
        }
    }
    String encrypt(String message, String key) throws InvalidKeyException, UnsupportedEncodingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        return encryptOrDecrypt(message, key, Mode.ENCRYPT);
    }

    String decrypt(String message, String key) throws InvalidKeyException, UnsupportedEncodingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        return encryptOrDecrypt(message, key, Mode.DECRYPT);
    }
    public String encryptForUrl(String message, String password)
    {
        String response="";
        try {
            response = encrypt(message,SHA256(password));
            // Strips the line breaks Base64.DEFAULT inserted, leaving one line.
            response =response.replaceAll("\\r\\n|\\r|\\n", "");
            try {
                // Encodes the '+', '/' and '=' Base64 may contain; if this fails, the unencoded
                // Base64 is still returned.
                response = URLEncoder.encode(response, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                gMethods.LogThis("Cry ☼"+e.getMessage());
            }
        } catch (Exception e) {
            // Any earlier failure leaves response empty.
            gMethods.LogThis("CryBind ☼"+e.getMessage());
        }
        return response;
    }
    public String E_T(String address)
    {
        String response="";
        try {
            // Uses a built-in passphrase instead of a caller's password; D_T decrypts with the
            // same one.
            response = encrypt(address,SHA256("<SECRET_PASSPHRASE>"));
            response =response.replaceAll("\\r\\n|\\r|\\n", "");
        } catch (Exception e) {
            gMethods.LogThis("CryE_P ☼"+e.getMessage());
        }
        return response;
    }
    public String decryptWithPassword(String message, String password)
    {
        String response="";
        try {
            // Expects plain Base64, not the URL-encoded form of encryptForUrl; a wrong password
            // makes decrypt throw and the method return an empty string.
            response = decrypt(message,SHA256(password));
        } catch (Exception e) {
            gMethods.LogThis("CrySpan ☼"+e.getMessage());
        }
        return response;
    }
    public String D_T(String address)
    {
        String response="";
        try {
            response = decrypt(address,SHA256("<SECRET_PASSPHRASE>"));
        } catch (Exception e) {
            gMethods.LogThis("CryD_T ☼"+e.getMessage());
        }
        return response;
    }
    private enum Mode {
        ENCRYPT, DECRYPT
    }

}
