package com.lanviza.data.json;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject whose puts throw no checked exception and return this map, so events can build
 * their data without try blocks.
 */
public class JsonObjectMap extends JSONObject
{
    public JsonObjectMap()
    {
    }

    public JsonObjectMap(Map data)
    {
        super(data);
    }

    public JsonObjectMap(String json) throws JSONException
    {
        super(json);
    }

    @Override
    public JsonObjectMap put(String name, boolean value)
    {
        // The cast to Object is needed. Without it this call would select this same overload and
        // recurse forever.
        return put(name, (Object) value);
    }

    @Override
    public JsonObjectMap put(String name, int value)
    {
        return put(name, (Object) value);
    }

    @Override
    public JsonObjectMap put(String name, long value)
    {
        return put(name, (Object) value);
    }

    @Override
    public JsonObjectMap put(String name, double value)
    {
        // A NaN or infinite value throws IllegalArgumentException through put(String, Object).
        return put(name, (Object) value);
    }

    /**
     * A null value removes the name; a null name or a NaN or infinite number throws
     * IllegalArgumentException.
     */
    @Override
    public JsonObjectMap put(String name, Object value)
    {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            // Turns the checked exception into an unchecked one and keeps it as the cause.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
