package com.lanviza.session;

import com.lanviza.core.Session;
import com.lanviza.transport.ApiClient;
import com.lanviza.upload.EventQueue;
import com.lanviza.util.LogPaths;

import java.util.TimerTask;

/**
 * A {@link TimerTask} that hands the log location of the current session to the {@link ApiClient}.
 */
class UploadTask extends TimerTask {

    private final Session session;
    private final EventQueue sender;

    /**
     * Construct a new upload task. Initial data will be retrieved from the session.
     * @param sender The {@link EventQueue} used for sending.
     * @param session The {@link Session} which the task will send files for.
     */
    UploadTask(EventQueue sender, Session session) {
        this.sender = sender;
        this.session = session;
    }

    /**
     * Execute the task.
     */
    @Override
    public void run() {
        // The log location is worked out on each run from the session's files dir and current token,
        // so a run after the token changes sends the new location.
        ApiClient.sendLogs(sender, LogPaths.build(session.getFilesDirPath(), session.getSessionController().getSessionToken()));
    }

}
