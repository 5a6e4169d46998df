/*
 * Encrypts byte arrays with AES in CBC mode under one key and IV fixed at construction; encrypt
 * gives raw or Base64 cipher bytes by the flag, encryptToString always gives Base64 text.
 */
package com.lanviza.util;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the session key and IV that go to the server RSA-encrypted.
 */
public class AesEncryptor implements Encryptor {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;
    private final boolean base64;

    /**
     * @param base64 when true, encrypt() returns the Base64 text of the cipher bytes
     */
    public AesEncryptor(byte[] key, byte[] iv, boolean base64) {
        this.key = new SecretKeySpec(key, "AES");
        this.iv = new IvParameterSpec(iv);
        this.base64 = base64;
    }

    @Override
    public byte[] encrypt(byte[] bytes) {
        try {
            // PKCS5 always pads to the next multiple of 16, so 20 input bytes give 32 cipher bytes
            // and 16 also give 32.
            byte[] out = cipher(bytes);
            return base64 ? Base64.encode(out, Base64.NO_WRAP) : out;
        } catch (GeneralSecurityException e) {
            // encrypt declares no checked exception, so a cipher failure is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String encryptToString(byte[] bytes) throws GeneralSecurityException {
        return Base64.encodeToString(cipher(bytes), Base64.NO_WRAP);
    }

    private byte[] cipher(byte[] bytes) throws GeneralSecurityException {
        // A fresh Cipher per call keeps calls from sharing cipher state.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        return cipher.doFinal(bytes);
    }
}
