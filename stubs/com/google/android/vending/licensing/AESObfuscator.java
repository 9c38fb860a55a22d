/*
 * Stand-in for Google Play's licensing client: obfuscates stored licence data with AES, keyed
 * from the salt, the package name and the device id, so it can't be read or moved to another
 * app or device.
 */
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator {
    private final SecretKeySpec secret;
    private final IvParameterSpec iv;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] key = factory.generateSecret(new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256)).getEncoded();
            secret = new SecretKeySpec(key, "AES");
            iv = new IvParameterSpec(Arrays.copyOf(salt, 16));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES is not available", e);
        }
    }

    /**
     * The value, bound to the key it is stored under, encrypted and in Base64.
     */
    public String obfuscate(String original, String key) {
        try {
            // A null original is stored as the text "null" here; the library returns null.
            byte[] plain = (key + '\0' + original).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES is not available", e);
        }
    }

    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        try {
            String plain = new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), StandardCharsets.UTF_8);
            if (!plain.startsWith(key + '\0')) {
                throw new ValidationException("Value is not stored under " + key);
            }
            return plain.substring(key.length() + 1);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ValidationException("Value does not decode for this app and device: " + e.getMessage());
        }
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, secret, iv);
        return cipher;
    }
}
