/*
 * Maps each server call to a path under the collector URL and sends it through post(). request()
 * turns the HTTP exchange into a success carrying the body or a failure carrying the error and any
 * body. The runnable it returns is what post() delivers to the caller's Looper.
 */
package com.lanviza.platform.http;

import android.os.Handler;
import android.os.Looper;

import com.lanviza.library.http.RequestParams;
import com.lanviza.library.http.ResponseHandler;
import com.lanviza.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The client of one server base URL. Each call is an asynchronous POST to the base URL plus the
 * call's path. The handler's onStart runs at once; the result and onFinish run on the calling
 * thread's Looper, or on the worker when the caller has none.
 */
public class EndpointClient {
    /**
     * A cached pool makes threads as needed and reuses idle ones, so many calls can be in flight
     * at once.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();

    /**
     * The base URL; saved event batches carry it, so they are resent where they were meant to go.
     */
    public String collector;

    /**
     * A bare host[:port] becomes http://host[:port]/services/.
     */
    public EndpointClient(String baseUrl) {
        if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
            baseUrl = "http://" + baseUrl + "/services/";
        }
        collector = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public void startSession(RequestParams params, ResponseHandler handler) {
        post(collector + "startSession", params, handler);
    }

    public void resumeSession(RequestParams params, ResponseHandler handler) {
        post(collector + "resumeSession", params, handler);
    }

    public void endSession(RequestParams params, ResponseHandler handler) {
        post(collector + "endSession", params, handler);
    }

    public void identify(RequestParams params, ResponseHandler handler) {
        post(collector + "identify", params, handler);
    }

    public void addUserFeedback(RequestParams params, ResponseHandler handler) {
        post(collector + "addUserFeedback", params, handler);
    }

    public void addAnonymousUserFeedback(RequestParams params, ResponseHandler handler) {
        post(collector + "addAnonymousUserFeedback", params, handler);
    }

    public void sendCrashReport(RequestParams params, ResponseHandler handler) {
        post(collector + "crashReport", params, handler);
    }

    public void fetchDistributionStatus(RequestParams params, ResponseHandler handler) {
        post(collector + "distributionStatus", params, handler);
    }

    public void sendEvents(String sdkVersion, String sessionToken, String json, ResponseHandler handler) {
        sendEventsToCollector(sdkVersion, sessionToken, collector, json, handler);
    }

    /**
     * "sendEvents" is joined straight onto collectorUrl, so that URL must end with a slash, as
     * collector does.
     */
    public void sendEventsToCollector(String sdkVersion, String sessionToken, String collectorUrl, String json, ResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("sdkVersion", sdkVersion);
        params.put("sessionToken", sessionToken);
        params.put("data", json);
        post(collectorUrl + "sendEvents", params, handler);
    }

    public void send(Map<String, String> fields, byte[] jpeg, ResponseHandler handler) {
        RequestParams params = new RequestParams(fields);
        params.put("screenshot", jpeg, "image/jpeg");
        post(collector + "screenshot", params, handler);
    }

    public void sendEncrypted(Map<String, String> fields, byte[] encrypted, ResponseHandler handler) {
        RequestParams params = new RequestParams(fields);
        params.put("screenshot", encrypted, "application/octet-stream");
        post(collector + "encryptedScreenshot", params, handler);
    }

    private void post(final String url, final RequestParams params, final ResponseHandler handler) {
        // The Looper is read here on the caller's thread. Read on the worker, it would be the
        // worker's.
        final Looper looper = Looper.myLooper();
        handler.onStart();
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                Runnable result = request(url, params, handler);
                // With no Looper on the caller, the handler's result callbacks and onFinish run on
                // the worker thread.
                if (looper == null) {
                    result.run();
                } else {
                    new Handler(looper).post(result);
                }
            }
        });
    }

    /**
     * Sends the request on this thread and returns what tells the handler its outcome.
     */
    private static Runnable request(String url, RequestParams params, final ResponseHandler handler) {
        String body = null;
        Throwable error;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("POST");
                params.writeTo(connection);
                int code = connection.getResponseCode();
                // Codes below 400 are read from the input stream and the rest from the error
                // stream, which may be null, giving a null body.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                body = in == null ? null : new String(FileUtils.readAll(in), "UTF-8");
                // Any code outside 200 to 299 is a failure, but its body is still passed on.
                // Example: a 302 is read from the input stream, and onFailure gets an IOException
                // "HTTP 302" with that body.
                error = code / 100 == 2 ? null : new IOException("HTTP " + code);
            } finally {
                // disconnect runs whether the exchange finishes or throws.
                connection.disconnect();
            }
        } catch (Throwable t) {
            error = t;
        }
        final String answer = body;
        final Throwable failure = error;
        return new Runnable() {
            @Override
            public void run() {
                try {
                    if (failure == null) {
                        handler.onSuccess(answer);
                    } else {
                        handler.onFailure(failure, answer);
                    }
                } finally {
                    // onFinish runs even when onSuccess or onFailure throws.
                    handler.onFinish();
                }
            }
        };
    }
}
