/*
 * Builds the coloured title bar of the feedback form: a close icon on the left, a bold localised
 * title to its right, and a send icon aligned to the right edge. Both icons are decoded from
 * embedded image strings, and each button forwards its click to the FeedbackListener. The send
 * button guards against repeat taps: a click dims and disables it before notifying the listener,
 * and it stays disabled until enableSend is called. The remaining public methods simply forward
 * further actions to the same listener.
 */
package com.lanviza.f.p.c;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanviza.localization.Translations;
import com.lanviza.util.BitmapMasker;
import com.lanviza.util.Localizer;
import com.lanviza.util.StringTable;
import com.lanviza.util.ViewUtils;

/**
 * A custom banner header (RelativeLayout) for the feedback form.
 * Hosts a back (close) button on the left, the title text next to it, and the
 * send button on the right.
 */
public class FeedbackHeader extends RelativeLayout {

    /* base64-encoded images */
    private static final String CLOSE_ICON_DATA = "iVBORw0KGgoAAAANSUhEUgAAAJAAAACQBAMAAAAVaP+LAAAAKlBMVEUAAAD///////////////////////////////////////////////////+Gu8ovAAAADnRSTlMAKKsMGK/n/8PXz8s88xyWDIwAAAGISURBVHgB7dUBRgZhFEbhOwQIgUEAbaAlDISWERgAom4DYLYwtIQ2EK0iAG0nBAe533Dgxz0reOD1RndpdV3XdV033cWghyXONL/dR9nV+3EKtOYeZY+5nSHNmf+SAMo8ToEy9xqUFQkgkhBAJQkgkBBAJQkgkhBAY9JH/rXXoMyXoaggATQUTWtBAmhbQpEIUiSCDIkgRSLIkAhSJIIMiSBFIsiQCFIkggyJIEUiyJAIUiSCDIkgRSLIkAgSJAMiSYFIciCSFIgkBwLJgUByIJAECCQBAkmCQHIgkCQIJA0CyYMw+9xDhNnzUARIkAAyJIAcCSBFAsiRAPIkgLbVkAA6ZkMCaJkUidehSLwOQyJIkQgyJIIUiSBDIkiRCDIkghSJIEMiSJEIMiSCFIkgQyJIkQgyJIIUiSBDIkiRCDIkghSJIEX6AqgkPUfdN0Al6Snqrn8AKkivNzEiAVSQACpIACGQACpIACGSACpJACGQACpJACGSAKpInzHolqCu67qu67qL6Bdr9VzexWPdYwAAAABJRU5ErkJggg==";
    private static final String SEND_ICON_DATA = "iVBORw0KGgoAAAANSUhEUgAAAJAAAACQCAYAAADnRuK4AAACBUlEQVR4Ae3cAYaQARRF4R8hhNACwqAFtIMQAoSWMAgBWkIIIYSWEEIILSGEEEJLGAQIJ0CISjdjTN+3huce4B0AAAAAAAAAAAAA5696W9074G/0w+fqUXX9gD/Vz75Wz6tbx+9AvzblDQe05A0HNOQNByRvv0ULeaOFvNFC3mghb7SQN1rIGy3kjRbyRgt5o3Mw5O3agQManFXPqpMDBzR6U909cECjT9XDC5I3WsgbLeSNFvJGC3mjhbzRQt5oIW+0kDdiyRux5I1Y8kYseSOWvBFL3gh5W4S8LULeFiFvi5C3RcjbIuRtEfK2qE6qO9Vp9aR6Vb2vzmIkb9er29X96nH1onpXfQ55s17yZr3kbWS95A3rJW/WS96sl7xhveTNep1r3rBe8ma95I3qRnW7elA9rl5W76ovXQzfqtfVneP8UV2pTqq71Wn1tHpVfbjgGTurnlY3D/6jFdl9rE6rqweXf0VkyorIlBWRKStyWcmUFZEpKyJTVkSmrIhMWREuQaZaIFMhU4uQqUXI1CJkahEytQiZWoRMLUKmFrFkilgyRSyZIpZMEUumaCFTyNQEmZogUxNkaoJMTZCpCTI1QaYmyNQEmZrgWfYE/4wn+Kg+QaYmyNQEmZogUxNkaoJMTZCpCTI1YcoUTJmCKVMwZQqmTIFMAQAAAAAAAAAAAPBvfQf7ctRUs3TVqwAAAABJRU5ErkJggg==";

