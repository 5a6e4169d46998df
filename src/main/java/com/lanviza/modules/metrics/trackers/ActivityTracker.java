package com.lanviza.modules.metrics.trackers;

import android.app.ActivityManager;

import com.lanviza.events.BackgroundEvent;
import com.lanviza.modules.metrics.MetricTracker;
import com.lanviza.upload.EventQueue;
import com.lanviza.util.StringTable;

import java.util.HashMap;
import java.util.List;

/**
 * Records the device's memory state on each reading, and the app's top task when it changes.
 */
public class ActivityTracker extends MetricTracker {
    private final ActivityManager manager;
    private String lastTop;

    public ActivityTracker(EventQueue sender, ActivityManager manager) {
        super(sender);
        this.manager = manager;
    }

    @Override
    public void update() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memory);
        HashMap<String, Object> data = new HashMap<>(4);
        data.put("availMem", memory.availMem);
        data.put("totalMem", memory.totalMem);
        data.put("threshold", memory.threshold);
        data.put("lowMemory", memory.lowMemory);
        sender.addEvent(new BackgroundEvent(BackgroundEvent.EVENT_TYPE_MEMORYINFO, data));

        // Only the top task is asked for. On newer Android versions this returns only the app's
        // own tasks.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) return;
        ActivityManager.RunningTaskInfo task = tasks.get(0);
        String top = task.topActivity.flattenToString();
        // Memory goes out on every reading, the top task only when its flattened component differs
        // from the last one.
        if (top.equals(lastTop)) return;
        lastTop = top;
        HashMap<String, Object> process = new HashMap<>(3);
        // A task without a base activity sends a null task name.
        process.put(StringTable.TASK_NAME_KEY, task.baseActivity != null ? task.baseActivity.getClassName() : null);
        process.put(StringTable.PACKAGE_NAME_KEY, task.topActivity.getPackageName());
        process.put(StringTable.CLASS_NAME_KEY, task.topActivity.getClassName());
        sender.addEvent(new BackgroundEvent(BackgroundEvent.EVENT_TYPE_FOREGROUND_PROCESS, process));
    }
}
