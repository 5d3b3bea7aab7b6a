package com.valtenor.sdk;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

class SecurityUtils {
    
    /*
     * Native cryptographic routines
     */
    public static native Object nativeConverter(Object nativeObject1, Object nativeObject2);
    public static native Object nativeCompositor(byte foo, int random, byte number, byte iter, 
            int who, int when, int where, int age);
    public static native byte[] nativeTransform(byte[] barr, byte[] carr, byte[] extra);
    private static native byte[] nativeEncrypt(byte[] data);
    private static native byte[] nativeDecrypt(byte[] data);
    
    /**
     * Returns null for blank input or when the native routine returns null; otherwise Base64 of
     * the encrypted bytes.
     */
    public static String encrypt(String data) {
        String result = null;
        if (TextUtils2.isBlank(data)) {
            // blank
        } else {
            // Uses the platform default charset, while sha256Hex uses UTF-8, so results can differ
            // per device for non-ASCII text.
            byte[] encryptionResult = nativeEncrypt(data.getBytes());
            if (encryptionResult != null) {
                result = Base64.encodeToString(encryptionResult, Base64.DEFAULT);
            }
        }
        return result;
    }
    
    /**
     * Reverses encrypt: Base64-decode, native decrypt, then decode with the default charset. Blank
     * input yields null.
     */
    public static String decrypt(String data) {
        String result = null;
        if (TextUtils2.isBlank(data)) {
            // blank
        } else {
            byte[] encryptedBytes = Base64.decode(data, Base64.DEFAULT);
            byte[] decryptedBytes = nativeDecrypt(encryptedBytes);
            if (decryptedBytes != null) {
                result = new String(decryptedBytes);
            }
        }
        return result;
    }

    private static Charset charset = Charset.forName("UTF-8");

    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray(); //$NON-NLS-1$

    /**
     * Convert a byte array to an uppercase hexadecimal string, or null for null or empty input.
     *
     * @param input a byte array
     */
    public static String toHex(byte[] input) {
        String result = null;
        if (input == null || input.length <= 0) {
            // no-op
        } else {
            StringBuilder out = new StringBuilder();
            // Each byte becomes two characters, high nibble first, so 0x3A gives "3A" and the
            // output is twice the input length.
            for (int i = 0; i < input.length; i++) {
                int low = (input[i] & 0x0F);
                int high = (input[i] & 0xF0) >> 4;
                out.append(hexDigits[high]);
                out.append(hexDigits[low]);
            }
            result = (out.length() > 0) ? out.toString() : null;
        }
        return result;
    }


    /**
     * Create a new SHA-256 digest of the given input and return
     * it as an uppercase hex string, or null on failure.
     *
     * @param input an input string to be hashed.
     */
    public static String sha256Hex(String input) {
        String result = null;
        try {
            if (input != null) {
                byte[] inputBytes = input.getBytes(charset);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hashedBytes = digest.digest(inputBytes);
                result = toHex(hashedBytes);
            }
        } catch (Exception e) {
            // result will be null.
        }
        return result;
    }
}
