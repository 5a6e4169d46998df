package com.lanviza.f.p.c;

/**
 * Notified of colour changes, clears, and the palette opening or closing.
 */
public interface PaletteListener {
    void onColorChanged(int newColor);

    void onCleared();

    void onPaletteOpened();

    void onPaletteClosed();
}
