package com.melraro.android.babywebhelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digests, written as the lower-case hex that the server and the cache file names use. */
public class MD5 {

    public static byte[] encrypt(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String byteArray2String(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
