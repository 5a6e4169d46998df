/*
 * Builds a diagnostics meta event that carries a log level and text. The constructor also passes
 * the same text to Diagnostics.log with the matching android.util.Log priority. LOGGER is a
 * separate static sink that writes straight to Logcat under Config.TAG; the constructor does not
 * use it.
 */
package com.lanviza.events;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.data.json.JsonObjectMap;
import com.lanviza.util.Diagnostics;

public class LogEvent
    extends MetaEvent
{
    /**
     * Default Logger. Log has no shorthand method for ASSERT, so that level goes through
     * Log.println with Log.ASSERT.
     */
    public static final Logger LOGGER = new Logger()
    {
        @Override
        public void log(LogLevel level, String text)
        {
            switch (level) {
                case D:
                    Log.d(Config.TAG, text);
                    break;
                case V:
                    Log.v(Config.TAG, text);
                    break;
                case I:
                    Log.i(Config.TAG, text);
                    break;
                case W:
                    Log.w(Config.TAG, text);
                    break;
                case E:
                    Log.e(Config.TAG, text);
                    break;
                case A:
                    Log.println(Log.ASSERT, Config.TAG, text);
                    break;
                default:
            }

        }
    };
    private final static String KEY_LEVEL = "level";

    private final static String KEY_TEXT = "text";

    public LogEvent(LogEvent.LogLevel level, String text)
    {
        super(META_TYPE_DIAGNOSTICS);

        JsonObjectMap map = getData();
        
        // Stores the enum constant name, so D is sent as "D".
        map.put(KEY_LEVEL, level.toString());
        map.put(KEY_TEXT, text);
        
        // Every construction calls Diagnostics.log, so creating the event has that side effect
        // even if it is never used afterwards.
        switch (level) {
            case D:
                Diagnostics.log(Log.DEBUG, text, null);
                break;
            case V:
                Diagnostics.log(Log.VERBOSE, text, null);                
                break;
            case I:
                Diagnostics.log(Log.INFO, text, null);
                break;
            case W:
                Diagnostics.log(Log.WARN, text, null);
                break;
            case E:
                Diagnostics.log(Log.ERROR, text, null);
                break;
            case A:
                Diagnostics.log(Log.ASSERT, text, null);
                break;
            default:
        }
        
        setData(map);
        
    }

    /**
     * Pluggable log sink; LOGGER is its one implementation here.
     */
    public interface Logger
    {
        public void log(LogEvent.LogLevel level, String text);
    }

    public static enum LogLevel
    {
    	/**
    	 * Debug
    	 */
        D,
		/**
		 * Verbose
		 */
        V,
		/**
		 * Information
		 */
        I,
		/**
		 * Warning
		 */
        W,
		/**
		 * Error
		 */
        E,
		/**
		 * Assert
		 */        
        A
    }
}
