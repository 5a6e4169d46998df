package com.lanviza.screen.capture.layers;

import android.view.View;

/**
 * Gives a view back the alpha it had when this was made.
 */
public class ViewHider implements Restorer {
    private final View view;
    private final float alpha;

    public ViewHider(View view) {
        this.view = view;
        // The alpha is captured here, so create this before hiding the view.
        this.alpha = view.getAlpha();
    }

    @Override
    public void restore() {
        view.setAlpha(alpha);
    }
}
