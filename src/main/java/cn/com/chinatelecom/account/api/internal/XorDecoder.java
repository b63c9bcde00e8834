/*
 * Turns a byte array back into text by XORing each byte with every byte of a fixed key in turn. On
 * any failure, including null input, it returns an empty string.
 */
package cn.com.chinatelecom.account.api.internal;

public class XorDecoder {

    private final static String TAG = "l";
    private static byte[] xorKey = new byte[]{'K', 'E', 'Y', '_', 'H', 'E', 'R', 'E'};

    public static String xorDecode(byte[] toBeDecoded) {
      
        try {
            int length = toBeDecoded.length;
            byte[] receiver = new byte[length];
            for (int i = 0; i < length; i++) {
                receiver[i] = toBeDecoded[i];
                for (byte xorCode : xorKey) {
                    receiver[i] ^= xorCode;
                }
            }
          
            // Uses the platform default charset.
            return new String(receiver);
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }
}
