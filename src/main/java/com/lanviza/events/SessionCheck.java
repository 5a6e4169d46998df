/*
 * Builds a device-configuration meta event. It records the status bar height whenever DotResources
 * reports a value of zero or more, and stores whether it did so, which callers read through
 * hasStatusBarHeight.
 */
package com.lanviza.events;

import com.lanviza.data.json.JsonObjectMap;
import com.lanviza.util.DotResources;

public class SessionCheck
    extends MetaEvent
{
    private final static String KEY_STATUS_BAR_HEIGHT = "statusBarHeight";

    private final boolean hasStatusBarHeight;

    public SessionCheck()
    {
        super(META_TYPE_DEVICE_CONFIGURATION);

        boolean res = false;
        
        JsonObjectMap map = getData();
        
        int statusBarHeight = DotResources.getStatusBarHeight();
        // Negative values are left out of the map and leave the flag false; zero is recorded.
        if (statusBarHeight >= 0) {
        	map.put(KEY_STATUS_BAR_HEIGHT, statusBarHeight);
        	res = true;        	        	
        }
        
        setData(map);
        
        hasStatusBarHeight = res;
        
    }
    
    public boolean hasStatusBarHeight() 
    {
    	return hasStatusBarHeight;
    }
}
