package com.lanviza.screen.capture.layers;

import android.view.View;
import android.view.ViewGroup;

/**
 * Removes a stand-in view that was added to the tree for the capture.
 */
public class RestoreLayer implements Restorer {
    private final View stub;

    public RestoreLayer(View stub) {
        this.stub = stub;
    }

    @Override
    public void restore() {
        // Does nothing once the stub is detached, so a second restore is harmless.
        if (stub.getParent() instanceof ViewGroup) {
            ((ViewGroup) stub.getParent()).removeView(stub);
        }
    }
}
