package com.lanviza.f.p.c;

/**
 * Notified of colour changes, clears, and the Apply and Close buttons.
 */
public interface PaletteListener {
    void onColorChanged(int newColor);

    void onCleared();

    void onApplied();

    void onPaletteClosed();
}
