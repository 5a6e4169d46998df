package com.lanviza.events;

/**
 * Recorded when the session restarts without the auto-update, with the updater's error code.
 */
public class RestartEvent extends MetaEvent
{
    public RestartEvent(int errorCode)
    {
        super(META_TYPE_AUTO_UPGRADE_IGNORED);
        // Added after the super call, so the data holds both "type" and "errorCode".
        getData().put("errorCode", errorCode);
    }
}
