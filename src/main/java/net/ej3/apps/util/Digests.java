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

    public static String digest(String s, String digestname)
    {
        byte[] digestbuffer;
        // Uses the platform default charset, so the digest of non-ASCII text depends on it.
        byte[] messbuffer = s.getBytes();

        try {
            MessageDigest md = MessageDigest.getInstance(digestname);
            md.reset();
            md.update(messbuffer);
            digestbuffer = md.digest();
            return(toHex(digestbuffer));

        } catch (Exception e) {
        // Any failure, including an unknown digest name, returns null instead of throwing.
        return null;
        }
    }
    
    private static String toHex(byte[] buffer){

        String output="";
        for (byte b: buffer){

            int rect = b & 0xFF;
            // Pads each byte to two lowercase hex digits (0x0A gives "0a"). SHA-1 output is 40
            // characters.
            if (Integer.toHexString(rect).length() == 1) {
                output += "0";
            }
            output += Integer.toHexString(rect);
        }
        return(output);

    }
}
