package com.lanviza.util;

import android.graphics.Rect;
import android.view.View;

/**
 * One ad view found on screen: the view, its ad network and its on-screen bounds.
 */
public class ViewMask {
    private final View view;
    private final String network;
    /**
     * Screen coordinates taken when the ad was found, not updated if the view moves.
     */
    private final Rect rect;

    public ViewMask(View view, String network, Rect rect) {
        this.view = view;
        this.network = network;
        this.rect = rect;
    }

    public View getView() {
        return view;
    }

    public String getNetwork() {
        return network;
    }

    public Rect getRect() {
        return rect;
    }
}
