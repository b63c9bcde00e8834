/*
 * Encrypts a UTF-8 string with an RSA public key given as Base64-encoded X.509 bytes, using PKCS#1
 * padding. The input is encrypted in chunks of the cipher's block size, and the encrypted blocks
 * are joined in order. Any failure returns null instead of throwing.
 */
package cn.m4399.operate;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public final class RsaUtil {
    private static final String ALGORITHM = "RSA";

    private static PublicKey createPublicKey(String algorithm, String key)
            throws NoSuchAlgorithmException, Exception {
        // Base64.DEFAULT accepts key text that contains line breaks.
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        return KeyFactory.getInstance(algorithm).generatePublic(keySpec);
    }

    public static byte[] encrypt(String content, String key) {
        final String algorithm = ALGORITHM;
        Cipher cipher = null;
        byte[] encryptedBytes = null;

        try {
            PublicKey publicKey = createPublicKey(algorithm, key);
            // In ECB mode each chunk is encrypted on its own.
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] data = content.getBytes("UTF-8");

            int blockSize = cipher.getBlockSize();

            // 对数据分段加密
            ByteArrayOutputStream out = null;
            try {
                out = new ByteArrayOutputStream();
                for (int offset = 0; offset < data.length; offset += blockSize) {
                    // The last chunk takes the remainder: 250 bytes with a block size of 117 give
                    // chunks of 117, 117 and 16.
                    int inputLen = (data.length - offset >= blockSize) ?
                            blockSize : data.length - offset;
                    // Each doFinal finishes one chunk and resets the cipher for the next.
                    byte[] cache = cipher.doFinal(data, offset, inputLen);
                    out.write(cache);
                }

                // Only set once every chunk has succeeded, so a failure in any chunk leaves the
                // result null.
                encryptedBytes = out.toByteArray();
            } catch (Exception e) {
                // keep silent
            } finally {
                if (out != null) try {
                    out.close();
                } catch (IOException ignore) {}
            }
        } catch (Exception ignored) {
            // returns null
        }
        return encryptedBytes;
    }
}
