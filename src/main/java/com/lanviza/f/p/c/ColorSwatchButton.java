package com.lanviza.f.p.c;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.Button;

/**
 * a round colour swatch button
 */
public class ColorSwatchButton extends Button {
    // thin border stroke width
    private static final int SMALL_STROKE = 4;
    // thick border stroke width
    private static final int LARGE_STROKE = 8;

    /* Internal variables */
    private final OnSwatchSelectedListener selectionListener;
    private final int fillColor;

    private GradientDrawable background = null;
    private boolean selectable;

    public ColorSwatchButton(Context context,
                             int fillColor,
                             boolean initialSelected,
                             OnSwatchSelectedListener selectionListener) {
        super(context);

        this.selectionListener = selectionListener;
        this.selectable = initialSelected;
        this.fillColor = fillColor;

        // A corner radius of at least half the 500 px size rounds the rectangle into a circle.
        final int dimension = 500;

        // The toggle() below makes selectable the opposite of initialSelected. Below Jelly Bean no
        // background is set and toggle does nothing, so selectable stays as passed in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            background.setCornerRadius(dimension);
            background.setColor(fillColor);
            background.setSize(dimension, dimension);

            background.setStroke(LARGE_STROKE, Color.GREEN);

            this.setBackground(background);
            toggle();
        }
    }

    private boolean isSelectable() {
        return this.selectable;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        // if this isn't pressed we have nothing to do here
        if (!pressed) {
            return;
        }

        // Notifies on every press-down while selectable; releases are ignored.
        if (this.selectable) {
            selectionListener.onSwatchSelected(this, fillColor);
        }
    }

    public void toggle() {
        // toggle the selection on/off, also switching the border stroke
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            if (this.isSelectable()) {
                this.selectable = false;
                background.setStroke(LARGE_STROKE, Color.GREEN);
            } else {
                this.selectable = true;
                background.setStroke(SMALL_STROKE, Color.GREEN);
            }
        }
    }
}
