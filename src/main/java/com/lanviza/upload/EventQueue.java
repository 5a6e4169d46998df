/*
 * Buffers timestamped events in memory and sends them in batches of up to 64 from a background
 * thread, falling back to files on disk when sending is not possible. addEvent fills the shared
 * queue, start() builds an EventUploader bound to a session, and startUploader() launches it. Its
 * loop either sends saved files and batches or, in offline mode or when Wi-Fi is required but
 * absent, writes batches to disk. Batches made before a session are saved under the anonymous id
 * and renamed once a session starts. The sending flag holds the loop idle while a request is out,
 * and retryDelayMs paces it, doubling on failure.
 */
package com.lanviza.upload;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.settings.Settings;
import com.lanviza.events.BackgroundEvent;
import com.lanviza.library.http.ResponseHandler;
import com.lanviza.platform.http.EndpointClient;
import com.lanviza.platform.http.NetworkState;
import com.lanviza.session.SessionController;
import com.lanviza.util.EventSink;
import com.lanviza.util.FileUtils;
import com.lanviza.util.IntervalTracker;
import com.lanviza.util.PrefixFilter;
import com.lanviza.util.StringTable;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventQueue implements EventSink {
    /**
     * Events beyond 4096 are dropped by addEvent. The retry delay goes 1000, 2000, 4000, 8000, and
     * then 16000 is capped to 15000.
     */
    private static final int maxQueueSize = 4 * 1024;
    private static final int batchSize = 64;
    private static final String eventsKey = "events";
    private static final String collectorKey = "collector";
    private static final int initialRetryMs = 1 * 1000;
    private static final int maxRetryMs = 15 * 1000;

    /**
     * The uploader holds this same Vector. stop() swaps in a new one, so a stopping thread keeps
     * draining the old queue while a new uploader gets a fresh one.
     */
    protected Vector<BackgroundEvent> pendingEvents = new Vector<BackgroundEvent>();
    private final Object queueLock = new Object();
    private EventUploader uploader;
    private Settings settings;
    private EndpointClient httpClient;
    /**
     * Paths of saved batches, sent in list order; every access holds queueLock.
     */
    private List<String> savedFiles = new Vector<String>();
    private String directory;
    /**
     * Kept in memory only; saveToDisk skips numbers already used by files on disk.
     */
    private int fileCounter = 0;
    private IntervalTracker timeSync = new IntervalTracker();
    /**
     * Volatile because the uploader loop reads it while response callbacks clear it.
     */
    private volatile boolean sending = false;
    private int retryDelayMs = initialRetryMs;
    /**
     * Used only to log once when sending moves from saved files back to live batches.
     */
    private boolean sendingPersisted = false;
    private boolean offlineMode = false;

    /**
     * Does nothing until the current uploader has a session.
     */
    private void pushSessionToken() {
        if (null != uploader.session) {
            uploader.renameSavedFiles(uploader.session.getSessionToken());
        }
    }

    private static JSONArray toJsonArray(List<BackgroundEvent> batch) {
        JSONArray array = new JSONArray();
        for (BackgroundEvent event : batch) {
            array.put(event.toMap());
        }
        return array;
    }

    /**
     * Writes under the path set by setDirectory; nothing is written until it is set. Names look like
     * "<dir>/lanviza-events.<token>.000007", with the counter padded to six digits; a number that a
     * file on disk already has, such as one left by an earlier run, is skipped.
     */
    private void saveToDisk(String token, String text) {
        if (null == directory) {
            Log.v(Config.TAG, "Cannot save events to disk, path is not defined");
            return;
        }

        String fileName;
        do {
            ++fileCounter;
            fileName = directory + "/" + "lanviza-events" + "." + token + "." + String.format("%06d", fileCounter);
        } while (new File(fileName).exists());
        Log.v(Config.TAG, "Writing " + text.length() + " bytes to disk at " + StringTable.firstLine(fileName));

        try {
            FileUtils.writeFile(fileName, text.getBytes("UTF-8"));
            Log.v(Config.TAG, "Saved to disk " + text.getBytes().length + " bytes");

            synchronized (queueLock) {
                this.savedFiles.add(fileName);
            }
        } catch (Exception e) {
            Log.e(Config.TAG, "Could not save persistent data for token " + StringTable.firstLine(token), e);
        }
    }

    /**
     * Appends in the order listFiles returns, which File does not guarantee to be sorted. It is
     * called when the uploader thread starts.
     */
    private void loadSavedFiles() {
        if (null == directory) {
            return;
        }

        File[] files = new File(directory).listFiles(new PrefixFilter("lanviza-events"));
        if (null == files) {
            return;
        }

        synchronized (queueLock) {
            for (File f : files) {
                savedFiles.add(f.getAbsolutePath());
            }
        }
    }

    /**
     * Same naming scheme as saveToDisk: "/dir/lanviza-events.abc.000007" gives "abc".
     */
    private static String parseToken(String name) {
        String prefix = "/lanviza-events.";
        int start = name.lastIndexOf(prefix);
        if (start >= 0) {
            start = start + prefix.length();
            int end = name.indexOf('.', start);
            if (end > 0) {
                return name.substring(start, end);
            }
        }
        Log.e(Config.TAG, "Could not parse token from " + name);
        return null;
    }

    /**
     * Returns null when the text is not a JSON object or has no "collector" key, since getString
     * throws in both cases.
     */
    private static String parseCollector(String text) {
        try {
            JSONObject json = new JSONObject(text);
            return json.getString(collectorKey);
        } catch (JSONException e) {
            // ignore
        }
        return null;
    }

    /**
     * Only sets a flag; the batches are taken on the uploader thread.
     */
    public void flush() {
        if (null != uploader) {
            uploader.requestFlush();
        }
    }

    public void startUploader() {
        if (null != uploader) {
            uploader.start();
        }
    }

    /**
     * Pausing first makes addEvent drop new events during shutdown. The flush request makes the
     * old thread send out what is left before its loop ends. With no uploader, only the pause and
     * flush attempts run.
     */
    @Override
    public synchronized void stop() {
        // flush any data waiting to be sent over the network
        setPaused(true);
        flush();

        if (null != uploader) {
            uploader.requestStop();
            uploader = null;

            pendingEvents = new Vector<BackgroundEvent>();
        }
    }

    /**
     * Writes the queue to disk on the caller's thread instead of waiting for the loop: 150 queued
     * events become files of 64, 64 and 22 events. The pause keeps new events out meanwhile.
     */
    public void forceFlush() {
        setPaused(true);

        if (null != uploader) {
            uploader.requestFlush();
            uploader.drainToDisk();
        }
    }

    /**
     * From now on the loop saves batches to disk instead of sending them, and the flush request
     * makes it save everything in memory.
     */
    public void enableOfflineMode() {
        Log.v(Config.TAG, "Enabling offline-mode for this session");
        offlineMode = true;
        flush();
    }

    public void start(SessionController session) {
        // A start after offline mode replaces the uploader that saved the anonymous batches. That
        // thread then ends, as it shares the live queue; one that stop() left draining goes on.
        offlineMode = false;
        // The thread is not started here; startUploader() must be called afterwards.
        uploader = new EventUploader(session, pendingEvents);

        // Renames files saved under the anonymous id to this session's token, so sendNext stops
        // skipping them.
        pushSessionToken();

        timeSync.reset();
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public void setClient(EndpointClient client) {
        this.httpClient = client;
    }

    /**
     * Without an uploader this has no effect, and isPaused then reports false.
     */
    public void setPaused(boolean paused) {
        if (null != uploader) {
            uploader.paused = paused;
        }
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public boolean isPaused() {
        return null != uploader ? uploader.paused : false;
    }

    public synchronized void addEvent(BackgroundEvent event) {
        if (isPaused()) {
            return;
        }

        // define event time
        if (null != uploader && null != uploader.session && event.getTimestamp() == BackgroundEvent.UNSET_TIMESTAMP) {
            // this event has no time, adjust
            double ts = timeSync.nextInterval(System.currentTimeMillis(), uploader.session.getStartTime());
            event.setTimestamp(ts);
        }

        synchronized (queueLock) {
            // A full queue drops the event without notice.
            if (pendingEvents.size() < maxQueueSize) {
                pendingEvents.add(event);
            }
        }
    }

    public List<BackgroundEvent> getEvents() {
        // This is a live read-only view of the current Vector; after stop() it still shows the old
        // one.
        return Collections.unmodifiableList(pendingEvents);
    }

    @Override
    public String toString() {
        String str = "EventQueue " + super.toString() + " (size of pending events=" + pendingEvents.size() + ")\n";
        synchronized (queueLock) {
            for (BackgroundEvent event : pendingEvents) {
                str += event.toString() + "\n";
            }
            str += " (size = " + pendingEvents.size() + ")";
        }
        return str;
    }

    /**
     * Meta events carry the given type under "type", with one extra field in recordField.
     */
    public void recordType(int type) {
        HashMap<String, Object> data = new HashMap<String, Object>(1);
        data.put("type", type);
        addEvent(new BackgroundEvent(BackgroundEvent.EVENT_TYPE_META, data));
    }

    public void recordField(int type, String field, Object value) {
        HashMap<String, Object> data = new HashMap<String, Object>(2);
        data.put("type", type);
        data.put(field, value);
        addEvent(new BackgroundEvent(BackgroundEvent.EVENT_TYPE_META, data));
    }


    private class PersistentSendCallback extends ResponseHandler {
        private String filePath;

        private PersistentSendCallback(String filePath) {
            this.filePath = filePath;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            Log.v(Config.TAG, "Successfully sent " + filePath + " over the wire");
            // On success the file is deleted and the delay resets; on failure the path goes back
            // to the head, so the same file is retried first after a doubled delay.
            new File(filePath).delete();
            retryDelayMs = initialRetryMs;
        }

        @Override
        public void onFailure(Throwable e, String response) {
            Log.v(Config.TAG, "Failed to send " + filePath + " over the wire, adding back to queue");
            super.onFailure(e, response);
            synchronized (queueLock) {
                savedFiles.add(0, filePath); // insert back at top of saved files queue
            }
            retryDelayMs = Math.min(retryDelayMs * 2, maxRetryMs);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Clearing the flag here, whether the send succeeded or failed, lets the loop start
            // its next send.
            sending = false;
        }
    }

    private class BatchSendCallback extends ResponseHandler {
        private String payload;
        private String token;

        public BatchSendCallback(String text, String token) {
            this.payload = text;
            this.token = token;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            retryDelayMs = initialRetryMs;
        }

        @Override
        public void onFinish() {
            super.onFinish();
            sending = false;
        }

        @Override
        public void onFailure(Throwable e, String response) {
            // A failed live batch is written to disk under its session token. It then joins
            // savedFiles and is retried through resendSaved.
            super.onFailure(e, response);

            Log.v(Config.TAG, "Failed to send some events over the wire, saving to disk");

            // did not push in some events
            saveToDisk(token, payload);

            retryDelayMs = Math.min(retryDelayMs * 2, maxRetryMs);
        }
    }

    private class EventUploader extends Thread {
        private final SessionController session;
        private final Vector<BackgroundEvent> pending;
        private volatile boolean stopRequested = false;
        private volatile boolean flushRequested = false;
        private boolean paused = false;

        public EventUploader(SessionController session, Vector<BackgroundEvent> pending) {
            super("lanviza-event-manager");
            this.session = session;
            this.pending = pending;
        }

        /**
         * Callers hold queueLock. Events are taken from the head in order: with 70 pending and a
         * max of 64, 64 are taken and 6 remain.
         */
        private List<BackgroundEvent> takeBatch(int max) {
            List<BackgroundEvent> batch = new Vector<BackgroundEvent>(max);
            while (max > 0 && pending.size() > 0) {
                batch.add(pending.remove(0));
                --max;
            }
            return batch;
        }

        private void resendSaved(String filePath) {
            try {
                String text = FileUtils.readFile(filePath);
                String token = parseToken(filePath);
                String collector = parseCollector(text);

                // Set before the request so the loop waits for the callback. It is cleared in the
                // catch because no callback will run after an exception.
                sending = true;

                // A saved batch that recorded a collector goes back to that collector; otherwise
                // it uses the default send.
                if (null == collector) {
                    httpClient.sendEvents("20200608-96bf37b", token, text, new PersistentSendCallback(filePath));
                } else {
                    httpClient.sendEventsToCollector("20200608-96bf37b", token, collector, text, new PersistentSendCallback(filePath));
                }

            } catch (Exception e) {
                sending = false;

                Log.e(Config.TAG, "Exception while reading persistent file " + filePath, e);
            }
        }

        private void sendBatch(List<BackgroundEvent> batch) {
            try {
                if (batch.size() == 0) {
                    return;
                }
                JSONArray array = toJsonArray(batch);
                JSONObject json = new JSONObject();
                json.put(eventsKey, array);
                if (null != httpClient && null != httpClient.collector) {
                    json.put(collectorKey, httpClient.collector);
                }
                String text = json.toString();

                // Without a session nothing goes over the network, and sending stays false.
                if (null == session) {
                    Log.v(Config.TAG, "Session has not been started, saving this batch to disk under token " + SessionController.ANONYMOUS_ID);
                    saveToDisk(SessionController.ANONYMOUS_ID, text);
                } else {
                    sending = true;

                    BatchSendCallback callback = new BatchSendCallback(text, session.getSessionToken());

                    httpClient.sendEvents("20200608-96bf37b", session.getSessionToken(), text, callback);
                }

            } catch (Exception e) {
                Log.e(Config.TAG, "Failed to send events over the wire", e);
                sending = false;
            }
        }

        private void saveBatch() {
            try {
                List<BackgroundEvent> batch = null;

                synchronized (queueLock) {
                    // Same selection rule as sendNext: a batch is taken only when a flush is
                    // pending or 64 events are waiting, and the flush flag clears once the queue
                    // empties.
                    if (flushRequested || pending.size() >= batchSize) {
                        batch = takeBatch(batchSize);
                        if (pending.isEmpty()) {
                            flushRequested = false;
                        }
                    }
                }

                if (batch == null) {
                    // nothing to do
                    return;
                }

                JSONArray array = toJsonArray(batch);
                JSONObject json = new JSONObject();
                json.put(eventsKey, array);
                if (null != httpClient && null != httpClient.collector) {
                    json.put(collectorKey, httpClient.collector);
                }
                String text = json.toString();

                // save to disk, either under the proper session token or anonymous
                String token = null != session ? session.getSessionToken() : SessionController.ANONYMOUS_ID;
                saveToDisk(token, text);

            } catch (Exception e) {
                Log.e(Config.TAG, "Failed to save events to disk", e);
            }
        }

        /**
         * Terminates only while flushRequested is set, since otherwise saveBatch takes nothing
         * below 64 events; forceFlush sets it first.
         */
        private void drainToDisk() {
            while (!pending.isEmpty()) {
                saveBatch();
            }
        }

        /**
         * Saved files are tried before live events. A saved file and a live batch may both go out
         * in one pass.
         */
        private void sendNext() {
            if (null != httpClient) {
                String savedFile = null;

                // check if we have persistent events from disk
                synchronized (queueLock) {
                    if (savedFiles.size() > 0) {
                        Log.d(Config.TAG, "There are " + savedFiles.size() + " files on disk, waiting to be sent");

                        savedFile = savedFiles.get(0);
                        // An anonymous file at the head blocks every saved file behind it until
                        // renameSavedFiles runs.
                        if (savedFile.contains("anonymous")) {
                            Log.d(Config.TAG, "Can't send anonymous file to the server, waiting to be renamed");
                            savedFile = null;
                        } else {
                            savedFiles.remove(0);
                        }
                    }
                }

                if (null != savedFile) {
                    sendingPersisted = true;
                    resendSaved(savedFile);
                }
            }

            List<BackgroundEvent> batch = null;

            synchronized (queueLock) {
                if (flushRequested || pending.size() >= batchSize) {
                    Log.d(Config.TAG, "There are " + pending.size() + " events in memory, sending out a batch of " + batchSize);
                    batch = takeBatch(batchSize);
                    if (pending.isEmpty()) {
                        flushRequested = false;
                    }
                }
            }

            if (batch == null) {
                // nothing to do
                return;
            }

            if (sendingPersisted) {
                sendingPersisted = false;
                Log.d(Config.TAG, "All persistent events from disk have been sent to server");
            }

            sendBatch(batch);
        }

        /**
         * An interrupt only cuts the sleep short; the loop carries on.
         */
        private void pauseFor(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        public void requestFlush() {
            this.flushRequested = true;
            synchronized (queueLock) {
                Log.d(Config.TAG, "Forcing a flush of all " + pending.size() + " events that are in memory");
            }
        }

        @Override
        public void run() {
            boolean complete = false;

            Log.d(Config.TAG, "Starting event uploader background thread");

            // resume events from last session
            loadSavedFiles();

            // The loop continues while this is the current uploader, or, after stop(), while it
            // still holds a queue other than the live one. A start() without stop() leaves it
            // sharing the live queue, so it exits.
            while (!complete && (uploader == this || pending != pendingEvents)) {
                if (!sending) {
                    // Read once into a local so one check uses the same settings for both
                    // conditions.
                    Settings settings = EventQueue.this.settings;

                    if (offlineMode || (null != settings && settings.isWifiOnly() && !NetworkState.isWifiConnected())) {
                        saveBatch();
                    } else {
                        sendNext();
                    }
                }
                pauseFor(retryDelayMs);
                // Ends only after stop is requested, no flush is pending and the queue is empty.
                if (stopRequested && !flushRequested && pending.isEmpty()) {
                    complete = true;
                }
            }
        }

        public void requestStop() {
            stopRequested = true;
        }

        public void renameSavedFiles(String sessionToken) {
            Log.v(Config.TAG, "Update saved file names with new token (" + StringTable.firstLine(sessionToken) + ")");

            synchronized (queueLock) {
                for (int i = 0; i < savedFiles.size(); ++i) {
                    String path = StringTable.firstLine(savedFiles.get(i));
                    if (path.contains("anonymous")) {
                        File file = new File(path);
                        // Splits the whole path on dots and keeps the last piece, the counter: a
                        // file ending ".000004" becomes
                        // "<dir>/lanviza-events.<sessionToken>.000004".
                        String parts[] = path.split("\\.");
                        String suffix = parts[parts.length - 1];
                        String newName = StringTable.firstLine(file.getParent() + "/" + "lanviza-events" + "." + sessionToken + "." + suffix);

                        Log.v(Config.TAG, "Found matching event file, renaming to " + StringTable.firstLine(newName));
                        file.renameTo(new File(newName));
                        savedFiles.remove(i);
                        savedFiles.add(i, newName);
                    }
                }
            }
        }
    }
}
