/*
 * Fills new byte arrays of the requested length from one SecureRandom kept per instance.
 */
package com.lanviza.util;

import java.security.SecureRandom;

public class RandomBytes {
    private final SecureRandom random = new SecureRandom();

    public byte[] generate(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
