/*
 * Defines the base record for captured events: an integer type code, a sequential id, a timestamp
 * and an optional JSON data map. Every constructor chains to the type-only one, which takes the id
 * from a synchronized static counter, so ids rise in creation order across all threads and
 * subclasses. toMap flattens the record into a JsonObjectMap with short keys. toString renders a
 * readable line, looking names up in two static tables: one for event types, and one for the meta
 * sub-types carried inside the data of EVENT_TYPE_META events.
 */
package com.lanviza.events;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import com.lanviza.data.json.JsonObjectMap;

/**
 * Subclasses attach their payload through the protected setData after their super(type) call has
 * assigned the id and type.
 */
public class BackgroundEvent
{
    /**
     * These codes are what toMap writes under "type", so changing a value changes what is emitted
     * for that event; 4 and 27 are not used here.
     */
    public static final int EVENT_TYPE_NOP = 0;

    public static final int EVENT_TYPE_LOG = 1;

    public static final int EVENT_TYPE_MEMORYINFO = 2;

    public static final int EVENT_TYPE_INPUT = 3;

    public static final int EVENT_TYPE_CRASH_REPORT = 5;

    public static final int EVENT_TYPE_GPS = 6;

    public static final int EVENT_TYPE_BATTERY = 7;

    public static final int EVENT_TYPE_PHONE_SIGNAL = 8;

    public static final int EVENT_TYPE_START_ACTIVITY = 9;

    public static final int EVENT_TYPE_FOREGROUND_PROCESS = 10;

    public static final int EVENT_TYPE_GL = 11;

    public static final int EVENT_TYPE_PHONE_CALL = 12;

    public static final int EVENT_TYPE_NETWORK_THROUGHPUT = 13;

    public static final int EVENT_TYPE_CPU_INFO = 14;

    public static final int EVENT_TYPE_NETWORK_AVAILABILITY = 15;

    public static final int EVENT_TYPE_META = 16;

    public static final int EVENT_TYPE_TELEPHONY_OPERATOR = 17;

    public static final int EVENT_TYPE_FOREGROUND_ACTIVITY = 18;

    public static final int EVENT_TYPE_WIFI = 19;

    public static final int EVENT_TYPE_RESPONSIVENESS = 20;

    public static final int EVENT_TYPE_DISK_INFO = 21;

    public static final int EVENT_TYPE_TRACKER = 22;

    public static final int EVENT_TYPE_VIEWTREE = 23;
    
    // not listed in the event type names
    public static final int EVENT_TYPE_UNMAPPED = 24;

    public static final int EVENT_TYPE_CHECKPOINT = 25;

    public static final int EVENT_TYPE_USER_INTERACTION = 26;
    
    public static final int EVENT_TYPE_TEXT_ON_SCREEN = 28;

    public static final int EVENT_TYPE_ENCRYPTED_LOG = 29;

    /**
     * Meta sub-type codes form a numbering space separate from the event types. toString reads
     * them from the "type" field inside data, so META_TYPE_OFFLINE_MODE = 1 does not collide with
     * EVENT_TYPE_LOG = 1.
     */
    public static final int META_TYPE_OFFLINE_MODE = 1;

    public static final int META_TYPE_SESSION_CAPPED = 2;

    public static final int META_TYPE_LOG_FILE_MISSING = 3;

    public static final int META_TYPE_APP_IN_BACKGROUND = 4;

    public static final int META_TYPE_APP_IN_FOREGROUND = 5;

    public static final int META_TYPE_APP_NOT_RESPONDING = 7;

    public static final int META_TYPE_MISSING_PERMISSION_ACCESS_WIFI_STATE = 9;

    public static final int META_TYPE_MISSING_PERMISSION_READ_PHONE_STATE = 10;

    public static final int META_TYPE_SCREENSHOT_TASK_ABORTED = 11;

    public static final int META_TYPE_WIFI_CONNECTION = 12;

    public static final int META_TYPE_MOBILE_CONNECTION = 13;

    public static final int META_TYPE_NO_CONNECTION = 14;

    public static final int META_TYPE_UPDATED_FROM_OLDER_BUILD = 15;

    public static final int META_TYPE_AUTO_UPGRADE_IGNORED = 16;

    public static final int META_TYPE_SESSION_STOPPED_WHILE_WAS_IN_BACKGROUND = 17;

    public static final int META_TYPE_NEW_SESSION_APP_RESUMED_FROM_BACKGROUND = 18;

