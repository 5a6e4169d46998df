/*
 * Builds the full-screen screenshot editor: a vertical stack of an optional status-bar spacer, the
 * colour palette, and a frame holding the preview image with a transparent DrawingView layered
 * over it. Palette callbacks either recolour or clear the drawing view, or pass apply and close on
 * to the FeedbackListener. The drawing buffer can't be created until the preview image has a real
 * size. A one-shot layout listener therefore allocates it at the image's laid-out pixel size and
 * then resizes the drawing view to match. captureDrawing renders the frame, with image and strokes
 * together, into a new bitmap.
 */
package com.lanviza.f.p.c;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanviza.Config;
import com.lanviza.util.DotResources;

/**
 * a non-scrollable layout containing the drawing canvas, colour palette, etc.
 */
public class DrawingBoardLayout extends LinearLayout {
    /**
     * Set as the frame's content description, so the drawing area can be found by that text.
     */
    public static final String DRAWING_BOARD_TAG = "drawing_board";

    private final ColorPalette palette;
    private final ImageView previewImage;
    private final FrameLayout frame;

    /**
     * Package-private so the palette callbacks and LayoutChangeWatcher can reach the drawing layer
     * through this field.
     */
    DrawingView drawingView;

    public DrawingBoardLayout(Context context,
                              final Bitmap background,
                              final FeedbackListener listener) {
        super(context);

        setOrientation(VERTICAL);

        // On API 21+ add a spacer of the status bar height
        // (matching the header color)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The spacer is only added when the reported height is positive; its colour is the
            // same rgb value FeedbackHeader uses for its background.
            int topInset = DotResources.getStatusBarHeight(context);
            if (topInset > 0) {
                View statusBarSpacer = new View(context);
                statusBarSpacer.setBackgroundColor(Color.rgb(0x69, 0xa8, 0xf1));
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topInset);
                statusBarSpacer.setLayoutParams(params);
                addView(statusBarSpacer);
            }
        }

        // Colour changes only set the stroke paint, so they affect strokes drawn afterwards;
        // strokes already in the buffer keep their colour.
        palette = new ColorPalette(context, new PaletteListener() {
            @Override
            public void onColorChanged(int newColor) {
                drawingView.setStrokeColor(newColor);
            }

            @Override
            public void onCleared() {
                clearDrawing();
            }

            @Override
            public void onApplied() {
                listener.onScreenshotEditApplied();
            }

            @Override
            public void onPaletteClosed() {
                listener.onScreenshotEditorClosed();
            }
        });
        addView(palette);

        frame = new FrameLayout(context);
        frame.setContentDescription(DRAWING_BOARD_TAG);

        previewImage = new ImageView(context);
        previewImage.setImageBitmap(background);

        // don't change image bounds
        previewImage.setAdjustViewBounds(false);

        LayoutParams previewLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        previewLayoutParams.gravity = Gravity.CENTER;
        frame.addView(previewImage, previewLayoutParams);

        setBackgroundColor(Color.GRAY);
        // The board starts hidden, and callers must call show() to display it.
        hide();

        // create the layer the user will draw on top
        drawingView = new DrawingView(context);
        // Added after the image so it is drawn on top of it within the FrameLayout.
        frame.addView(drawingView);

        // add a listener to start passing the actual viewport
        // resolution to the drawing canvas for the allocateBuffer
        previewImage.addOnLayoutChangeListener(new LayoutChangeWatcher(this));

        LayoutParams frameLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        frameLayoutParams.gravity = Gravity.CENTER;
        frameLayoutParams.setMargins(25, 25, 25, 25);

        addView(frame, frameLayoutParams);
    }

    /**
     * Allocation happens at most once: pending starts true and is cleared on the first layout
     * where the image has a non-zero width and height, and later size changes are ignored.
     */
    static class LayoutChangeWatcher implements OnLayoutChangeListener {
        final DrawingBoardLayout layout;
        boolean pending;

        LayoutChangeWatcher(final DrawingBoardLayout layout) {
            this.layout = layout;
            this.pending = true;
        }

        @Override
        public void onLayoutChange(View v, int left, int top,
                                   int right, int bottom,
                                   int oldLeft, int oldTop,
                                   int oldRight, int oldBottom) {
            int w = v.getWidth();
            int h = v.getHeight();

            if (!pending) {
                return;
            }
            // Early layout passes can report a zero size; a 0x0 pass, for example, is skipped and
            // the watcher keeps waiting.
            if (w <= 0 || h <= 0) {
                return;
            }

            // now allocate the drawing buffer to the same res
            pending = false;

            // For example, an image laid out at 1000x1600 px gets a 1000x1600 ARGB buffer, which
            // the posted task then matches with the drawing view's own size.
            layout.drawingView.allocateBuffer(w, h);
            // The resize is posted instead of done here, so the layout params change after the
            // current layout pass rather than inside this callback.
            layout.drawingView.post(new LayoutResizeTask(this, w, h));
        }

        static class LayoutResizeTask implements Runnable {
            final int width;
            final int height;
            final LayoutChangeWatcher watcher;

            LayoutResizeTask(final LayoutChangeWatcher watcher,
                             final int w,
                             final int h) {
                this.watcher = watcher;
                this.width = w;
                this.height = h;
            }

            @Override
            public void run() {
                Log.d(Config.TAG, "run: set new LayoutParams");
                // The drawing view was added without params, so these are the frame's default
                // params; overwriting width and height shrinks it from the whole frame to the
                // image size.
                watcher.layout.drawingView.getLayoutParams().width = this.width;
                watcher.layout.drawingView.getLayoutParams().height = this.height;
                watcher.layout.drawingView.requestLayout();
            }
        }
    }

    public void hide() {
        this.setVisibility(GONE);
    }

    /**
     * The old cache is destroyed first so the rebuilt one reflects the current strokes rather than
     * an earlier capture.
     */
    public Bitmap captureDrawing() {

        /* get the final drawing in a bitmap */
        this.frame.destroyDrawingCache();
        this.frame.buildDrawingCache();

        Bitmap drawing = this.frame.getDrawingCache();

        return Bitmap.createBitmap(drawing);
    }

    public void show() {
        this.setVisibility(VISIBLE);
    }

    /**
     * Clears only the stroke buffer, and the preview image underneath is left untouched.
     */
    public void clearDrawing() {
        drawingView.clear();
    }

    /**
     * Swaps the image under the strokes without reallocating the buffer, which was sized on the
     * first layout only.
     */
    public void setPreviewBitmap(Bitmap bitmap) {
        this.previewImage.setImageBitmap(bitmap);
    }
}
