package com.lanviza.util;

/**
 * The session's encryptor, as {@link ByteEncoder} does the work.
 */
public interface Encryptor extends ByteEncoder {
}