    public static final int META_TYPE_SESSION_STOPPED_PROGRAMMATICALLY = 19;

    public static final int META_TYPE_SESSION_ATTRIBUTE = 20;
        
    public static final int META_TYPE_SESSION_FILE_ATTACHMENT = 23;    
    
    public static final int META_TYPE_CAUGHT_EXCEPTION = 24;
    
    public static final int META_TYPE_DEVICE_SCREENSHOT_TAKEN = 25;
        
    public static final int META_TYPE_SENT_JSON_PAYLOAD = 26;
    
    public static final int META_TYPE_METHOD_USE = 27;    
    
    public static final int META_TYPE_AES_KEY = 28;

    public static final int META_TYPE_BAD_ENCRYPTION_KEY = 29;    
    
    public static final int META_TYPE_FEEDBACK_ACTIVITY_NOT_IN_MANIFEST = 30;
    
    public static final int META_TYPE_AUTOUPDATE_ACTIVITY_NOT_IN_MANIFEST = 31;    
    
    public static final int META_TYPE_MISSING_PERMISSION_ACCESS_NETWORK_STATE = 32;    
    
    public static final int META_TYPE_AUTO_UPGRADE_DISABLED = 33;    
    
    public static final int META_TYPE_SESSION_RECORDING_PAUSED = 34;    

    public static final int META_TYPE_SESSION_RECORDING_RESUMED = 35;    

    public static final int META_TYPE_DIAGNOSTICS = 36;
    
    public static final int META_TYPE_DEVICE_CONFIGURATION = 37;    
    
    public static final int META_TYPE_SCREEN_CAPTURE_BENCHMARK = 38;        

    /**
     * Read only by toString in this class. Double-brace initialization builds it as an anonymous
     * HashMap subclass when the class is initialized.
     */
    private static final Map<Integer, String> EVENT_TYPE_NAMES = new HashMap<Integer, String>()
    {
        {
            put(EVENT_TYPE_NOP, "EVENT_TYPE_NOP");
            put(EVENT_TYPE_LOG, "EVENT_TYPE_LOG");
            put(EVENT_TYPE_MEMORYINFO, "EVENT_TYPE_MEMORYINFO");
            put(EVENT_TYPE_INPUT, "EVENT_TYPE_INPUT");
            put(EVENT_TYPE_CRASH_REPORT, "EVENT_TYPE_CRASH_REPORT");
            put(EVENT_TYPE_GPS, "EVENT_TYPE_GPS");
            put(EVENT_TYPE_BATTERY, "EVENT_TYPE_BATTERY");
            put(EVENT_TYPE_PHONE_SIGNAL, "EVENT_TYPE_PHONE_SIGNAL");
            put(EVENT_TYPE_START_ACTIVITY, "EVENT_TYPE_START_ACTIVITY");
            put(EVENT_TYPE_FOREGROUND_PROCESS, "EVENT_TYPE_FOREGROUND_PROCESS");
            put(EVENT_TYPE_GL, "EVENT_TYPE_GL");
            put(EVENT_TYPE_PHONE_CALL, "EVENT_TYPE_PHONE_CALL");
            put(EVENT_TYPE_NETWORK_THROUGHPUT, "EVENT_TYPE_NETWORK_THROUGHPUT");
            put(EVENT_TYPE_CPU_INFO, "EVENT_TYPE_CPU_INFO");
            put(EVENT_TYPE_NETWORK_AVAILABILITY, "EVENT_TYPE_NETWORK_AVAILABILITY");
            put(EVENT_TYPE_META, "EVENT_TYPE_META");
            put(EVENT_TYPE_TELEPHONY_OPERATOR, "EVENT_TYPE_TELEPHONY_OPERATOR");
            put(EVENT_TYPE_FOREGROUND_ACTIVITY, "EVENT_TYPE_FOREGROUND_ACTIVITY");
            put(EVENT_TYPE_WIFI, "EVENT_TYPE_WIFI");
            put(EVENT_TYPE_RESPONSIVENESS, "EVENT_TYPE_RESPONSIVENESS");
            put(EVENT_TYPE_DISK_INFO, "EVENT_TYPE_DISK_INFO");
            put(EVENT_TYPE_TRACKER, "EVENT_TYPE_TRACKER");
            put(EVENT_TYPE_VIEWTREE, "EVENT_TYPE_VIEWTREE");
            put(EVENT_TYPE_CHECKPOINT, "EVENT_TYPE_CHECKPOINT");
            put(EVENT_TYPE_USER_INTERACTION, "EVENT_TYPE_USER_INTERACTION");
            put(EVENT_TYPE_TEXT_ON_SCREEN, "EVENT_TYPE_TEXT_ON_SCREEN");
            put(EVENT_TYPE_ENCRYPTED_LOG, "EVENT_TYPE_ENCRYPTED_LOG");
        }
    };
    /**
     * Shared counter behind nextId; starting at 1 gives the first event id 1. In this class it is
     * touched only inside the synchronized nextId.
     */
    private static int nextEventId = 1;

