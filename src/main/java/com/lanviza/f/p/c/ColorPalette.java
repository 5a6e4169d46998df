/*
 * Lays out a vertical toolbar, a swatch row over a button row, and turns clicks into
 * PaletteListener calls. Each ColorSwatchButton reports to onSwatchSelected, which moves the
 * selected state from the old swatch to the new one and passes on the colour. The buttons call
 * onCleared, onPaletteClosed and onApplied.
 */
package com.lanviza.f.p.c;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanviza.util.ViewUtils;

/**
 * The drawing board's toolbar: a row of colour swatches over a row of Clear, Close and Apply buttons.
 * Green is left out: it is the colour of the selected swatch's border.
 */
public class ColorPalette extends LinearLayout implements OnSwatchSelectedListener {

    /**
     * Swatches appear left to right in this order.
     */
    private static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.RED, Color.YELLOW, Color.BLUE};

    private final PaletteListener listener;
    private final LinearLayout swatches;
    private final LinearLayout buttons;
    /**
     * The one swatch whose toggle state is on; black at first.
     */
    private ColorSwatchButton selectedSwatch;

    public ColorPalette(Context context, final PaletteListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(VERTICAL);
        swatches = new LinearLayout(context);
        buttons = new LinearLayout(context);
        addView(swatches);
        addView(buttons);

        // Swatches are 32 dp squares with 4 dp on every side.
        int size = (int) ViewUtils.dpToPx(context, 32);
        int margin = (int) ViewUtils.dpToPx(context, 4);
        for (int color : COLORS) {
            // Black is DrawingView's starting colour, so it starts selected.
            ColorSwatchButton swatch = new ColorSwatchButton(context, color, color == Color.BLACK, this);
            if (color == Color.BLACK) {
                selectedSwatch = swatch;
            }
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            // Both rows keep LinearLayout's default horizontal orientation.
            swatches.addView(swatch, params);
        }

        // The buttons appear left to right in the order they are added.
        addButton(context, "Clear", new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCleared();
            }
        });
        addButton(context, "Close", new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPaletteClosed();
            }
        });
        addButton(context, "Apply", new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onApplied();
            }
        });
    }

    private void addButton(Context context, String label, OnClickListener onClick) {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(onClick);
        buttons.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onSwatchSelected(ColorSwatchButton swatch, int color) {
        // Turning the old swatch off before the new one on leaves one selected; choosing the
        // selected swatch again toggles it twice, so it stays on, and the colour is still
        // reported.
        selectedSwatch.toggle();
        swatch.toggle();
        selectedSwatch = swatch;
        listener.onColorChanged(color);
    }
}
