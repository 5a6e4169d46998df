/*
 * Holds a single shared integer constant, NONE, equal to zero.
 */
package com.lanviza.capture;

public class Constants {
    public static final int NONE = 0;
}