    /**
     * Set once per instance from nextId, with no setter afterwards.
     */
    private int id;

    private int type;

    /**
     * Starts at -1, the same value as UNSET_TIMESTAMP, and toMap emits it as is when no timestamp
     * was set.
     */
    public double timestamp = -1;

    /**
     * Null after the type-only constructor; toMap then leaves out the "data" key.
     */
    private JsonObjectMap data;

    public static final double UNSET_TIMESTAMP = -1;

    /**
     * Static synchronized, so the lock is the class object and concurrent constructors get
     * distinct ids; the post-increment hands out the current value, e.g. 1, then 2.
     */
    private static synchronized int nextId()
    {
        return nextEventId++;
    }

    /**
     * Each instance consumes one id here, even when a subclass replaces data afterwards.
     */
    public BackgroundEvent(int type)
    {
        this.id = nextId();
        this.type = type;
        this.data = null;
    }

    /**
     * Wraps a raw Map in a JsonObjectMap; this(type) has already assigned the id before the wrap.
     */
    public BackgroundEvent(int type, Map data)
    {
        this(type);
        this.data = new JsonObjectMap(data);
    }

    /**
     * Keeps the caller's map by reference, so the caller's later changes show up in toMap and
     * toString.
     */
    public BackgroundEvent(int type, JsonObjectMap data)
    {
        this(type);
        this.data = data;
    }

    public int getType()
    {
        return type;
    }

    public JsonObjectMap getData()
    {
        return data;
    }


    protected void setData(JsonObjectMap data)
    {
    	this.data = data;
    }
    

    public void setTimestamp(double timestamp)
    {
        this.timestamp = timestamp;
    }

    public double getTimestamp()
    {
        return timestamp;
    }

    /**
     * Builds a new map on every call with id, type and ts always present, e.g. id 3, type 1 and ts
     * -1 for an unstamped log event.
     */
    public JsonObjectMap toMap()
    {
        JsonObjectMap map = new JsonObjectMap();
        
        map.put("id", this.id);
        map.put("type", this.type);
        map.put("ts", this.timestamp);

        // With no data the key is left out entirely rather than written as a null entry.
        if (data != null)
            map.put("data", this.data);

        return map;
    }

    @Override
    public String toString()
    {
        // In this branch this.type is always EVENT_TYPE_META, so the readable name comes from the
        // "type" field inside data and is looked up in META_TYPE_NAMES.
        if (this.type == EVENT_TYPE_META) {
            try {
                // If getInt throws JSONException, the catch falls back to a line without type and
                // data. A sub-type code missing from META_TYPE_NAMES prints as null.
                return "Meta Event #" + this.id + "\ttimestamp: " + timestamp 
                       + " type: " + META_TYPE_NAMES.get(data.getInt("type")) 
                       + " data: " + (data != null ? data.toString() : "null");
            } catch (JSONException ex) {
                return "Meta Event #" + this.id + "\ttimestamp: " + timestamp;
            }
        } else {
            // Map.get returns null for codes that are not in the table, so such a type prints as
            // "type: null".
            return "Event #" + this.id + "\ttimestamp: " + timestamp + " type: "
                   + EVENT_TYPE_NAMES.get(this.type) + " data: "
                   + (data != null ? this.data.toString() : "null");
        }
    }


