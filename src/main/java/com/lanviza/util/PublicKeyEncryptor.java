/*
 * Builds an RSA public key once from key text; each encrypt call makes its own cipher with PKCS#1
 * padding.
 */
package com.lanviza.util;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with the app's public key (PEM or bare Base64 X.509), giving Base64 text.
 */
public class PublicKeyEncryptor {
    private final PublicKey key;

    public PublicKeyEncryptor(String publicKey) throws GeneralSecurityException {
        // The BEGIN and END armor lines and all whitespace, line breaks included, are stripped
        // before decoding.
        String body = publicKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        try {
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)));
        } catch (IllegalArgumentException e) {
            // A bad Base64 body surfaces as GeneralSecurityException, as a malformed key does.
            throw new GeneralSecurityException(e);
        }
    }

    public String encrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 padding limits input to the key size in bytes minus 11, e.g. 245 bytes for a
        // 2048-bit key; longer data makes doFinal throw.
        return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    }
}
