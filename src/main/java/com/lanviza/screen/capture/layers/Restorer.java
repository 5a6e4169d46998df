package com.lanviza.screen.capture.layers;

/**
 * Undoes one temporary change made to a live view for a capture.
 */
public interface Restorer {
    /**
     * The classes shown capture the state they restore when constructed, so create them before
     * changing the view.
     */
    void restore();
}
