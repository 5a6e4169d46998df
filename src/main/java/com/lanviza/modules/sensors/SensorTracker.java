package com.lanviza.modules.sensors;

import com.lanviza.core.BaseLifecycleCallbacks;
import com.lanviza.core.Session;

/**
 * The sensor module registered with the session's modules. No event records sensor readings, so
 * it handles no hook; shaking is detected by the feedback module.
 */
public class SensorTracker extends BaseLifecycleCallbacks {
    /**
     * The session is not kept; no hook here uses it.
     */
    public SensorTracker(Session session) {
    }
}
