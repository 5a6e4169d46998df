/*
 * Meta event that only carries the updated-from-older-build meta type code.
 */
package com.lanviza.events;

public class AppUpdatedEvent
    extends MetaEvent
{
    public AppUpdatedEvent()
    {
        super(META_TYPE_UPDATED_FROM_OLDER_BUILD);
    }
}
