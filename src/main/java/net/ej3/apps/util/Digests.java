/*
 * Hashes a string with a named digest algorithm and returns lowercase hex, with sha1 as a
 * shortcut; any exception from the lookup or hashing gives null.
 */
package net.ej3.apps.util;

import java.security.MessageDigest;

/**
 * Helpers for hex encoded message digests.
 */
public class Digests {

    public static String sha1(String s)
    {
        return digest(s, "SHA-1");
    }

    public static String digest(String s, String algorithm)
    {
        byte[] digestBytes;
        byte[] messageBytes = s.getBytes();

        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.reset();
            md.update(messageBytes);
            digestBytes = md.digest();
            return(toHex(digestBytes));

        } catch (Exception e) {
        return null;
        }
    }
    
    private static String toHex(byte[] buffer){

        String output="";
        for (byte b: buffer){

            // Masking maps negative bytes to 0..255, so -1 prints as "ff".
            int value = b & 0xFF;
            // Pads one-digit values to two characters, e.g. 10 gives "0a".
            if (Integer.toHexString(value).length() == 1) {
                output += "0";
            }
            output += Integer.toHexString(value);
        }
        return(output);

    }
}
