/*
 * Decrypts byte arrays with RC4 using one key string held in the class. Each decrypt call builds a
 * fresh state from that key, so every message starts at the beginning of the keystream. Since RC4
 * only XORs with the keystream, the same call both encrypts and decrypts.
 */
package cn.m4399.operate;

/**
 * The RC4 crypto.
 */
public class Rc4Crypto {
    /**
     * Decrypt in place with the built-in RC4 key
     *
     * @param input source
     * @return decoded message
     */
    public static byte[] decrypt(byte[] input) {
        if (input == null) {
            return null;
        }
        // A new state per call keeps calls independent; reusing one state would continue the
        // keystream from where the last call stopped.
        Rc4State state = initState(Rc4Key);
        return state != null ? crypt(input, state) : null;
    }

    private static final String Rc4Key = "QrMgt8GGYI6T52ZY5AnhtxkLzb8egpFn3j5JELI8H6wtACbUnZ5cc3aYTsTRbmkAkRJeYbtx92LPBWm7nBO9UIl7y5i5MQNmUZNf5QENurR5tGyo7yJ2G0MBjWvy6iAtlAbacKP0SwOUeUWx5dsBdyhxa7Id1APtybSdDgicBDuNjI0mlZFUzZSS9dmN8lBD0WTVOMz0pRZbR3cysomRXOO1ghqjJdTcyDIxzpNAEszN8RMGjrzyU7Hjbmwi6YNK";

    private static Rc4State initState(String cypher) {
        if (cypher != null) {
            Rc4State state = new Rc4State();
            for (int i = 0; i < 256; i++) {
                state.sbox[i] = i;
            }
            state.i = 0;
            state.j = 0;
            int j = 0, len = 0;
            // Key scheduling: each step adds the next key character and sbox[i] into j, swaps two
            // entries, and wraps through the key with len; an empty key makes charAt throw, which
            // returns null.
            for (int i = 0; i < 256; i++) {
                try {
                    j = (cypher.charAt(len) + state.sbox[i] + j) % 256;
                    int temp = state.sbox[i];
                    state.sbox[i] = state.sbox[j];
                    state.sbox[j] = temp;
                    len = (len + 1) % cypher.length();
                } catch (Exception ignored) {
                    return null;
                }
            }
            return state;
        }
        return null;
    }

    private static byte[] crypt(byte[] input, Rc4State state) {
        if (input != null && state != null) {
            int i = state.i;
            int j = state.j;
            // For each byte, i advances, j adds sbox[i], the two entries swap, and their sum picks
            // the keystream byte XORed into the input. The caller's array is overwritten in place
            // and returned.
            for (int n = 0; n < input.length; n++) {
                i = (i + 1) % 256;
                j = (state.sbox[i] + j) % 256;
                int temp = state.sbox[i];
                state.sbox[i] = state.sbox[j];
                state.sbox[j] = temp;
                int t = (state.sbox[i] + state.sbox[j]) % 256;
                int k = state.sbox[t];
                input[n] = (byte) (input[n] ^ k);
            }
            // Saving i and j lets a state continue a stream, though decrypt never reuses one.
            state.i = i;
            state.j = j;
        } else {
            return null;
        }
        return input;
    }

    private static class Rc4State {
        public int[] sbox = new int[256];
        public int i;
        public int j;
    }
}
