package com.lanviza.screen.capture.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.TextureView;
import android.view.View;

/**
 * Stand-in that draws a texture view's current image, which a software canvas does not get from
 * the texture view itself.
 */
public class TextureLayer extends View {
    private TextureView source;

    public TextureLayer(Context context) {
        super(context);
    }

    public void setSource(TextureView source) {
        this.source = source;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // getBitmap() makes a new bitmap on each draw and returns null while the texture is not
        // available; nothing is drawn then.
        Bitmap image = source == null ? null : source.getBitmap();
        if (image != null) {
            // The image is scaled to this layer's size, so the layer must match the source's
            // bounds.
            canvas.drawBitmap(image, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
