/*
 * Turns bytes into encrypted bytes, or into text that may fail with GeneralSecurityException.
 */
package com.lanviza.util;

import java.security.GeneralSecurityException;

public interface ByteEncoder {
    public byte[] encrypt(byte[] bytes);

    public String encryptToString(byte[] bytes) throws GeneralSecurityException;
}
