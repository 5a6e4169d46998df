/*
 * Meta event of the session-stopped-while-in-background type, stamped with the caller's timestamp.
 */
package com.lanviza.events;

public class SessionCapEvent
    extends MetaEvent
{
    public SessionCapEvent(double timestamp)
    {
        super(META_TYPE_SESSION_STOPPED_WHILE_WAS_IN_BACKGROUND);
        setTimestamp(timestamp);
    }
}
