/*
 * Declares the SDK's public surface: session lifecycle, user identity and attributes, logs,
 * network and crash records, view hiding, feedback, option editing and distribution status.
 * ExampleApp calls setEndpoint, then start with its token, then sets the user, an attribute and
 * the screen name, and hides its card field; on destroy it calls stop.
 */
package com.lanviza;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;

import java.io.File;
import java.net.URI;
import java.util.Map;

/**
 * The LanviZa public API. {@link com.lanviza.session.SessionController2} implements it; an app
 * creates one instance per process and calls start with its app token.
 */
public interface LanviZaApi {
    /**
     * ExampleApp calls this before start, passing the endpoint it received in its intent.
     */
    void setEndpoint(String endpoint);

    void start(Context context, String token);

    void start(Context context, String token, Map<String, String> additionalOptions);

    /** Prepares the feedback form for the token without opening a session. */
    void start(Context context, String token, boolean enableRecording);

    void init(Context context, String token);

    /** Installs crash reporting only. */
    void attach(Context context, String token);

    void pause();

    void resume();

    void stop();

    void flush();

    String getSessionUrl();

    void addSessionListener(SessionStateListener listener);

    boolean hasCrashed(Context context);

    void setScreenName(String screenName);

    void setUserId(String userId);

    boolean setAttribute(String name, String value);

    void setCorrelationId(String id, Map<String, Object> attributes);

    void setUserIdentifier(String userIdentifier);

    void setUserName(String userName);

    void logEntry(String tag, String message);

    void setLogEventFilter(LogEventFilter eventFilter);

    void recordException(Throwable throwable);

    void addLogLine(String line);

    void addFile(File file);

    /**
     * Times are epoch milliseconds and sizes are byte counts; ExampleApp passes code 500, a start
     * of now minus 120 and an end of now (a 120 ms call), 256 bytes sent and 64 received.
     */
    void recordNetworkEvent(URI url, String operation, int code, long startTimeInMillis, long endTimeInMillis, long sizeSent, long sizeReceived, String error);

    void setLocation(Location loc);

    void addAudioSample(AudioSample sample);

    void hideTag(String tagName);

    void hideView(View view);

    void hideId(Integer id);

    void submitBitmap(Bitmap bitmap);

    void setPendingTask(Runnable task);

    void setPublicKey(String publicKey);

    void didCrash(String message, String stackTrace);

    void submitFeedback(String text);

    void startAndSubmitFeedback(Context context, String token, String feedback);

    void suspendFeedback();

    void setFeedbackOptions(FeedbackOptions options);

    void setFeedbackVerifier(FeedbackVerifier verifier);

    void addOption(String name);

    void addOption(String name, String value, float probability);

    void removeOption(String name);

    void deleteOption(String name);

    void clearOptions();

    void clearAllOptions();

    void resetOptions();

    void commitOptions();

    void refreshOptions();

    void setOptionRatio(float ratio);

    /**
     * The result arrives through the listener, not as a return value.
     */
    void fetchDistributionStatus(Context context, String testerCode, DistributionStatusListener listener);
}