    /**
     * Passed to setTextSize, which takes scaled pixels by default.
     */
    private static final float TITLE_TEXT_SIZE = 22; // 22sp

    /**
     * Guards the send click; disableSend clears it and enableSend sets it again.
     */
    private boolean sendEnabled = true;
    private final ImageView sendButton;
    private final FeedbackListener listener;

    public FeedbackHeader(Activity activity, Translations translator, final FeedbackListener listener) {
        super(activity);
        this.listener = listener;

        // 30 dp converted to pixels, for example 60 px at a display density of 2.0, used as both
        // the width and height of the two icon buttons.
        int buttonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                getResources().getDisplayMetrics());

        setBackgroundColor(Color.rgb(0x69, 0xa8, 0xf1));

        // back button
        ImageView backButton = new ImageView(activity);

        backButton.setContentDescription(Localizer.localize(activity,
                StringTable.CLOSE_CONTENT_DESCRIPTION, translator.translate("Close feedback form")));
        // The title is placed with RIGHT_OF this id, so the back button needs one before the title
        // is added.
        backButton.setId(ViewUtils.generateViewId());
        backButton.setImageDrawable(BitmapMasker.decode(getResources(), CLOSE_ICON_DATA));
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelClicked(v);
            }
        });

        LayoutParams backParams = new LayoutParams(
                buttonSize, buttonSize);

        // These margins are raw pixels, not dp.
        backParams.setMargins(25, 25, 25, 25);
        backParams.addRule(CENTER_VERTICAL);

        addView(backButton, backParams);

        // header title text view
        TextView headerTextView = new TextView(activity);
        headerTextView.setTextSize(TITLE_TEXT_SIZE);

        SpannableString title = new SpannableString(Localizer.localize(activity,
                StringTable.FEEDBACK_TITLE, translator.translate("Feedback")));
        // Spanning the full length makes the whole title bold.
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);

        headerTextView.setText(title);
        headerTextView.setTextColor(Color.WHITE);
        // 15 dp of left padding separates the title text from the back button.
        headerTextView.setPadding((int) ViewUtils.dpToPx(activity, 15), 0, 0, 0);

        LayoutParams headerTextParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        headerTextParams.addRule(CENTER_VERTICAL);
        headerTextParams.addRule(RIGHT_OF, backButton.getId());
        headerTextParams.setMargins(0, //left top
                (int) ViewUtils.dpToPx(activity, 5),
                25,
                25);

        addView(headerTextView, headerTextParams);

        // submit button
        sendButton = new ImageView(activity);

        sendButton.setContentDescription(Localizer.localize(activity,
                StringTable.SEND_CONTENT_DESCRIPTION, translator.translate("Send feedback")));

        sendButton.setImageDrawable(BitmapMasker.decode(getResources(), SEND_ICON_DATA));
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks while disabled are dropped, so a double tap sends only once until
                // enableSend re-arms the button.
                if (sendEnabled) {
                    // Disabled before the listener runs, so a repeat tap during or after the send
                    // is ignored.
                    disableSend();
                    listener.onSendClicked(v);
                }
            }
        });

        // Sets the starting full opacity, matching the sendEnabled default of true.
        enableSend();

        LayoutParams sendParams = new LayoutParams(
                buttonSize, buttonSize);
        sendParams.addRule(CENTER_VERTICAL);
        sendParams.addRule(ALIGN_PARENT_RIGHT);
        sendParams.setMargins(25, 25, 25, 25);

        addView(sendButton, sendParams);

        // The height is the icon size plus its 25 px top and bottom margins, for example 60 + 50 =
        // 110 px at density 2.0.
        this.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                buttonSize + 50));
    }

    private void disableSend() {
        sendEnabled = false;
        // Faded to 10% opacity to show the button is inactive.
        sendButton.setAlpha(0.1f);
    }

    public void enableSend() {
        sendEnabled = true;
        sendButton.setAlpha(1.0f);
    }

    /**
     * takeScreenshot, takeRecording and editScreenshot only forward to the listener and keep no
     * state of their own.
     */
    public void takeScreenshot() {
        listener.onTakeScreenshotClicked();
    }

    public void takeRecording() {
        listener.onRecordVideoClicked();
    }

    public void editScreenshot(View v) {
        listener.onScreenshotClicked(v);
    }
}
