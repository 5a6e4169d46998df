package com.lanviza.util;

import android.util.Base64;

/**
 * Left in place after a bad public key: data goes out unencrypted, text in the same Base64 form.
 */
public class NoOpEncryptor implements Encryptor {
    @Override
    public byte[] encrypt(byte[] bytes) {
        // Returns the same array, not a copy.
        return bytes;
    }

    @Override
    public String encryptToString(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
