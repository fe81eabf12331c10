package com.galtalor.recursiveClasses;

/**
 * Base64 as the earlier version of the app called it; hands on to the platform decoder.
 */
public class Base64 {

    // Decodes Base64 text; throws IllegalArgumentException on bad input
    public static byte[] Base64Decode(char[] data) {
        return android.util.Base64.decode(new String(data), android.util.Base64.DEFAULT);
    }
}
