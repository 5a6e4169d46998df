/*
 * Checks three rules without any UI. DefaultFeedbackVerifier reports one message for each mix of
 * email-mandatory option, email and text. ShakeDetector counts shakes from timed samples passed to
 * it directly, with no sensor manager involved. PendingFeedbackStore counts saved entries per app
 * token until they are deleted.
 */
package com.lanviza.feedback;

import static org.junit.Assert.*;

import android.hardware.Sensor;

import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.activities.DefaultFeedbackVerifier;
import com.lanviza.session.feedback.ShakeDetector;
import com.lanviza.storage.feedback.PendingFeedbackStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.HashMap;

/** The rules the form rests on: the default verifier, the shake window and the pending store. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackRulesTest {

    private static String refusal(boolean emailMandatory, String email, String text) {
        // A new verifier is built for each case, so no message carries over from an earlier check.
        DefaultFeedbackVerifier verifier = new DefaultFeedbackVerifier(
                new FeedbackOptions.Builder().setEmailMandatory(emailMandatory).build());
        boolean ok = verifier.verifyFeedback(new FeedbackContent(text, email, 1f));
        // The message must be null exactly when verification passes; the helper returns it either
        // way.
        assertEquals(ok, verifier.getVerificationFailedMessage() == null);
        return verifier.getVerificationFailedMessage();
    }

    @Test
    public void defaultVerifierReportsTheFirstFault() {
        // With the email mandatory, a missing email is reported ahead of the empty text.
        assertEquals(DefaultFeedbackVerifier.EMAIL_REQUIRED_ERROR, refusal(true, "", ""));
        assertEquals(DefaultFeedbackVerifier.INVALID_EMAIL_ERROR, refusal(true, "not-an-email", "text"));
        assertEquals(DefaultFeedbackVerifier.EMPTY_MESSAGE_ERROR, refusal(true, "a@b.io", ""));
        assertNull(refusal(true, "a@b.io", "text"));
        assertNull(refusal(false, "", "text"));
        // With the email optional, an invalid address is not the fault reported; the empty message
        // is.
        assertEquals(DefaultFeedbackVerifier.EMPTY_MESSAGE_ERROR, refusal(false, "not-an-email", ""));
    }

    /**
     * Counts listener calls; JUnit builds a new test instance for each test, so it starts at 0.
     */
    private int shakes;

    private ShakeDetector detector() {
        ShakeDetector detector = new ShakeDetector();
        detector.setListener(() -> shakes++);
        return detector;
    }

    /** Feeds samples 50 ms apart from the start time; strong ones are above the medium threshold. */
    private static void feed(ShakeDetector detector, long startMs, boolean... strong) {
        for (int i = 0; i < strong.length; i++) {
            // 14 counts as accelerating; 9.8 is about resting gravity on one axis, so it does not.
            float x = strong[i] ? 14 : 9.8f;
            // Sensor timestamps are in nanoseconds. For example, sample 3 from a start of 0 is at
            // 150 ms, which is 150,000,000 ns.
            detector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, 0, 0})
                    .setTimestamp((startMs + 50L * i) * 1_000_000L).build());
        }
    }

    @Test
    public void shakeNeedsASpanOf250msWithThreeQuartersAccelerating() {
        ShakeDetector detector = detector();
        feed(detector, 0, true, true, true, true, true);          // 200 ms span only
        assertEquals(0, shakes);
        // A fresh detector for each case, so earlier samples do not count toward the next window.
        detector = detector();
        feed(detector, 0, true, false, true, false, true, false);  // 250 ms, half of them strong
        assertEquals(0, shakes);
        detector = detector();
        feed(detector, 0, true, true, true, false, true, true);    // 250 ms, 5 of 6 strong
        assertEquals(1, shakes);
        feed(detector, 300, true, true, true, true, true);         // a fresh window must span 250 ms again
        assertEquals(1, shakes);
        // The window now runs from 300 to 550 ms, reaching 250 ms with all six samples strong, so
        // a second shake is counted.
        feed(detector, 550, true);
        assertEquals(2, shakes);
    }

    @Test
    public void pendingStoreCountsPerAppTokenUntilDeleted() {
        // Starts from an empty store so entries left by other tests do not change the counts.
        for (PendingFeedbackStore.Entry e : PendingFeedbackStore.entries()) e.delete();
        // Arguments are the fields, optional screenshot bytes (null here) and the app token.
        PendingFeedbackStore.Entry first = PendingFeedbackStore.save(new HashMap<>(), null, "app-a");
        PendingFeedbackStore.save(new HashMap<>(), new byte[] {1}, "app-a");
        PendingFeedbackStore.save(new HashMap<>(), null, "app-b");
        assertEquals(2, PendingFeedbackStore.count("app-a"));
        assertEquals(1, PendingFeedbackStore.count("app-b"));
        // A null token matches no entry.
        assertEquals(0, PendingFeedbackStore.count(null));
        first.delete();
        assertEquals(1, PendingFeedbackStore.count("app-a"));
        // One entry is left for app-a and one for app-b, so entries, which spans all tokens, holds
        // 2.
        assertEquals(2, PendingFeedbackStore.entries().size());
        for (PendingFeedbackStore.Entry e : PendingFeedbackStore.entries()) e.delete();
    }
}
