package se.synenia.media.reader.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util
{
    public static String getMD5EncryptedString(String encTarget) throws NoSuchAlgorithmException {
        // Hashes all bytes of the default-charset encoding, so multibyte text
        // is hashed in full.
        MessageDigest mdEnc = MessageDigest.getInstance("MD5");
        byte[] encBytes = encTarget.getBytes();
        mdEnc.update(encBytes, 0, encBytes.length);
        String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
        // BigInteger drops leading zeros, so the result is padded back to the full 32 hex digits.
        while (md5.length() < 32) {
            md5 = "0" + md5;
        }

        return md5;
    }
}
