package com.lanviza.f.p.c;

import android.view.View;

/**
 * Receives the pressed swatch view and its fill colour.
 */
public interface OnSwatchSelectedListener {
    void onSwatchSelected(View swatch, int color);
}
