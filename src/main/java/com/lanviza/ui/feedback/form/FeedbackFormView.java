package com.lanviza.ui.feedback.form;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lanviza.FeedbackOptions;
import com.lanviza.f.p.c.DrawingBoardLayout;
import com.lanviza.f.p.c.FeedbackListener;
import com.lanviza.localization.Translations;
import com.lanviza.session.feedback.ui.FeedbackView;

/**
 * The feedback activity's content: the form, and the drawing board that edits its screenshot.
 * One of the two is shown at a time.
 */
public class FeedbackFormView extends FrameLayout {

    private final FeedbackView form;
    private final DrawingBoardLayout board;
    private Bitmap screenshot;
    /**
     * True only after the user removed the screenshot. A null screenshot given to the constructor
     * leaves it false.
     */
    private boolean screenshotDisabled = false;

    public FeedbackFormView(Activity activity, Translations strings, FeedbackOptions options, String email,
                            String text, Bitmap screenshot, int pendingCount, Boolean videoEnabled,
                            boolean noScreenshot, boolean noSessionToken, FeedbackListener listener) {
        super(activity);
        this.screenshot = screenshot;
        // A screenshot can be taken when there is none; a recording can be made when it is enabled
        // and no session (which records the video itself) is used.
        form = new FeedbackView(activity, strings, email, text, options, screenshot, pendingCount,
                noScreenshot, Boolean.TRUE.equals(videoEnabled) && noSessionToken, listener);
        // Added after the form, so the board is drawn over it while shown. The editor methods keep
        // just one of the two visible.
        board = new DrawingBoardLayout(activity, screenshot, listener);
        addView(form);
        addView(board);
    }

    public EditText getTextField() {
        return form.getMessageField();
    }

    public EditText getEmailField() {
        return form.getEmailField();
    }

    public Bitmap getScreenshot() {
        return screenshot;
    }

    /**
     * Null means the user removed the screenshot.
     */
    public void setScreenshot(Bitmap screenshot) {
        this.screenshot = screenshot;
        // A later non-null screenshot turns the flag off again.
        screenshotDisabled = screenshot == null;
    }

    public boolean isScreenshotDisabled() {
        return screenshotDisabled;
    }

    /**
     * Lets the user send again after the form was refused.
     */
    public void onVerificationFailed() {
        form.enableSend();
    }

    public boolean isScreenshotEditorOpen() {
        return board.getVisibility() == VISIBLE;
    }

    public void openScreenshotEditor() {
        // The board previews the current screenshot, which may be an earlier edit rather than the
        // one passed to the constructor.
        board.setPreviewBitmap(screenshot);
        form.hide();
        board.show();
    }

    public void closeScreenshotEditor() {
        board.hide();
        // A cancelled drawing is lost, and the next edit starts from the saved screenshot.
        board.clearDrawing();
        form.show();
    }

    /**
     * The drawn image replaces the screenshot and its thumbnail.
     */
    public void applyScreenshotEdit() {
        // The drawing is captured before closeScreenshotEditor clears it; the other order would
        // save a blank board.
        screenshot = board.captureDrawing();
        form.setThumbnail(screenshot);
        closeScreenshotEditor();
    }
}
