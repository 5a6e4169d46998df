/*
 * Drives the feedback form end to end under Robolectric with native graphics. Strong fake
 * accelerometer samples trigger the shake prompt, and its Yes button leads the host activity to
 * start ProvideFeedbackActivity. The test then finds the form's views by label to fill, draw on,
 * remove or retake the screenshot, and send. What was uploaded is read back from the stub server.
 * The callback set in startWithShake appends every outcome to outcomes, so a test can compare the
 * whole sequence. Each form started through startForm is kept in forms, and closeForms tears it
 * down after the test.
 */
package com.lanviza.feedback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.StubTestBase;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.f.p.c.ColorSwatchButton;
import com.lanviza.f.p.c.DrawingView;
import com.lanviza.session.feedback.ui.FeedbackView;
import com.lanviza.storage.feedback.PendingFeedbackStore;
import com.lanviza.stubs.StubServer;
import com.lanviza.util.BundleStore;
import com.lanviza.util.StringTable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The feedback form as an app's user reaches it: shake, prompt, form, drawing, sending. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackFlowTest extends StubTestBase {
    /**
     * One string per callback, in call order: "sent:" plus the text, "failed:" plus the reason, or
     * "cancelled". Tests compare its toString, for example "[sent:Great app]".
     */
    private final List<String> outcomes = new ArrayList<>();
    /**
     * Host activity whose content is a plain blue view, so a screenshot of it has pixels to
     * capture; prompts and form intents are read from it.
     */
    private Activity appActivity;
    /**
     * Nanosecond timestamp of the last fake sensor sample. It is kept across calls, so each shake
     * continues the same timeline rather than restarting at 0.
     */
    private long sensorClock;
    /**
     * Controllers of every form this test started, in start order; the last one is the form
     * startForm returns.
     */
    private final List<ActivityController<ProvideFeedbackActivity>> forms = new ArrayList<>();

    /**
     * Registers an accelerometer before the session starts, so shake detection has a sensor to
     * listen to. The options string is what the stub server returns for the app token, for example
     * "video,shake,max-shakes-allowed=1".
     */
    private void startWithShake(String options) {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        server.setOptions(APP_TOKEN, options);
        sdk.setFeedbackOptions(new FeedbackOptions.Builder().setCallback(new FeedbackOptions.Callback() {
            public void onFeedbackSent(FeedbackContent f) { outcomes.add("sent:" + f.getText()); }
            public void onFeedbackFailed(int reason, FeedbackContent f) { outcomes.add("failed:" + reason); }
            public void onFeedbackCancelled() { outcomes.add("cancelled"); }
        }).build());
        startSession();
        appActivity = Robolectric.buildActivity(Activity.class).setup().get();
        View content = new View(appActivity);
        content.setBackgroundColor(Color.BLUE);
        appActivity.setContentView(content);
        idle();
    }

    /**
     * Sends eight samples of 20 on the x axis, 50 ms apart, so they span 7 × 50 = 350 ms, past the
     * 250 ms window FeedbackRulesTest requires. All eight are above the strong level of 14 used
     * there. Returns the prompt that follows, or null.
     */
    private AlertDialog shake() {
        // The dialog showing before the shake is remembered so it is not mistaken for the new
        // prompt.
        Dialog before = ShadowAlertDialog.getLatestDialog();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < 8; i++) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {20, 0, 0}).setTimestamp(sensorClock += 50_000_000L).build());
        }
        return shownDialog(before);
    }

    /** The next dialog shown after {@code before}, or null when none comes within 5 s. */
    private AlertDialog shownDialog(Dialog before) {
        return server.await(() -> {
            idle();
            Dialog d = ShadowAlertDialog.getLatestDialog();
            // A dialog counts only if it is different from before, is an AlertDialog and is still
            // showing; otherwise null keeps the wait going.
            return d != before && d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
        }, 5000);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Shakes, answers Yes, and starts the form the prompt asked for. */
    private ProvideFeedbackActivity openForm() {
        click(shake(), DialogInterface.BUTTON_POSITIVE);
        return startForm(appActivity);
    }

    private ProvideFeedbackActivity startForm(Activity from) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a later call sees
        // only newer starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ProvideFeedbackActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the form through create, start and resume before it is stored for teardown.
        forms.add(Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup());
        // Advances the main looper so the form is laid out before its views are searched or
        // checked with isShown.
        layout();
        return forms.get(forms.size() - 1).get();
    }

    /** Ends the forms still open, as the system does when they finish. */
    @After
    public void closeForms() {
        for (ActivityController<ProvideFeedbackActivity> form : forms) {
            // Forms that the activity already finished and destroyed are skipped, so each form is
            // torn down only once.
            if (!form.get().isDestroyed()) form.pause().stop().destroy();
        }
        // Clearing makes a second call, explicit in a test and then from @After, do nothing.
        forms.clear();
    }

    private static void layout() {
        // Runs main-looper tasks due within the next 100 ms, such as layout passes and delayed
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Collects every view of the given type depth-first, root first, in tree order. fill relies on
     * that order: the first EditText is the email field and the second is the message.
     */
    private static <T extends View> List<T> views(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), type, out);
        }
        return out;
    }

    /** The shown view whose text or content description is the label. */
    private static View find(Activity activity, String label) {
        for (View v : views(activity.getWindow().getDecorView(), View.class, new ArrayList<>())) {
            boolean text = v instanceof TextView && label.equals(((TextView) v).getText().toString());
            // A null content description becomes the string "null" and so never equals a real
            // label. Only shown views match, so hidden views with the same label are passed over.
            if ((text || label.contentEquals(String.valueOf(v.getContentDescription()))) && v.isShown()) return v;
        }
        return null;
    }

    private static void tap(Activity activity, String label) {
        View v = find(activity, label);
        // The label is the assertion message, so a failure names the control that was not found.
        assertNotNull(label, v);
        v.performClick();
        idle();
    }

    private static void touch(View view, int action, float at) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event with down time equal to event time, placed at (at, at), so one
        // number sets both coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at, at, 0));
        idle();
    }

    private static void fill(ProvideFeedbackActivity form, String email, String text) {
        List<EditText> fields = views(form.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        // The email field is filled even when it is hidden; appOptionsAndVerifierReachTheForm
        // shows it stays in the tree at index 0.
        fields.get(0).setText(email);
        fields.get(1).setText(text);
    }

    private StubServer.Feedback awaitFeedback() {
        // Returns the first feedback the stub server received, or null so the wait goes on.
        return await(() -> server.feedback().isEmpty() ? null : server.feedback().get(0));
    }

    @Test
    public void shakePromptNoClosesItAndShakeLimitHolds() {
        // With max-shakes-allowed=1 the first shake may prompt but a second must not.
        startWithShake("video,shake,max-shakes-allowed=1");
        AlertDialog prompt = shake();
        assertEquals("Would you like to provide feedback?", shadowOf(prompt).getMessage().toString());
        click(prompt, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prompt.isShowing());
        assertNull(shadowOf(appActivity).getNextStartedActivity());
        // A second shake shows no new dialog, so shownDialog returns null after its 5 s wait.
        assertNull(shake());
    }

    @Test
    public void formVerifiesThenSendsToTheSessionAndThanks() {
        StubServer.Session session = startSessionAndForm();
        ProvideFeedbackActivity form = openForm();
        // A valid email with empty text fails only on the empty-message rule.
        fill(form, "user@example.com", "");
        tap(form, "Send feedback");
        AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Can't send an empty message, please type something.", shadowOf(refused).getMessage().toString());
        // The refusal is dismissed so the later thank-you dialog is the latest one.
        refused.dismiss();
        fill(form, "user@example.com", "Great app");
        tap(form, "Send feedback");
        StubServer.Feedback sent = awaitFeedback();
        assertFalse(sent.anonymous);
        assertEquals(session.token, sent.fields.get("sessionToken"));
        assertEquals("Great app", sent.fields.get("text"));
        assertEquals("user@example.com", sent.fields.get("reporterEmail"));
        // Device data is sent as a JSON object, so it must start with "{".
        assertTrue(sent.fields.get("deviceData").startsWith("{"));
        assertNotNull(BitmapFactory.decodeByteArray(sent.files.get("screenshot"), 0, sent.files.get("screenshot").length));
        // The thank-you dialog can appear only after the upload is answered, so its message is
        // polled for.
        assertNotNull(await(() -> {
            Dialog d = ShadowAlertDialog.getLatestDialog();
            return d instanceof AlertDialog && "Thank you for your feedback".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())) ? d : null;
        }));
        // Exactly one callback, the sent one, carrying the final text.
        assertEquals("[sent:Great app]", outcomes.toString());
    }

    @Test
    public void aBundleWithoutSessionAttributesIsStillSent() {
        startSessionAndForm();
        // Only Yes is tapped here; the form is started later so the bundle can be changed first.
        click(shake(), DialogInterface.BUTTON_POSITIVE);
        // peek leaves the intent queued for startForm; -1 is returned when the extra is absent.
        int id = shadowOf(appActivity).peekNextStartedActivity().getIntExtra(StringTable.EXTRA_BUNDLE_ID, -1);
        // The session attributes are dropped from the stored bundle before the form reads it.
        BundleStore.getInstance().get(id).remove(StringTable.BUNDLE_SESSION_ATTRIBUTES);
        ProvideFeedbackActivity form = startForm(appActivity);
        fill(form, "user@example.com", "No attributes");
        tap(form, "Send feedback");
        StubServer.Feedback sent = awaitFeedback();
        assertEquals("No attributes", sent.fields.get("text"));
        assertNull(sent.fields.get("sessionAttributes"));
    }

    @Test
    public void aBrowserUrlOpensWithTheSessionUrlOnce() {
        startSessionAndForm();
        // With a browser URL set, Yes opens an ACTION_VIEW intent instead of the in-app form.
        sdk.setFeedbackOptions(new FeedbackOptions.Builder().setBrowserUrl("https://feedback.example/form").build());
        click(shake(), DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(appActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The session URL travels as the sessionUrl query parameter of the opened address.
        assertEquals(sdk.getSessionUrl(), view.getData().getQueryParameter("sessionUrl"));
    }

    private StubServer.Session startSessionAndForm() {
        startWithShake("video,shake");
        return server.sessions().get(0);
    }

    @Test
    public void appOptionsAndVerifierReachTheForm() {
        // The verifier is set before the session starts and still decides on sending from the
        // form.
        sdk.setFeedbackVerifier(new FeedbackVerifier() {
            public boolean verifyFeedback(FeedbackContent f) { return f.getText().contains("bug"); }
            public String getVerificationFailedMessage() { return "Name the bug"; }
        });
        startSessionAndForm();
        // The options are set after the session has started and still reach the form opened by the
        // next shake.
        sdk.setFeedbackOptions(new FeedbackOptions.Builder().setDefaultText("Hello").setEmailFieldVisible(false).build());
        ProvideFeedbackActivity form = openForm();
        List<EditText> fields = views(form.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        // The hidden email field stays in the tree at index 0, so the message is at index 1.
        assertFalse(fields.get(0).isShown());
        assertEquals("Hello", fields.get(1).getText().toString());
        // "Hello" does not contain "bug", so the verifier refuses it and its own message is shown.
        tap(form, "Send feedback");
        assertEquals("Name the bug", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // A refused form uploads nothing.
        assertTrue(server.feedback().isEmpty());
    }

    @Test
    public void drawingLandsOnTheSentScreenshot() {
        startSessionAndForm();
        ProvideFeedbackActivity form = openForm();
        // Tapping the thumbnail opens the drawing editor; the extra layout lets its swatches and
        // board be measured.
        tap(form, "Screenshot thumbnail");
        layout();
        // The swatch at index 2 in tree order; the pixel check below expects the strokes it sets
        // to be strongly red.
        ColorSwatchButton swatch = views(form.getWindow().getDecorView(), ColorSwatchButton.class, new ArrayList<>()).get(2);
        // The swatch is chosen with a touch down and up at (1, 1) rather than performClick.
        touch(swatch, MotionEvent.ACTION_DOWN, 1);
        touch(swatch, MotionEvent.ACTION_UP, 1);
        DrawingView board = views(form.getWindow().getDecorView(), DrawingView.class, new ArrayList<>()).get(0);
        // Draws one stroke from (20, 20) to (60, 60) on the first drawing board.
        touch(board, MotionEvent.ACTION_DOWN, 20);
        touch(board, MotionEvent.ACTION_MOVE, 60);
        touch(board, MotionEvent.ACTION_UP, 60);
        tap(form, "Apply");
        fill(form, "user@example.com", "Drawn");
        tap(form, "Send feedback");
        byte[] png = awaitFeedback().files.get("screenshot");
        Bitmap sent = BitmapFactory.decodeByteArray(png, 0, png.length);
        boolean red = false;
        // Stops at the first pixel with red above 200 and green and blue below 60. The blue
        // background cannot match because its blue part is high.
        for (int x = 0; x < sent.getWidth() && !red; x++) {
            for (int y = 0; y < sent.getHeight() && !red; y++) {
                int c = sent.getPixel(x, y);
                red = Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60;
            }
        }
        assertTrue("a red stroke in the upload", red);
    }

    @Test
    public void removedScreenshotIsNotSent() {
        startSessionAndForm();
        ProvideFeedbackActivity form = openForm();
        tap(form, "Remove screenshot");
        fill(form, "user@example.com", "No picture");
        tap(form, "Send feedback");
        StubServer.Feedback sent = awaitFeedback();
        assertNull(sent.files.get("screenshot"));
        // The user's removal is reported as the string "true", so the screenshot's absence can be
        // told apart from a failed capture.
        assertEquals("true", sent.fields.get("screenshotDisabledByUser"));
    }

    @Test
    public void takeScreenshotLeavesTheFormAndComesBackWithTheText() {
        startSessionAndForm();
        ProvideFeedbackActivity form = openForm();
        fill(form, "user@example.com", "Kept text");
        // the button the form shows when it has no screenshot
        views(form.getWindow().getDecorView(), FeedbackView.class, new ArrayList<>()).get(0).takeScreenshot();
        // Taking a new screenshot finishes the form, and the cancelled callback fires.
        assertTrue(form.isFinishing());
        // The finished form is destroyed now, before a new host activity appears.
        closeForms();
        assertEquals("[cancelled]", outcomes.toString());
        // A fresh host activity stands for the app screen the user goes back to, where the
        // take-screenshot control is shown.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        idle();
        tap(next, "Take screenshot");
        // Polls until the new activity has queued the form intent, and only then starts the form
        // from it.
        ProvideFeedbackActivity again = await(() -> shadowOf(next).peekNextStartedActivity() == null ? null : startForm(next));
        List<EditText> fields = views(again.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        // The message typed before leaving comes back in the new form, together with a fresh
        // screenshot.
        assertEquals("Kept text", fields.get(1).getText().toString());
        assertNotNull(find(again, "Screenshot thumbnail"));
    }

    @Test
    public void screenRecordingStartsASessionAndComesBackToTheForm() {
        // Shake is turned on locally through addOption, because the server options here contain
        // only video.
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        server.setOptions(APP_TOKEN, "video");
        sdk.addOption("enableFeedbackForm", "shake", 1f);
        sdk.commitOptions();
        // No session is started before the form opens; the recording is what starts one.
        sdk.start(app, APP_TOKEN, true);
        appActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ProvideFeedbackActivity form = openForm();
        fill(form, "user@example.com", "Recorded");
        tap(form, "Remove screenshot"); // the form offers the recording in its place
        tap(form, "Take a screen recording");
        // Confirms the recording prompt that the tap raised.
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        closeForms();
        // Confirming does not yet create a session on the server.
        assertTrue(server.sessions().isEmpty());
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // Waits until the SDK reports a session URL, then takes the first session the server saw.
        StubServer.Session session = await(() -> sdk.getSessionUrl() == null ? null : server.sessions().get(0));
        tap(next, "Stop recording");
        // Stopping the recording makes the new activity start the form again.
        ProvideFeedbackActivity again = await(() -> shadowOf(next).peekNextStartedActivity() == null ? null : startForm(next));
        assertNotNull(find(again, "Video was recorded and will be attached automatically to this feedback"));
        assertEquals("Recorded", views(again.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(1).getText().toString());
        tap(again, "Send feedback");
        StubServer.Feedback sent = awaitFeedback();
        // The feedback is tied to the session the recording started.
        assertEquals(session.token, sent.fields.get("sessionToken"));
        assertEquals("Recorded", sent.fields.get("text"));
    }

    @Test
    public void unsentFeedbackIsStoredShownAndSentLater() {
        startSessionAndForm();
        // Every feedback upload now fails with HTTP 503.
        server.setHttpError("addUserFeedback", 503);
        ProvideFeedbackActivity form = openForm();
        fill(form, "user@example.com", "Offline");
        tap(form, "Send feedback");
        // Waits for the first callback before checking it.
        await(() -> outcomes.isEmpty() ? null : outcomes);
        // The failure callback reports reason 1 for the failed upload.
        assertEquals("[failed:1]", outcomes.toString());
        // The unsent feedback is kept as one pending entry.
        assertEquals(1, PendingFeedbackStore.entries().size());
        assertEquals("Feedback could not be sent now; it will be sent later", await(ShadowToast::getTextOfLatestToast));
        closeForms();
        // A new host activity receives the next shake, since openForm reads its intent from
        // appActivity.
        appActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ProvideFeedbackActivity next = openForm();
        // The new form shows how many stored feedbacks are still unsent.
        assertNotNull(find(next, "There is 1 unsent feedback"));
        // An error code of 0 lets uploads succeed again.
        server.setHttpError("addUserFeedback", 0);
        // Asks the SDK to send the stored feedback now.
        sdk.resumeFeedback();
        assertEquals("Offline", awaitFeedback().fields.get("text"));
        // The store is emptied once the stored feedback has been sent.
        await(() -> PendingFeedbackStore.entries().isEmpty() ? true : null);
    }
}
