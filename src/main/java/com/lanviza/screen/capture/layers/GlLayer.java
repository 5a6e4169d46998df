package com.lanviza.screen.capture.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLSurfaceView;

/**
 * Stand-in drawn over a GL surface during a capture. GL content cannot be read back into a
 * software canvas from here, so it paints an opaque placeholder over the surface's area.
 */
public class GlLayer extends GLSurfaceView {

    public GlLayer(Context context) {
        super(context);
        // A SurfaceView skips drawing by default; turning that off makes draw() paint the
        // placeholder.
        setWillNotDraw(false);
    }

    /**
     * The source is not used; the placeholder is the same for every surface.
     */
    public GlLayer(Context context, GLSurfaceView source) {
        this(context);
    }

    /**
     * The source gives no pixels to this layer; the placeholder is the same for any source.
     */
    public void setSource(GLSurfaceView source) {
    }

    @Override
    public void draw(Canvas canvas) {
        // Fills the whole canvas, hiding the surface's area.
        canvas.drawColor(Color.DKGRAY);
    }
}
