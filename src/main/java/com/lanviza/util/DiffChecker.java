package com.lanviza.util;

import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * Tells whether a frame differs from a reference frame. Only the size and a hash of the
 * reference's pixels are kept, not the bitmap.
 */
public class DiffChecker {
    private final int width;
    private final int height;
    private final long hash;

    public DiffChecker(Bitmap reference) {
        this.width = reference.getWidth();
        this.height = reference.getHeight();
        this.hash = hash(reference);
    }

    public boolean hasChanged(Bitmap bitmap) {
        // Size is compared first, so a bitmap of another size is never hashed.
        return bitmap.getWidth() != width || bitmap.getHeight() != height || hash(bitmap) != hash;
    }

    private static long hash(Bitmap bitmap) {
        int[] row = new int[bitmap.getWidth()];
        long hash = 1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            // Reads one row at a time, so the buffer is only one row wide.
            bitmap.getPixels(row, 0, row.length, 0, y, row.length, 1);
            // Equal hashes are taken as equal pixels. Two different frames with the same hash
            // count as unchanged.
            hash = 31 * hash + Arrays.hashCode(row);
        }
        return hash;
    }
}
