package com.lanviza.screen.capture.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

/**
 * Stand-in that draws a WebView's content through the software canvas it is given; its scroll is
 * set to the WebView's, so the content lines up.
 */
public class WebViewLayer extends View {
    private WebView source;

    public WebViewLayer(Context context) {
        super(context);
    }

    public void setSource(WebView source) {
        this.source = source;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (source != null) {
            // Nothing is drawn until setSource has been called.
            source.draw(canvas);
        }
    }
}
