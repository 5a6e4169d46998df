/*
 * Builds a plain log event whose new data map holds the level, tag and text, plus the caller's
 * timestamp; it uses the same keys as EncryptedLogEvent but the EVENT_TYPE_LOG code.
 */
package com.lanviza.events;

import com.lanviza.data.json.JsonObjectMap;

public class TaggedLogEvent extends BackgroundEvent
{
    private static final String KEY_TAG = "tag";

    private static final String KEY_LEVEL = "level";

    private static final String KEY_TEXT = "text";

    public TaggedLogEvent(double timestamp, String level, String tag, String text)
    {
        super(EVENT_TYPE_LOG);

        JsonObjectMap map = new JsonObjectMap();

        map.put(KEY_LEVEL, level);
        map.put(KEY_TAG, tag);
        map.put(KEY_TEXT, text);
        
        setData(map);
        setTimestamp(timestamp);
    }
}
