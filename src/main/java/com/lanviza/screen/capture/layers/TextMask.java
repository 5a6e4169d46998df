package com.lanviza.screen.capture.layers;

import android.content.res.ColorStateList;
import android.widget.TextView;

/**
 * Gives a text view back the text colours it had when this was made.
 */
public class TextMask implements Restorer {
    private final TextView view;
    private final ColorStateList colors;

    public TextMask(TextView view) {
        this.view = view;
        // The colours are captured here, so create this before changing the text colour.
        this.colors = view.getTextColors();
    }

    @Override
    public void restore() {
        view.setTextColor(colors);
    }
}
