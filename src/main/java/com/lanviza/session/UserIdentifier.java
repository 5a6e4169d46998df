package com.lanviza.session;

import com.lanviza.events.BackgroundEvent;
import com.lanviza.upload.EventQueue;

/**
 * Keeps the app's user identifier and queues it on the current session, or on the next one.
 */
class UserIdentifier {
    private String identifier;
    private EventQueue sender;

    /**
     * An identifier set before any session is sent at the next attach. Setting null sends nothing.
     */
    synchronized void setIdentifier(String id) {
        identifier = id;
        send();
    }

    /** Called at each session start with that session's event queue. */
    synchronized void attach(EventQueue sender) {
        // Each new session's queue gets the identifier again.
        this.sender = sender;
        send();
    }

    private void send() {
        if (sender != null && identifier != null) {
            sender.recordField(BackgroundEvent.META_TYPE_SESSION_ATTRIBUTE, "userIdentifier", identifier);
        }
    }
}
