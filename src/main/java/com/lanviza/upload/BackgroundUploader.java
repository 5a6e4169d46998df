/*
 * Uploads event files left on disk, one at a time, on a dedicated handler thread. The constructor
 * lists files in the app's files directory whose names start with "lanviza-events", oldest first,
 * and schedule() posts the first task. Each task takes the queue head and routes it by the token
 * in its name. Files under an anonymous token first start a server session and are renamed to the
 * returned token. Files under a known token resume their session once to learn an endpoint, which
 * is cached per token. Each successful step posts the next task; failures post nothing further,
 * and those in starting or resuming a session also set the failed flag.
 */
package com.lanviza.upload;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.core.Session;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.http.ResponseHandler;
import com.lanviza.platform.http.EndpointClient;
import com.lanviza.platform.http.NetworkState;
import com.lanviza.session.PreferencesStore;
import com.lanviza.util.FileUtils;
import com.lanviza.util.PrefixFilter;
import com.lanviza.util.StringTable;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundUploader {
    /**
     * Guards changes to pendingFiles made by the upload task and by the response callbacks.
     */
    private final Object lock = new Object();

    /**
     * Files still to send, oldest first as loaded; the head is what the next task takes. Files
     * that need a session step first are put back at the head.
     */
    private Vector<File> pendingFiles = new Vector<File>();
    private File persistentPath;
    private JSONObject sessionInfo;
    /**
     * Total size found at load time; it drops only when anonymous files are deleted, not as files
     * are sent, while sentBytes counts files deleted after a successful send.
     */
    private long pendingBytes = 0;
    private long sentBytes = 0;
    private Session session;

    private Handler uploadHandler;
    /**
     * Set by the session callbacks and never cleared by this class.
     */
    private boolean failed = false;
    /**
     * Filled by ResumeCallback; sendWithToken checks it to skip the resume call for a token
     * already resolved.
     */
    private HashMap<String, String> endpointByToken = new HashMap<String, String>();

    private Comparator<File> fileAgeComparator = new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
            // Uses the sign of the difference instead of casting the long to int, which would
            // wrap: a difference of 4294967296 ms would cast to 0 and compare as equal.
            long diff = o1.lastModified() - o2.lastModified();
            return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
        }
    };

    private Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            File file = null;
            // The lock is held only to remove the head; the upload itself runs outside it, and an
            // empty queue makes the task do nothing.
            synchronized (lock) {
                if (pendingFiles.size() > 0) {
                    file = pendingFiles.remove(0);
                }
            }
            if (file != null) {
                Log.v(Config.TAG, "Uploading file " + StringTable.firstLine(file.getAbsolutePath()));
                uploadFile(file);
            }
        }
    };


    public BackgroundUploader(Context context, Session session) {
        persistentPath = context.getFilesDir();
        sessionInfo = session.getDeviceDataJson();

        this.session = session;

        Log.d(Config.TAG, "BackgroundUploader: persistentPath=" + persistentPath);

        // Files are loaded and the handler thread is started only when the files directory is
        // known; otherwise uploadHandler stays null.
        if (null != persistentPath) {
            loadPendingFiles();

            HandlerThread queueThread = new HandlerThread("lanviza-background-uploader", 1);
            queueThread.start();

            // Tasks posted to this handler run one after another on the thread's looper, so two
            // uploads never run at once.
            uploadHandler = new Handler(queueThread.getLooper());
        }
    }

    /**
     * Sorts in place, oldest first. If the sort throws, for example because a file's time changed
     * mid-sort, the files are logged and the array comes back in whatever order it had reached.
     */
    private File[] sortByModified(File[] all) {
        try {
            Arrays.sort(all, fileAgeComparator);
        } catch (Exception e) {
            Log.e(Config.TAG, "Exception while sorting these files:");
            for (File f : all) {
                Log.e(Config.TAG, "     " + f.getAbsolutePath() + " @ " + f.lastModified());
            }
        }
        return all;
    }

    private void loadPendingFiles() {
        File[] pending = persistentPath.listFiles(new PrefixFilter("lanviza-events"));
        // listFiles returns null when the directory cannot be listed; the queue and counters are
        // then left as they were.
        if (null == pending) {
            return;
        }

        File[] all = sortByModified(pending);

        // Replaces the queue and resets both byte counters, so a reload starts the progress
        // figures over.
        pendingFiles = new Vector<File>();
        long totalBytes = 0;
        for (File f : all) {
            Log.d(Config.TAG, "Found file: " + f + ": " + f.length() + " bytes");
            totalBytes += f.length();
            pendingFiles.add(f);
        }

        Log.v(Config.TAG, "Total of " + totalBytes + " bytes are waiting to be sent");
        pendingBytes = totalBytes;
        sentBytes = 0;
    }

    /**
     * Returns the text between the last "/lanviza-events." and the next dot, so
     * "/x/lanviza-events.abc.000001" gives "abc". Returns null when the pattern is missing, and
     * callers here then dereference it and throw.
     */
    private String parseToken(File file) {
        String name = file.getAbsolutePath();
        String prefix = "/lanviza-events.";
        int start = name.lastIndexOf(prefix);
        if (start >= 0) {
            start = start + prefix.length();
            int end = name.indexOf('.', start);
            if (end > 0) {
                return name.substring(start, end);
            }
        }
        Log.e(Config.TAG, "Could not parse token from " + StringTable.firstLine(name));
        return null;
    }

    private void uploadAnonymous(File file) {
        String token = parseToken(file);

        // The token starts with "anonymous-", ten characters, and the rest is read as the session
        // start time in ms: "anonymous-1500" gives "1500". A non-numeric rest makes Long.valueOf
        // throw, which uploadFile catches.
        String ts = token.substring(10);

        Log.v(Config.TAG, "Found an anonymous disk event file to be uploaded: " + StringTable.firstLine(token) + ", with start time " + StringTable.firstLine(ts));

        long startTimeMs = Long.valueOf(ts);

        long durationMs = computeDuration(startTimeMs, file, token);

        PreferencesStore settings = session.getPreferencesStore();

        String identifier = "" + settings.getTesterId() + "-" + settings.getProjectId() + "-" + settings.getBuildId() + "-" + settings.getSecret();

        final RequestParams params = new RequestParams();
        params.put(StringTable.identifier, identifier);
        params.put(StringTable.startTime, ts);
        params.put("duration", String.valueOf(durationMs));
        params.put(StringTable.sessionInfo, sessionInfo.toString());
        params.put(StringTable.protocolVersion, String.valueOf(2));
        params.put("isOffline", "1");
        params.put("wifi", NetworkState.isWifiConnected() ? "on" : "off");
        params.put(StringTable.sdkVersion, "20200608-96bf37b");

        // Putting the file back at the head lets the task posted after a successful start pick it
        // up again, under its new name once renameAnonymousFiles has run.
        synchronized (lock) {
            pendingFiles.add(0, file); // this file will fail until we resolve this token
        }

        EndpointClient client = new EndpointClient(settings.getServerEndpoint());
        client.startSession(params, new StartSessionCallback(token));
    }

    /**
     * Duration is the newest matching file's modification time minus the start: a start of 1000
     * and a modification at 61000 give 60000. It stays 0 when the modification time is reported as
     * 0.
     */
    private long computeDuration(long startTimeMs, File file, String token) {
        // compute duration
        long durationMs = 0;

        // check latest event written
        File latestFile = findFileByToken(token);
        if (null == latestFile) {
            latestFile = file;
        }

        long lastModificationTimeMs = latestFile.lastModified();
        if (lastModificationTimeMs > 0) {
            // compute duration = last modification - start time
            durationMs = lastModificationTimeMs - startTimeMs;
        }
        return durationMs;
    }

    /**
     * Scans from the tail, so it returns the newest file of the session in load order. The file
     * being uploaded has already been taken off the queue, so any match is a later file.
     */
    private File findFileByToken(String token) {
        for (int i = pendingFiles.size() - 1; i >= 0; --i) {
            if (parseToken(pendingFiles.get(i)).equals(token)) {
                return pendingFiles.get(i);
            }
        }
        return null;
    }

    private void sendWithToken(File file) {
        String token = parseToken(file);

        // Once an endpoint is cached, the file is read and sent directly. Otherwise only a resume
        // call is made, and ResumeCallback re-queues the file so the next task takes this first
        // branch.
        if (endpointByToken.containsKey(token)) {
            String endpoint = endpointByToken.get(token);

            String text = FileUtils.readText(file);

            Log.v(Config.TAG, "Sending persistent file to endpoint " + StringTable.firstLine(endpoint));

            EndpointClient client = new EndpointClient(endpoint);
            client.sendEvents("20200608-96bf37b", token, text, new SendFileCallback(file));
        } else {
            Log.d(Config.TAG, "Resuming session for token " + StringTable.firstLine(token));

            RequestParams params = new RequestParams();
            params.put("sessionToken", token);

            PreferencesStore settings = session.getPreferencesStore();

            EndpointClient client = new EndpointClient(settings.getServerEndpoint());
            client.resumeSession(params, new ResumeCallback(token, file));
        }
    }

    /**
     * Catches Throwable so that a bad name or an unreadable file does not end the looper thread.
     * The file is already off the queue by then, and no next task is posted.
     */
    private void uploadFile(File file) {
        try {
            String token = parseToken(file);
            if (token.startsWith("anonymous-")) {
                uploadAnonymous(file);
            } else {
                sendWithToken(file);
            }
        } catch (Throwable e) {
            Log.e(Config.TAG, "Exception while reading " + StringTable.firstLine(file.getAbsolutePath()), e);
        }
    }

    public int pendingCount() { return pendingFiles.size(); }
    public long sentBytes() { return sentBytes; }
    public long pendingBytes() { return pendingBytes; }

    /**
     * Each call posts another copy of the task after 2000 ms; further tasks are chained by the
     * callbacks.
     */
    public void schedule() {
        uploadHandler.postDelayed(uploadTask, 2000);
    }

    public boolean isQueueEmpty() { return 0 == pendingFiles.size(); }

    public boolean isFailed() {
        return failed;
    }


    private class ResumeCallback extends ResponseHandler {
        private String token;
        private File file;

        public ResumeCallback(String token, File file) {
            this.file = file;
            this.token = token;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            Log.e(Config.TAG, "Resumed session with token " + StringTable.firstLine(token) + " => " + StringTable.firstLine(response));

            try {
                JSONObject json = new JSONObject(response);

                // A missing key throws and lands in the catch below, leaving the file off the
                // queue and setting failed.
                String endpoint = json.getString("endpointAddress");
                // The endpoint is cached before the file is re-queued, so the task posted next
                // sees it.
                endpointByToken.put(token, endpoint);

                synchronized (lock) {
                    pendingFiles.add(0, file);
                }

                uploadHandler.post(uploadTask);
            } catch (Exception e) {
                Log.e(Config.TAG, "Failed to process json response", e);
                failed = true;
            }
        }

        @Override
        public void onFailure(Throwable e, String response) {
            super.onFailure(e, response);
            Log.e(Config.TAG, "Failed to start session ");
            failed = true;
        }
    }

    private class SendFileCallback extends ResponseHandler {
        private File file;

        public SendFileCallback(File file) {
            this.file = file;
        }

        @Override
        public void onSuccess(String response) {
            Log.d(Config.TAG, "Success sending events to server, continuing to next file in queue");
            super.onSuccess(response);

            // The length is read before the delete, since a deleted file reports a length of 0.
            sentBytes += file.length();

            file.delete();

            // Moves straight on to the next queued file.
            uploadHandler.postDelayed(uploadTask, 1);
        }

        /**
         * The file stays on disk but is not put back in the queue, and no next task is posted.
         */
        @Override
        public void onFailure(Throwable e, String response) {
            super.onFailure(e, response);
            Log.e(Config.TAG, "Could not send " + StringTable.firstLine(file.getAbsolutePath()) + " to server endpoint");
        }
    }

    private class StartSessionCallback extends ResponseHandler {
        private String anonymousToken;

        public StartSessionCallback(String anonymousToken) {
            this.anonymousToken = anonymousToken;
        }

        /**
         * Matches any name containing "anonymous", so files of every anonymous token are removed,
         * not only those of anonymousToken. Removal goes through the iterator so the loop stays
         * valid.
         */
        private void deleteAnonymousFiles() {
            int bytes = 0, count = 0;
            synchronized (lock) {
                Iterator<File> i = pendingFiles.iterator();
                while (i.hasNext()) {
                    File file = i.next();
                    if (file.getName().contains("anonymous")) {
                        bytes += file.length();
                        count++;
                        file.delete();
                        i.remove();
                    }
                }
            }
            Log.d(Config.TAG, count + " files was deleted (total size : " + bytes + ")");
            pendingBytes -= bytes;
        }

        private void renameAnonymousFiles(String token) {
            Log.v(Config.TAG, "Associating anonymous token " + StringTable.firstLine(anonymousToken) + " with server token " + StringTable.firstLine(token));

            synchronized (lock) {
                String pattern = "lanviza-events." + anonymousToken + ".";

                // Removing and re-adding at the same index keeps the queue's size and order, so n
                // stays correct and the renamed file keeps its place at the head.
                for (int i = 0, n = pendingFiles.size(); i < n; ++i) {
                    File file = pendingFiles.elementAt(i);
                    if (file.getName().startsWith(pattern)) {
                        String dir = file.getParent();

                        // Keeps the file's suffix after the anonymous token. For example
                        // "lanviza-events.anonymous-5.000003" becomes
                        // "lanviza-events.<token>.000003".
                        String newName = StringTable.firstLine(dir + "/" + "lanviza-events" + "." + token + "." + file.getName().substring(pattern.length()));

                        Log.v(Config.TAG, "Found matching event file");
                        file.renameTo(new File(newName));
                        pendingFiles.remove(i);
                        pendingFiles.add(i, new File(newName));
                    }
                }
            }
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            Log.v(Config.TAG, "Background uploader start session received");

            try {
                JSONObject json = new JSONObject(response);

                // getString throws when "status" or "sessionToken" is absent, which reaches the
                // JSONException handler and sets failed.
                String status = json.getString("status");
                if (null != status && status.equals("ok")) {
                    String token = json.getString("sessionToken");
                    renameAnonymousFiles(token);
                    uploadHandler.post(uploadTask);
                } else if (null != status && status.equals("fail")) {
                    Log.i(Config.TAG, "Background uploader will not start a session");
                    int code = json.getInt("code");
                    // Only code 101 discards the anonymous files; every other "fail" keeps them on
                    // disk and in the queue.
                    if (101 == code) {
                        deleteAnonymousFiles();
                    }
                    failed = true;
                } else {
                    Log.e(Config.TAG, "Background uploader could not connect to server to start a session");
                    failed = true;
                }

            } catch (JSONException e) {
                Log.e(Config.TAG, "Background uploader could not parse json" + e);
                failed = true;
            }
        }

        @Override
        public void onFailure(Throwable e, String response) {
            super.onFailure(e, response);

            Log.e(Config.TAG, "Could not start session");
            failed = true;
        }
    }
}
