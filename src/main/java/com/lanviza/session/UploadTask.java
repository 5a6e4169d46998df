package com.lanviza.session;

import com.lanviza.core.Session;
import com.lanviza.transport.ApiClient;
import com.lanviza.transport.EventSender;
import com.lanviza.util.LogPaths;

import java.util.TimerTask;

/**
 * A {@link TimerTask} that hands the log location of the current session to the {@link ApiClient}.
 */
class UploadTask extends TimerTask {

    private final Session session;
    private final EventSender sender;

    /**
     * Construct a new upload task. Initial data will be retrieved from the session.
     * @param sender The {@link EventSender} used for sending.
     * @param session The {@link Session} which the task will send files for.
     */
    UploadTask(EventSender sender, Session session) {
        this.sender = sender;
        this.session = session;
    }

    /**
     * Execute the task.
     */
    @Override
    public void run() {
        // The log location is worked out on each run from the session's context and current token,
        // so a run after the token changes sends the new location.
        ApiClient.sendLogs(sender, LogPaths.forSession(session.getContext(), session.getSessionController().getSessionToken()));
    }

}
