package com.lanviza.modules.metrics;

import android.app.Activity;

import com.lanviza.core.BaseLifecycleCallbacks;
import com.lanviza.core.Session;
import com.lanviza.events.BackgroundEvent;
import com.lanviza.util.StringTable;

import java.util.HashMap;

/**
 * Records each activity that comes to the front during a session.
 */
public class MetricsModule extends BaseLifecycleCallbacks {
    private final Session session;

    public MetricsModule(Session session) {
        this.session = session;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Activities resumed outside an active session are not recorded.
        if (!session.isSessionActive()) return;
        HashMap<String, Object> data = new HashMap<>(1);
        data.put(StringTable.CLASS_NAME_KEY, activity.getClass().getName());
        session.getEventSender().addEvent(new BackgroundEvent(BackgroundEvent.EVENT_TYPE_START_ACTIVITY, data));
    }
}
