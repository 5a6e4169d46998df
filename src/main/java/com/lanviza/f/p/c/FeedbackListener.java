/*
 * Callbacks the feedback UI raises for header buttons, the screenshot editor, and capturing
 * screenshots or recordings.
 */
package com.lanviza.f.p.c;

import android.view.View;

public interface FeedbackListener {

    void onCancelClicked(View v);

    void onSendClicked(View v);

    void onScreenshotClicked(View v);

    void onScreenshotEditorClosed();

    void onScreenshotEditApplied();

    void onTakeScreenshotClicked();

    void onScreenshotRemoved();

    void onRecordVideoClicked();

}
