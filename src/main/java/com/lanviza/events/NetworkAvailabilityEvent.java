package com.lanviza.events;

public class NetworkAvailabilityEvent
    extends MetaEvent
{
    public NetworkAvailabilityEvent()
    {
        // Records the META_TYPE_UPDATED_FROM_OLDER_BUILD code and no data.
        super(META_TYPE_UPDATED_FROM_OLDER_BUILD);
    }
}
