package com.lanviza.screen.capture.layers;

import android.view.SurfaceView;

/**
 * Turns drawing off again on a surface whose drawing was turned on for the capture.
 */
public class SurfaceLayer implements Restorer {
    private final SurfaceView surface;

    public SurfaceLayer(SurfaceView surface) {
        this.surface = surface;
    }

    @Override
    public void restore() {
        // Sets drawing off whatever it was before the capture, so use this only for surfaces that
        // had it off.
        surface.setWillNotDraw(true);
    }
}
