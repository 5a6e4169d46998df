/*
 * Meta event of the session-capped type, stamped with the caller's timestamp.
 */
package com.lanviza.events;

public class SessionLengthEvent
    extends MetaEvent
{
    public SessionLengthEvent(double timestamp)
    {
        super(META_TYPE_SESSION_CAPPED);
        setTimestamp(timestamp);
    }
}
