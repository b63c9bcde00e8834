package cn.m4399.operate;

import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of stored values. The key is drawn from the device build, so values stay on the
 * device they were written on; a cipher text is Base64 of a random IV and the encrypted bytes.
 */
public final class SecureCipher {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    public static String getKey() {
        // Changes with the system build, so values written before a system update may no longer
        // decrypt afterwards.
        return Build.FINGERPRINT;
    }

    public static String encrypt(String key, String value) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV on each call: the same value gives a different text every time, so compare
        // values only after decrypting.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec(key), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(value.getBytes("UTF-8"));
        // E.g. a 5-byte value pads to 16 bytes; with the IV that is 32 bytes, or 44 Base64
        // characters.
        byte[] out = new byte[IV_LENGTH + data.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(data, 0, out, IV_LENGTH, data.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String cipherText) throws Exception {
        byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 16 decoded bytes are the IV; the rest is the cipher text.
        cipher.init(Cipher.DECRYPT_MODE, keySpec(key), new IvParameterSpec(in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
    }

    private static SecretKeySpec keySpec(String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        // SHA-256 gives 32 bytes; only the first 16 are used, making an AES-128 key.
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
