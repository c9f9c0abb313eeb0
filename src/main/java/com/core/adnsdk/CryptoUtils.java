/*
 * Holds helpers for AES text encryption and for splitting a key into two XOR shares. encryptAes
 * and decryptAes are inverses when given the same iv and key: text becomes bytes, goes through AES
 * in CBC mode with PKCS5 padding, and ends as Base64, then the reverse. Both methods swallow every
 * exception and return an empty string, so a failure shows only as an empty result.
 */
package com.core.adnsdk;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CryptoUtils {

    public CryptoUtils() {
    }

    /**
     * Split a key into two XOR'd then Base64 encoded key strings
     *
     * @param key the key to split
     * @return base64(xor) Strings[2] [ base64(a), base64(b)]
     */
    public static String[] splitXorKey(String key) {
        String[] newKey = new String[2];
        byte[] a = new byte[key.length()];
        byte[] b = new byte[key.length()];
        byte[] keyBytes = key.getBytes();
        SecureRandom random = new SecureRandom();

        // Each byte of a is random and each byte of b is that byte XOR the key byte, so neither
        // share alone holds the key. For example, key byte 0x41 with random byte 0x0F gives b =
        // 0x4E.
        for (int i = 0; i < key.length(); i++) {
            a[i] = (byte) random.nextInt(256);
            b[i] = (byte) (a[i] ^ keyBytes[i]);
        }

        // Base64.DEFAULT may insert line breaks, which Base64.decode in joinXorKey accepts.
        newKey[0] = Base64.encodeToString(a, Base64.DEFAULT);
        newKey[1] = Base64.encodeToString(b, Base64.DEFAULT);

        return newKey;
    }

    /**
     * Expects the two-element array from splitXorKey. It decodes both shares and XORs them byte by
     * byte, so 0x0F ^ 0x4E = 0x41 recovers the key byte. It then builds a String using the
     * platform default charset.
     */
    public static String joinXorKey(String[] key) {
        byte[] a = Base64.decode(key[0], Base64.DEFAULT);
        byte[] b = Base64.decode(key[1], Base64.DEFAULT);
        byte[] result = new byte[a.length];

        for (int i = 0; i < b.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return new String(result);
    }

    /**
     * The iv must give 16 bytes and the key 16, 24 or 32 bytes, or init throws and an empty string
     * is returned; a null value also ends in an empty string. Padding rounds the output up to
     * whole 16-byte blocks, so 20 bytes of text become 32 bytes and 44 Base64 characters. NO_WRAP
     * keeps the result on one line.
     */
    public static String encryptAes(String iv, String key, String value) {
        String encrypted = "";
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            byte[] bytesEncrypted = cipher.doFinal(value.getBytes());
            encrypted = Base64.encodeToString(bytesEncrypted, Base64.NO_WRAP);
        } catch (Exception e) {
        }
        return encrypted;
    }

    /**
     * Undoes encryptAes. Malformed Base64, a different key or iv, or bad padding all throw inside
     * the try and lead to an empty string.
     */
    public static String decryptAes(String iv, String key, String encrypted) {
        String decrypted = "";
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] bytes = Base64.decode(encrypted, Base64.NO_WRAP);
            byte[] original = cipher.doFinal(bytes);
            decrypted = new String(original);
        } catch (Exception e) {
        }
        return decrypted;
    }
}
