package com.torvizo.wkhelper.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of a package name sent with the app reports: MD5 and SHA-1, lower-case hex.
 */
public final class ParamSigner {

    private ParamSigner() {
    }

    public static String hashPrimary(String pkg) {
        return digest("MD5", pkg);
    }

    public static String hashSecondary(String pkg) {
        return digest("SHA-1", pkg);
    }

    private static String digest(String algorithm, String text) {
        try {
            byte[] bytes = MessageDigest.getInstance(algorithm).digest(String.valueOf(text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }
}
