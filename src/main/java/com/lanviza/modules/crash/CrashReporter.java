package com.lanviza.modules.crash;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.http.ResponseHandler;
import com.lanviza.platform.http.EndpointClient;
import com.lanviza.util.FileUtils;
import com.lanviza.util.PrefixFilter;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Sends crash reports. Each report is written to the files folder first, so that one the dying
 * process could not send goes out with the next sendPendingReports().
 */
public class CrashReporter {
    private static final String PREFIX = "lanviza-crash.";
    /**
     * Paths with a request in flight. The set is static, so it is shared across all reporters in
     * the process.
     */
    private static final Set<String> sending = new HashSet<>();

    private final EndpointClient client;
    private final String filesDir;

    public CrashReporter(EndpointClient client, String filesDir) {
        this.client = client;
        this.filesDir = filesDir;
    }

    public void sendPendingReports() {
        // Only files with the prefix. A missing folder or a failed listing gives null, and nothing
        // is sent.
        File[] files = filesDir == null ? null : new File(filesDir).listFiles(new PrefixFilter(PREFIX));
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                // A file that cannot be read as a JSON object is logged and left in place, so
                // every later call tries it again.
                JSONObject json = new JSONObject(FileUtils.readText(file));
                Map<String, String> data = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, json.getString(key));
                }
                send(file, data);
            } catch (Exception e) {
                Log.e(Config.TAG, "Could not read crash report " + file, e);
            }
        }
    }

    public void sendReport(String sessionToken, Map<String, String> crashData) {
        if (sessionToken != null) {
            // Writes into the caller's map, so that map must be mutable.
            crashData.put("sessionToken", sessionToken);
        }
        File file = null;
        if (filesDir != null) {
            file = new File(filesDir, PREFIX + System.currentTimeMillis());
            try {
                FileUtils.writeFile(file.getPath(), new JSONObject(crashData).toString().getBytes("UTF-8"));
            } catch (Exception e) {
                Log.e(Config.TAG, "Could not save crash report", e);
                // The report is still sent, but with no file behind it a failed send is not
                // retried later.
                file = null;
            }
        }
        send(file, crashData);
    }

    private void send(final File file, Map<String, String> data) {
        if (file != null) {
            synchronized (sending) {
                // A file already in flight is skipped. Reports without a file are never
                // deduplicated.
                if (!sending.add(file.getPath())) {
                    return;
                }
            }
        }
        client.sendCrashReport(new RequestParams(data), new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (file != null) {
                    // The file is deleted only after success; after a failure it stays for the
                    // next sendPendingReports().
                    file.delete();
                }
            }

            @Override
            public void onFinish() {
                if (file != null) {
                    synchronized (sending) {
                        // Frees the path once the request has finished, so a later call may send
                        // the same file again.
                        sending.remove(file.getPath());
                    }
                }
            }
        });
    }
}
