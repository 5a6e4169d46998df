package com.lanviza.events;

import com.lanviza.data.json.JsonObjectMap;

/**
 * An EVENT_TYPE_META event whose data holds the meta code under "type". Subclasses add their
 * fields to getData().
 */
public class MetaEvent extends BackgroundEvent
{
    public MetaEvent(int metaType)
    {
        // put returns the map, so the data can be built inside the super call.
        super(EVENT_TYPE_META, new JsonObjectMap().put("type", metaType));
    }
}
