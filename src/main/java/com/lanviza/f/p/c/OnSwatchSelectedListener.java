/*
 * Called by a selectable ColorSwatchButton on press, with its fill colour.
 */
package com.lanviza.f.p.c;

public interface OnSwatchSelectedListener {
    void onSwatchSelected(ColorSwatchButton swatch, int color);
}
