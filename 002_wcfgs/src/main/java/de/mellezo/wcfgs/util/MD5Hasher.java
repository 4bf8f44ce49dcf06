package de.mellezo.wcfgs.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes passwords the way the users file stores them: the MD5 sum as 32 lower case hex digits.
 */
public class MD5Hasher {

    /**
     * @param s
     * @return the hex MD5 sum of the UTF-8 bytes of s
     */
    public static String getMD5( String s ) {
        try {
            // UTF-8 makes the hash independent of the platform's default charset.
            byte[] bs = MessageDigest.getInstance( "MD5" ).digest( s.getBytes( "UTF-8" ) );
            // Signum 1 keeps the number positive, and %032x restores leading zeros that BigInteger
            // drops, e.g. a first byte 0x0f.
            return String.format( "%032x", new BigInteger( 1, bs ) );
        } catch ( NoSuchAlgorithmException e ) {
            // Every Java platform must provide MD5 and UTF-8, so neither catch is expected to run.
            throw new IllegalStateException( e );
        } catch ( UnsupportedEncodingException e ) {
            throw new IllegalStateException( e );
        }
    }
}
