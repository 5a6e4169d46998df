package com.lanviza.modules.reports;

import com.lanviza.library.http.RequestParams;
import com.lanviza.library.http.ResponseHandler;
import com.lanviza.platform.http.EndpointClient;
import com.lanviza.storage.feedback.PendingFeedbackStore;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Re-sends the feedback whose upload failed, kept in {@link PendingFeedbackStore}; an entry is
 * deleted once the server accepts it. A call while an earlier run is still sending does nothing.
 */
public class ReportUploader {
    /**
     * Counts the requests of the current run still waiting for onFinish; 0 means idle.
     */
    private static final AtomicInteger inFlight = new AtomicInteger();

    /**
     * @param filesDir unused: pending feedback is kept in memory
     */
    public static void uploadPending(String filesDir, EndpointClient client) {
        List<PendingFeedbackStore.Entry> entries = PendingFeedbackStore.entries();
        // compareAndSet both checks that no run is active and claims the count in one step. Each
        // request's onFinish brings it back toward 0.
        if (client == null || entries.isEmpty() || !inFlight.compareAndSet(0, entries.size())) {
            return;
        }
        for (final PendingFeedbackStore.Entry entry : entries) {
            RequestParams params = new RequestParams(entry.getHeaders());
            if (entry.getScreenshot() != null) {
                params.put("screenshot", entry.getScreenshot(), "application/octet-stream");
            }
            ResponseHandler callback = new ResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    // Deleted only when the server accepts the entry; a failed one stays for the
                    // next call.
                    entry.delete();
                }

                @Override
                public void onFinish() {
                    // onFinish runs after success or failure alike, so every entry releases its
                    // count.
                    inFlight.decrementAndGet();
                }
            };
            // Entries carrying a session token go to the signed-in endpoint; all others go to the
            // anonymous one.
            if (entry.getHeaders().get("sessionToken") != null) {
                client.addUserFeedback(params, callback);
            } else {
                client.addAnonymousUserFeedback(params, callback);
            }
        }
    }
}
