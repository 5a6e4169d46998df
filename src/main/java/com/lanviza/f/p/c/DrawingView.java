/*
 * A finger-painting layer: touch events build a Path that is rendered into an offscreen ARGB
 * bitmap, and onDraw paints that bitmap plus the path in progress. Nothing is drawn or accepted
 * until allocateBuffer supplies the bitmap and its Canvas. clear wipes the bitmap back to
 * transparent.
 */
package com.lanviza.f.p.c;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * draw with your finger on the screen :-)
 */
public class DrawingView extends View implements View.OnTouchListener {
    /**
     * Only index 1, 15 px, is used, as the stroke width set in the constructor.
     */
    private int[] BRUSH_SIZES = {10, 15, 40};

    private Canvas canvas;
    private Path path = new Path();
    private Paint strokePaint = new Paint();

    private Paint bitmapPaint;
    private Bitmap bitmap;

    public DrawingView(Context context) {
        this(context, null, 0);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setDither(true);
        this.strokePaint.setColor(Color.BLACK);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint.setStrokeWidth(BRUSH_SIZES[1]);

        this.bitmapPaint = new Paint(Paint.DITHER_FLAG);

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        this.setOnTouchListener(this);
    }

    /**
     * Replaces any earlier buffer, discarding the strokes it held.
     */
    void allocateBuffer(int w, int h) {
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    public void clear() {
        if (canvas == null) {
            return;
        }

        // CLEAR mode sets every pixel to fully transparent instead of painting over them, so
        // whatever lies beneath the view shows through.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            // The path is drawn again over the bitmap, which already holds it from the move
            // handler.
            canvas.drawPath(path, strokePaint);
        }
    }

    public boolean onTouch(View view, MotionEvent event) {
        if (canvas == null) {
            // Returning false before a buffer exists leaves the touch unconsumed.
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                // The whole path so far is drawn into the buffer on each move, so the stroke is
                // committed before the finger lifts.
                canvas.drawPath(path, strokePaint);
                break;
            case MotionEvent.ACTION_UP:
                canvas.drawPath(path, strokePaint);
                // Reset after committing, so the next ACTION_DOWN starts a new, separate stroke.
                path.reset();
                break;
            default:
                // Any other action, such as a cancel or an extra finger, is left unconsumed and
                // triggers no redraw.
                return false;
        }

        invalidate();

        return true;
    }

}
