package com.galtalor.recursiveClasses;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based DES (PBEWithMD5AndDES), used only to read a customer ID left by an earlier
 * version of the app.
 */
public class Encryption {

    private static final String ALGORITHM = "PBEWithMD5AndDES";
    // Fixed 8-byte salt and iteration count, chosen here: the same pair must be used for data
    // written with this class
    private static final byte[] SALT = {
            (byte) 0x3a, (byte) 0x91, (byte) 0x5c, (byte) 0x07,
            (byte) 0xe4, (byte) 0x2b, (byte) 0xd8, (byte) 0x66
    };
    private static final int ITERATIONS = 20;

    // Decrypts data with a key made from password; throws when the data or password do not fit
    public static byte[] DESPasswdDecrypt(byte[] data, char[] password) throws GeneralSecurityException {
        PBEKeySpec keySpec = new PBEKeySpec(password);
        try {
            SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(SALT, ITERATIONS));
            return cipher.doFinal(data);
        } finally {
            keySpec.clearPassword();
        }
    }
}
