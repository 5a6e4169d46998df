package com.lanviza.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers: masking, pixel conversion, decoding and encoding.
 */
public class BitmapMasker {

    /**
     * Paints the area opaque black.
     */
    public static void blackout(Bitmap bitmap, Rect rect) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // Draws straight onto the bitmap, so it must be mutable. The Canvas constructor throws for
        // an immutable one.
        new Canvas(bitmap).drawRect(rect, paint);
    }

    /**
     * True when there is nothing to send: no bitmap, a recycled one or one without pixels.
     */
    public static boolean isBlank(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0;
    }

    /**
     * Turns GL pixels (RGBA bytes, bottom row first) into ARGB ints, top row first; null if the
     * input is missing or too short.
     */
    public static int[] convertPixels(int[] raw, int width, int height) {
        // width * height is also the output size. A longer raw array is read only up to it.
        if (raw == null || raw.length < width * height) {
            return null;
        }
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = raw[y * width + x];
                // Swaps the red and blue bytes, keeps alpha and green, and flips the rows.
                // 0xFF0000FF becomes 0xFFFF0000, and with height 3, row 0 goes to row 2.
                out[(height - 1 - y) * width + x] = (p & 0xff00ff00) | ((p << 16) & 0xff0000) | ((p >> 16) & 0xff);
            }
        }
        return out;
    }

    /**
     * Decodes a Base64 image; null if it does not decode.
     */
    public static Drawable decode(Resources res, String base64) {
        try {
            // Bad Base64 throws IllegalArgumentException. Bytes that are not an image make
            // decodeByteArray return null.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            return bitmap == null ? null : new BitmapDrawable(res, bitmap);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A copy of the drawable rendered at the given size; null for a null drawable.
     */
    public static Drawable toDrawable(Resources res, Drawable drawable, int width, int height) {
        if (drawable == null) {
            return null;
        }
        // createBitmap throws unless width and height are positive.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // This also changes the bounds of the drawable that was passed in.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return new BitmapDrawable(res, bitmap);
    }

    /**
     * The bitmap as PNG bytes; null if it cannot be compressed.
     */
    public static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect.
        if (bitmap == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
            return null;
        }
        return out.toByteArray();
    }
}