    /**
     * Declared after toString, but as a static field it is filled during class initialization,
     * before any instance method can run. It holds an entry for each META_TYPE_ constant above.
     */
    private static final Map<Integer, String> META_TYPE_NAMES = new HashMap<Integer, String>()
    {
        {
            put(META_TYPE_OFFLINE_MODE, "META_TYPE_OFFLINE_MODE");
            put(META_TYPE_SESSION_CAPPED, "META_TYPE_SESSION_CAPPED");
            put(META_TYPE_LOG_FILE_MISSING, "META_TYPE_LOG_FILE_MISSING");
            put(META_TYPE_APP_IN_BACKGROUND, "META_TYPE_APP_IN_BACKGROUND");
            put(META_TYPE_APP_IN_FOREGROUND, "META_TYPE_APP_IN_FOREGROUND");
            put(META_TYPE_APP_NOT_RESPONDING, "META_TYPE_APP_NOT_RESPONDING");
            put(META_TYPE_MISSING_PERMISSION_ACCESS_WIFI_STATE,
                    "META_TYPE_MISSING_PERMISSION_ACCESS_WIFI_STATE");
            put(META_TYPE_MISSING_PERMISSION_READ_PHONE_STATE,
                    "META_TYPE_MISSING_PERMISSION_READ_PHONE_STATE");
            put(META_TYPE_SCREENSHOT_TASK_ABORTED, "META_TYPE_SCREENSHOT_TASK_ABORTED");
            put(META_TYPE_WIFI_CONNECTION, "META_TYPE_WIFI_CONNECTION");
            put(META_TYPE_MOBILE_CONNECTION, "META_TYPE_MOBILE_CONNECTION");
            put(META_TYPE_NO_CONNECTION, "META_TYPE_NO_CONNECTION");
            put(META_TYPE_UPDATED_FROM_OLDER_BUILD, "META_TYPE_UPDATED_FROM_OLDER_BUILD");
            put(META_TYPE_AUTO_UPGRADE_IGNORED, "META_TYPE_AUTO_UPGRADE_IGNORED");
            put(META_TYPE_SESSION_STOPPED_WHILE_WAS_IN_BACKGROUND,
                    "META_TYPE_SESSION_STOPPED_WHILE_WAS_IN_BACKGROUND");
            put(META_TYPE_NEW_SESSION_APP_RESUMED_FROM_BACKGROUND,
                    "META_TYPE_NEW_SESSION_APP_RESUMED_FROM_BACKGROUND");
            put(META_TYPE_SESSION_STOPPED_PROGRAMMATICALLY,
                    "META_TYPE_SESSION_STOPPED_PROGRAMMATICALLY");
            put(META_TYPE_SESSION_ATTRIBUTE, "META_TYPE_SESSION_ATTRIBUTE");
            put(META_TYPE_SESSION_FILE_ATTACHMENT, "META_TYPE_SESSION_FILE_ATTACHMENT");
            put(META_TYPE_CAUGHT_EXCEPTION, "META_TYPE_CAUGHT_EXCEPTION");
            put(META_TYPE_DEVICE_SCREENSHOT_TAKEN, "META_TYPE_DEVICE_SCREENSHOT_TAKEN");
            put(META_TYPE_SENT_JSON_PAYLOAD, "META_TYPE_SENT_JSON_PAYLOAD");
            put(META_TYPE_METHOD_USE, "META_TYPE_METHOD_USE");
            put(META_TYPE_AES_KEY, "META_TYPE_AES_KEY");
            put(META_TYPE_BAD_ENCRYPTION_KEY, "META_TYPE_BAD_ENCRYPTION_KEY");
            put(META_TYPE_FEEDBACK_ACTIVITY_NOT_IN_MANIFEST, "META_TYPE_FEEDBACK_ACTIVITY_NOT_IN_MANIFEST");
            put(META_TYPE_AUTOUPDATE_ACTIVITY_NOT_IN_MANIFEST, "META_TYPE_AUTOUPDATE_ACTIVITY_NOT_IN_MANIFEST");
            put(META_TYPE_MISSING_PERMISSION_ACCESS_NETWORK_STATE, "META_TYPE_MISSING_PERMISSION_ACCESS_NETWORK_STATE");
            put(META_TYPE_AUTO_UPGRADE_DISABLED, "META_TYPE_AUTO_UPGRADE_DISABLED");            
            put(META_TYPE_SESSION_RECORDING_PAUSED, "META_TYPE_SESSION_RECORDING_PAUSED");            
            put(META_TYPE_SESSION_RECORDING_RESUMED, "META_TYPE_SESSION_RECORDING_RESUMED");
            put(META_TYPE_DIAGNOSTICS, "META_TYPE_DIAGNOSTICS");
            put(META_TYPE_DEVICE_CONFIGURATION, "META_TYPE_DEVICE_CONFIGURATION");
            put(META_TYPE_SCREEN_CAPTURE_BENCHMARK, "META_TYPE_SCREEN_CAPTURE_BENCHMARK");                        
        }
    };
}
