/*
 * Hashes the UTF-8 bytes of a string with SHA-1 and returns 40 lowercase hex characters; empty
 * input or any exception gives null.
 */
package cn.m4399.operate;

import java.security.MessageDigest;

public final class Sha1Digest {
    public static String sha1(String data) {
        try {
            if (StringChecker.isEmpty(data))
                return null;

            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] bt = data.getBytes("UTF-8");
            md.update(bt);

            byte[] sha = md.digest();
            StringBuilder sb = new StringBuilder();
            // %02x formats each byte as two unsigned hex digits with a leading zero, so 0x0a gives
            // "0a" and -1 gives "ff".
            for (int i = 0; i < sha.length; i++)
                sb.append(String.format("%02x", sha[i]));
            return sb.toString();
        } catch (Exception e) {
        }

        return null;
    }
}
