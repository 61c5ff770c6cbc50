/*
 * Hex conversion, MD5 hashing and AES/ECB/PKCS5Padding helpers that exchange data as uppercase hex
 * strings. asHex and reverseHex convert between bytes and hex. hash produces a 32-digit MD5 hex
 * string. encodeAES and decodeAES build their key from the first 16 bytes of a hex seed and carry
 * ciphertext as hex. HashProperties.getSystemKey calls decodeAES with entries from server.key.
 */
package com.veldanor.messenger.common;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * <p>Title: MD5Hash</p>
 *
 * <p>Description: MD5해쉬</p>
 *
 */
public class MD5Hash {

    /**
     * convert from byte to string representation
     *
     * @param hash
     * @return
     */
    public static String asHex(byte hash[],int offset, int length) {
        // Encodes hash[offset] through hash[offset+length-1] as two digits each, padding values
        // below 0x10 with '0', so byte 0x0a becomes "0A".
        StringBuilder buf = new StringBuilder(hash.length * 2);
        int i;

        for (i =offset; i < length + offset; i++) {
            if ((hash[i] & 0xff) < 0x10)
                buf.append("0");
            buf.append(Integer.toHexString(hash[i] & 0xff));
        }

        // 대문자로 변환
        return buf.toString().toUpperCase();
    }

    /**
     * 키 문자열을 byte[]형태로 변환
     * @param hexString
     * @return  byte[]
     */
    public static byte[] reverseHex(String hexString) {

        // Each pair of characters becomes one byte, so "0AFF" gives 0x0A and 0xFF. An odd trailing
        // character is ignored, and a non-hex pair throws NumberFormatException.
        byte[] result = new byte[hexString.length() / 2 ];
        for (int i = 0; i < result.length; i++) {
                String digit = hexString.substring(2 * i, 2 * (i + 1));
                int value = Integer.parseInt(digit, 16);
                result[i] = (byte)value;
            }

        return result;
    }

    public static String hash(String arg) {

        try {

            // Hashing the UTF-8 bytes gives the same digest on every platform; doHash below uses
            // the default charset, so its result can differ for non-ASCII text.
            return hash(arg.getBytes("UTF-8"));

        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public String doHash(String arg)
    {
        return hash(arg.getBytes());
    }

    /**
     *
     * @param barray
     * @return
     */
    public static String hash(byte[] barray) {
        String restring = "";
        // If MD5 is unavailable the exception is swallowed and the empty string is returned.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(barray);
            byte result[] = md.digest();
            restring = asHex(result,0, result.length);
        } catch (NoSuchAlgorithmException noalgo) {}

        return restring;
    }

    public static byte[] byte_hash(String seed) throws NoSuchAlgorithmException, UnsupportedEncodingException{

        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(seed.getBytes("UTF-8"));
        return md.digest();
    }

    /**
     * AES(128bit, ECB) 암호화
     * @param seed
     * @param source
     * @return
     */
    public static String encodeAES(String seed, String source)
            throws NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            IllegalBlockSizeException,
            BadPaddingException
    {

        if( seed.startsWith("@") ) seed = seed.substring(1);

        // The key uses only the first 16 bytes, so seed needs at least 32 hex digits; a 32-digit
        // output of hash fits exactly.
        byte[] raw = reverseHex(seed);

        SecretKeySpec key = new SecretKeySpec(raw, 0, 16, "AES");

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        // PKCS5 padding fills out whole 16-byte blocks, so the 4 bytes of "test" encrypt to 16
        // bytes, which is 32 hex digits; source is encoded with the default charset.
        byte[] result = cipher.doFinal(source.getBytes());
        return asHex(result, 0, result.length);
    }

    /**
     * AES(128bit, ECB) 복호화
     * @param seed
     * @param source
     * @return
     */
    public static String decodeAES(String seed, String source)
            throws NoSuchAlgorithmException,
                   NoSuchPaddingException,
                   InvalidKeyException,
                   IllegalBlockSizeException,
                   BadPaddingException
    {

        // A leading '@', as in host entries of server.key, is dropped before the seed is
        // hex-decoded.
        if( seed.startsWith("@") ) seed = seed.substring(1);

        byte[] result = reverseHex(source);

        byte[] raw = reverseHex(seed);

        SecretKeySpec key = new SecretKeySpec(raw, 0, 16, "AES");

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);

        // The decrypted bytes are decoded with the default charset; a wrong key or damaged
        // ciphertext usually ends in BadPaddingException.
        return new String(cipher.doFinal(result));
    }

    public static void main(String []args)
    {
        try
        {
            // Round trip: the MD5 hex of "test" serves as the key, and decryption should print
            // "test" again.
            String result = MD5Hash.hash("test");
            String encString = MD5Hash.encodeAES(result, "test");

            System.out.println( encString );

            String decString = MD5Hash.decodeAES(result, encString);

            System.out.println( decString );

        } catch( Exception ex ){
            ex.printStackTrace();
        }
    }
}
