/*
 * Groups two public, non-final static strings under the nested AesConfig class.
 */
package cn.m4399.operate;

public class CryptoConstants {

    public static final class AesConfig {

        public static String aesKey = "aes_key";
        public static String aesIv = "aes_iv";
    }
}
