package com.lanviza.transport;

import com.lanviza.Config;
import com.lanviza.events.BackgroundEvent;
import com.lanviza.events.TaggedLogEvent;
import com.lanviza.upload.EventQueue;
import com.lanviza.util.FileUtils;

import java.io.File;

/**
 * Sends the crash logs written for a session as log events.
 */
public class ApiClient {

    /**
     * Queues the text of the log file, or of each file in the log directory, deletes what was
     * queued and flushes. Does nothing when the path is null or missing.
     */
    public static void sendLogs(EventQueue sender, String logPath) {
        if (logPath == null || !new File(logPath).exists()) {
            return;
        }
        File path = new File(logPath);
        File[] files = path.isDirectory() ? path.listFiles() : new File[] { path };
        for (File file : files) {
            String text = FileUtils.readText(file);
            if (text != null) {
                sender.addEvent(new TaggedLogEvent(BackgroundEvent.UNSET_TIMESTAMP, "E", Config.TAG, text));
                // Only a file that was read and queued is deleted. An unreadable one stays for the
                // next call.
                file.delete();
            }
        }
        // Flushes even when nothing was queued.
        sender.flush();
    }
}
