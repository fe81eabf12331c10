/*
 * Produces an eight-character string in the fixed pattern letter, letter, digit, digit, letter,
 * digit, digit, letter, all taken from one SecureRandom float.
 */
package com.galtalor.recursiveClasses;

import java.security.SecureRandom;
import java.util.Locale;

public class CreateRandomKey {
    public String GetKey()
    {
        // generates a random key string:
        // digit pairs of a random float are mapped to upper-case letters
        // and mixed with single digits to build the key
        SecureRandom rand = new SecureRandom();
        float f1 = rand.nextFloat();
        rand.setSeed(System.currentTimeMillis());
        float f2 = (f1 * 100);
        float f3 = f2%100;
        // Locale.US keeps the separator a '.', so after both replacements only the digits 1 to 9
        // remain; for example 42.37815 formats as "42.378150" and becomes "425378152".
        String str = String.format(Locale.US, "%.6f", f3);
        str = str.replace('.','5');
        str = str.replace('0','2');
        // Lengthens the string to at least 22 characters so every substring below stays in range;
        // "425378152" becomes "425378152374253781522537".
        str = str+str.substring(3,5)+str+str.substring(1,5);
        int i1 = 0;
        String c1;
        String c2;
        String c3;
        String c4;
        c1 = str.substring(1,3);
        c2 = str.substring(6,8);
        c3 = str.substring(10,12);
        c4 = str.substring(12,14);
        // No pair can be below 11 because no digit is 0, and subtracting 26 leaves a value from 1
        // to 26; c3 "74" becomes 48, then 22.
        while (Integer.parseInt(c1)>26)
        {
            c1 = Integer.toString(Integer.parseInt(c1)-26);
        }
        while (Integer.parseInt(c2)>26)
        {
            c2 = Integer.toString(Integer.parseInt(c2)-26);
        }
        while (Integer.parseInt(c3)>26)
        {
            c3 = Integer.toString(Integer.parseInt(c3)-26);
        }
        while (Integer.parseInt(c4)>26)
        {
            c4 = Integer.toString(Integer.parseInt(c4)-26);
        }
        // Adding 64 maps 1 to 26 onto 'A' to 'Z', so the example pairs 25, 15, 22 and 25 give Y,
        // O, V and Y.
        int i1Upper = Integer.parseInt(c1)+64;
        int i2Upper = Integer.parseInt(c2)+64;
        int i3Upper = Integer.parseInt(c3)+64;
        int i4Upper = Integer.parseInt(c4)+64;
        c1 = Character.toString((char) i1Upper);
        c2 = Character.toString((char) i2Upper);
        c3 = Character.toString((char) i3Upper);
        c4 = Character.toString((char) i4Upper);
        // With i1 at 0 the digits come from positions 1, 5, 7 and 9, so the example returns
        // "YO28V53Y".
        return c1 + c2 + str.substring(i1+1, i1+2) + str.substring(i1+5, i1+6) + c3 + str.substring(i1+7, i1+8) + str.substring(i1+9, i1+10) + c4;
    }
}
